package com.valvavan.skydroid.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.valvavan.util.Preconditions;

/**
 * Static blur helper. It uses the RenderScript blur intrinsic when possible and otherwise a Java
 * StackBlur, both on a downscaled copy.
 */
public class Blur {

    public static final int DEFAULT_RADIUS = 8;
    public static final int MIN_RADIUS = 1;
    public static final int MAX_RADIUS = 24;

    public static final int DEFAULT_DOWN_SAMPLING = 2;
    public static final int MIN_DOWN_SAMPLING = 1;
    public static final int MAX_DOWN_SAMPLING = 6;

    /**
     * A static instance of {@link android.renderscript.RenderScript}
     */
    private static RenderScript renderScript;

    /**
     * If RenderScript is not available fallback to another method
     */
    private static boolean renderScriptUnavailable;

    /**
     * Throwing here blocks creating an instance even through reflection.
     */
    private Blur() {
        throw new UnsupportedOperationException();
    }

    /**
     * Blurs the given Bitmap image using a default radius of {@code 8} and a default
     * down-sampling of {@code 2}
     *
     * @param context      {@link android.content.Context} used to access RS.
     * @param image        {@link android.graphics.Bitmap} to blur.
     * @return {@link android.graphics.Bitmap} with blurred image or {@code null} if
     * something went wrong in the process.
     */
    public static Bitmap blur(Context context, Bitmap image) {
        return blur(context, image, DEFAULT_RADIUS, DEFAULT_DOWN_SAMPLING);
    }

    /**
     * Blurs the given Bitmap image
     *
     * @param context      {@link android.content.Context} used to access RS.
     * @param image        {@link android.graphics.Bitmap} to blur.
     * @param radius       The radius to blur with.
     * @param downSampling The down-sampling factor (image is shrunk by this value, then blurred,
     *                     then scaled back up)
     * @return {@link android.graphics.Bitmap} with blurred image or {@code null} if
     * something went wrong in the process.
     */
    @SuppressLint("NewApi")
    public static Bitmap blur(Context context, Bitmap image, int radius, int downSampling) {
        // These ranges keep radius within what ScriptIntrinsicBlur.setRadius accepts (above 0, up
        // to 25).
        Preconditions.checkTrue(isValidRadius(radius), "Blur radius must be between 1 and 24 found: " + radius);
        Preconditions.checkTrue(isValidDownSampling(downSampling), "Down sampling must be between 1 and 6 found: " + downSampling);
        Bitmap blurredImage = null;

        // Use RenderScript above API level 16 unless it failed to initialise before.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && !renderScriptUnavailable) {
            // One RenderScript is created from the application context and cached for every later
            // call. A failed creation is remembered and never retried.
            if (renderScript == null) {
                try {
                    renderScript = RenderScript.create(context.getApplicationContext());
                } catch (Throwable t) {
                    renderScriptUnavailable = true;
                }
            }
            if (renderScript != null && image.getConfig() == Bitmap.Config.ARGB_8888) {
                Bitmap workingImage = downscale(image, downSampling);

                // ARGB_8888 matches the U8_4 element the intrinsic is created with.
                blurredImage = Bitmap.createBitmap(workingImage.getWidth(), workingImage.getHeight(), Bitmap.Config.ARGB_8888);
                Allocation input = Allocation.createFromBitmap(renderScript, workingImage, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                Allocation output = Allocation.createTyped(renderScript, input.getType());
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                script.setRadius(radius);
                script.setInput(input);
                script.forEach(output);
                output.copyTo(blurredImage);

                // The allocations and the script are released on every call; only the RenderScript
                // context is kept.
                output.destroy();
                script.destroy();
                input.destroy();

                // Because downscaling rounds up, the result can be slightly larger than the
                // source: width 101 at factor 2 becomes 51, then 102.
                blurredImage = upscale(blurredImage, downSampling);
            }
        }
        // This fallback runs on API 16 and below, after a RenderScript creation failure, or
        // whenever no blurred image was produced.
        if (blurredImage == null) {
            Bitmap workingImage = downscale(image, downSampling);
            if (fastBlur(workingImage, radius)) {
                blurredImage = upscale(workingImage, downSampling);
            }

        }
        return blurredImage;
    }

    /**
     * Scales the image down according to the {@code downSampling} value
     *
     * @param image        the image to downscale
     * @param downSampling the value to downscale by
     * @return the down-scaled image
     */
    private static Bitmap downscale(Bitmap image, int downSampling) {
        int width = image.getWidth();
        int height = image.getHeight();

        // Empty bitmaps come back as they are, with no copy.
        if (width <= 0 || height <= 0) {
            return image;
        }

        if (downSampling > 1) {
            // Rounding up keeps the edge pixels: 101×75 at factor 2 gives 51×38.
            width = (int) Math.ceil(width / (float) downSampling);
            height = (int) Math.ceil(height / (float) downSampling);

            if (width < 1) {
                width = 1;
            }
            if (height < 1) {
                height = 1;
            }

            image = Bitmap.createScaledBitmap(image, width, height, false);
        } else {
            // A factor of 1 still makes a mutable copy, so the blur never writes into the caller's
            // bitmap.
            image = image.copy(image.getConfig(), true);
        }

        return image;
    }

    /**
     * Scales the image back up by the {@code upSampling} factor
     *
     * @param image      the image to upscale
     * @param upSampling the factor to scale the image by
     * @return the up-scaled image
     */
    private static Bitmap upscale(Bitmap image, int upSampling) {
        int width = image.getWidth();
        int height = image.getHeight();

        // A factor of 1 or an empty image comes back unchanged.
        if (width > 0 && height > 0 && upSampling > 1) {
            image = Bitmap.createScaledBitmap(image, width * upSampling, height * upSampling, false);
        }

        return image;
    }

    /**
     * The implementation of StackBlur algorithm.
     *
     * @param image  {@link android.graphics.Bitmap} to blur.
     * @param radius The radius to blur with.
     * @return {@code true} if the image is successfully blurred.
     */
    private static boolean fastBlur(Bitmap image, int radius) {
        if (radius < 1) {
            return false;
        }

        int currentPixel;
        int currentY;
        int currentX;

        int width = image.getWidth();
        int height = image.getHeight();
        int widthMinus1 = width - 1;
        int heightMinus1 = height - 1;
        int size = width * height;

        // The window spans radius pixels on each side: radius 8 gives 17 entries and a
        // halfWindowSize of 9.
        int windowSize = radius + radius + 1;
        int halfWindowSize = windowSize + 1 >> 1;
        int sumRed;
        int sumGreen;
        int sumBlue;
        int sumInRed;
        int sumInGreen;
        int sumInBlue;
        int sumOutRed;
        int sumOutGreen;
        int sumOutBlue;

        int currentPixelRed;
        int currentPixelGreen;
        int currentPixelBlue;
        // The kernel is triangular with weights 1..radius+1..1, which sum to (radius+1)². Radius 8
        // gives 81. The lookup table turns any weighted sum up to 255 × divisor straight into the
        // average, so no per-pixel division is needed.
        int divisor = halfWindowSize * halfWindowSize;
        int[] divLookupTable = new int[256 * divisor];
        int i = 0;
        while (i < 256 * divisor) {
            divLookupTable[i] = i / divisor;
            i++;
        }

        int[] pixels = new int[size]; // pixels from the source image
        int[] redColors = new int[size]; // average red values calculated from the horizontal blur
        int[] greenColors = new int[size]; // average green values calculated from the horizontal blur
        int[] blueColors = new int[size]; // average blue values calculated from the horizontal blur
        int[] cache = new int[Math.max(width, height)]; // a refreshing cache used to improve performance
        int[][] window = new int[windowSize][3]; // a temporary window used to calculate the color of the closest neighbors

        image.getPixels(pixels, 0, width, 0, 0, width, height);

        int pos;
        int[] wi;

        int readWindowIndex;
        int writeWindowIndex;
        // Peak weight: the pixel at offset i weighs radius + 1 − |i|.
        int halfRadius = radius + 1;
        int readRow;
        int writeRow;
        int calcRead;


        currentPixel = 0;
        int rowStart = 0; // index of the first pixel of the current row
        // Horizontal pass: blurred RGB for each row goes into the three colour arrays, and alpha
        // is left for the vertical pass.
        for (currentY = 0; currentY < height; currentY++) {

            // variables to count red, green and blue values inside the corresponding color channels of the window
            sumRed = sumGreen = sumBlue = sumInRed = sumInGreen = sumInBlue = sumOutRed = sumOutGreen = sumOutBlue = 0;

            /* Pre-calculate the sum of colors of the pixels inside the window.
            * To do so, sum up the colors of the window which is moved outside the image's bounds
            * (i.e. less than 0) with the leftmost column's pixels of the image times the number of
            * pixels outside the image's bounds. The rest of the pixels of the window are calculated
            * individually and summed up.
            * The previous colors are stored inside the corresponding color channel lists. */
            for (i = -radius; i <= radius; i++) {
                // The index is clamped to the row, so neighbours beyond either edge repeat the
                // edge pixel.
                pos = pixels[currentPixel + Math.min(widthMinus1, Math.max(i, 0))];
                wi = window[(i + radius)];

                wi[0] = (pos & 0xff0000) >> 16;
                wi[1] = (pos & 0x00ff00) >> 8;
                wi[2] = (pos & 0x0000ff);

                currentPixelRed = halfRadius - Math.abs(i);
                sumRed += wi[0] * currentPixelRed;
                sumGreen += wi[1] * currentPixelRed;
                sumBlue += wi[2] * currentPixelRed;

                // sumIn holds the right half (i > 0) and sumOut the left half plus the centre.
                // Adding sumIn and subtracting sumOut moves the triangle one pixel.
                if (i > 0) {
                    sumInRed += wi[0];
                    sumInGreen += wi[1];
                    sumInBlue += wi[2];
                } else {
                    sumOutRed += wi[0];
                    sumOutGreen += wi[1];
                    sumOutBlue += wi[2];
                }
            }
            writeWindowIndex = radius;

            for (currentX = 0; currentX < width; currentX++) {
                redColors[currentPixel] = divLookupTable[sumRed];
                greenColors[currentPixel] = divLookupTable[sumGreen];
                blueColors[currentPixel] = divLookupTable[sumBlue];

                sumRed -= sumOutRed;
                sumGreen -= sumOutGreen;
                sumBlue -= sumOutBlue;

                readWindowIndex = (writeWindowIndex - radius + windowSize) % windowSize;
                wi = window[readWindowIndex];

                sumOutRed -= wi[0];
                sumOutGreen -= wi[1];
                sumOutBlue -= wi[2];

                // On the first row, cache the column of the pixel entering the window, clamped to
                // the last column. Later rows reuse it.
                if (currentY == 0) {
                    cache[currentX] = Math.min(currentX + radius + 1, widthMinus1);
                }
                readRow = pixels[rowStart + cache[currentX]];

                wi[0] = (readRow & 0xff0000) >> 16;
                wi[1] = (readRow & 0x00ff00) >> 8;
                wi[2] = (readRow & 0x0000ff);

                sumInRed += wi[0];
                sumInGreen += wi[1];
                sumInBlue += wi[2];

                sumRed += sumInRed;
                sumGreen += sumInGreen;
                sumBlue += sumInBlue;

                writeWindowIndex = (writeWindowIndex + 1) % windowSize;
                wi = window[writeWindowIndex];

                sumOutRed += wi[0];
                sumOutGreen += wi[1];
                sumOutBlue += wi[2];

                sumInRed -= wi[0];
                sumInGreen -= wi[1];
                sumInBlue -= wi[2];

                currentPixel++;
            }
            rowStart += width;
        }

        // Vertical pass over the horizontally blurred channels; the results go back into pixels.
        for (currentX = 0; currentX < width; currentX++) {
            // writeRow starts above the image and is clamped to 0, so the top edge repeats row 0.
            writeRow = -radius * width;

            sumRed = sumGreen = sumBlue = sumInRed = sumInGreen = sumInBlue = sumOutRed = sumOutGreen = sumOutBlue = 0;

            for (i = -radius; i <= radius; i++) {
                currentPixel = currentX + Math.max(0, writeRow);

                wi = window[i + radius];
                wi[0] = redColors[currentPixel];
                wi[1] = greenColors[currentPixel];
                wi[2] = blueColors[currentPixel];

                currentPixelRed = halfRadius - Math.abs(i);

                sumRed += redColors[currentPixel] * currentPixelRed;
                sumGreen += greenColors[currentPixel] * currentPixelRed;
                sumBlue += blueColors[currentPixel] * currentPixelRed;

                if (i > 0) {
                    sumInRed += wi[0];
                    sumInGreen += wi[1];
                    sumInBlue += wi[2];
                } else {
                    sumOutRed += wi[0];
                    sumOutGreen += wi[1];
                    sumOutBlue += wi[2];
                }
                // Stepping stops at the last row, so in images shorter than the window the bottom
                // row repeats.
                if (i < heightMinus1) {
                    writeRow += width;
                }
            }

            currentPixel = currentX;
            writeWindowIndex = radius;

            for (currentY = 0; currentY < height; currentY++) {
                // The original alpha is kept; only RGB is replaced.
                pixels[currentPixel] = pixels[currentPixel] & 0xff000000 | divLookupTable[sumRed] << 16 | divLookupTable[sumGreen] << 8 | divLookupTable[sumBlue];

                sumRed -= sumOutRed;
                sumGreen -= sumOutGreen;
                sumBlue -= sumOutBlue;

                readWindowIndex = (writeWindowIndex - radius + windowSize) % windowSize;
                wi = window[readWindowIndex];

                sumOutRed -= wi[0];
                sumOutGreen -= wi[1];
                sumOutBlue -= wi[2];

                // On the first column, cache the row offset (row × width) of the entering pixel,
                // clamped to the last row.
                if (currentX == 0) {
                    cache[currentY] = Math.min(currentY + halfRadius, heightMinus1) * width;
                }
                calcRead = currentX + cache[currentY];

                wi[0] = redColors[calcRead];
                wi[1] = greenColors[calcRead];
                wi[2] = blueColors[calcRead];

                sumInRed += wi[0];
                sumInGreen += wi[1];
                sumInBlue += wi[2];

                sumRed += sumInRed;
                sumGreen += sumInGreen;
                sumBlue += sumInBlue;

                writeWindowIndex = (writeWindowIndex + 1) % windowSize;
                wi = window[writeWindowIndex];

                sumOutRed += wi[0];
                sumOutGreen += wi[1];
                sumOutBlue += wi[2];

                sumInRed -= wi[0];
                sumInGreen -= wi[1];
                sumInBlue -= wi[2];

                currentPixel += width;
            }
        }
        // Writes back into image, so image must be mutable.
        image.setPixels(pixels, 0, width, 0, 0, width, height);
        return true;
    }

    /**
     * Check if the number provided is a valid radius
     *
     * @param radius the number to check
     * @return {@code true} if the number is between {@link #MIN_RADIUS} and {@link #MAX_RADIUS}.
     */
    private static boolean isValidRadius(int radius) {
        return radius >= MIN_RADIUS && radius <= MAX_RADIUS;
    }

    /**
     * Check if the number provided is a valid down-sampling factor
     *
     * @param downSampling the scale factor for returned images
     * @return {@code true} if the number is between {@link #MIN_DOWN_SAMPLING} and
     * {@link #MAX_DOWN_SAMPLING}.
     */
    private static boolean isValidDownSampling(int downSampling) {
        return downSampling >= MIN_DOWN_SAMPLING && downSampling <= MAX_DOWN_SAMPLING;
    }
}
