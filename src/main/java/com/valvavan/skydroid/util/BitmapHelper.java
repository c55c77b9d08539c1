package com.valvavan.skydroid.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for decoding, scaling and compressing bitmaps.
 */
public class BitmapHelper {
    private static final String TAG = "HomebrewImageLoader";

    // this bitmap will be used to reused decoded bitmap to decrease the number of new created redundant bitmaps
    private static Bitmap reusableBitmap = null;

    private BitmapHelper() {
        /* no instances */
    }

    /**
     * Decode an image bitmap from an InputStream
     *
     * @param inputStream Stream of image bytes
     * @return the image bitmap
     */
    public static Bitmap decodeStream(InputStream inputStream, int sampleSize) {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // BitmapFactory treats values below 1 as 1. A null return means the data could not be
        // decoded.
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeStream(inputStream, null, options);
    }

    /**
     * Decode an image bitmap from an byte array
     *
     * @param imageBytes byte array of the image bytes
     * @return the image bitmap
     */
    public static Bitmap decodeBytes(byte[] imageBytes, int sampleSize) {
        if (imageBytes == null) {
            throw new IllegalArgumentException("imageBytes cannot be null");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
    }

    /**
     * Get a scaled {@link android.graphics.Bitmap} from an {@link java.io.InputStream}
     * @return the bitmap if it was created. Null otherwise
     */
    public static Bitmap decodeScaledStream(
            InputStream inputStream,
            int maxWidth,
            int maxHeight,
            Bitmap.Config format) {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream cannot be null");
        }
        Bitmap bitmap;
        // The bounds pass must read no more than 1024 bytes. If the stream cannot mark, or the
        // pass reads past the limit, reset() fails and this returns null.
        inputStream.mark(1024);

        // First decode with inJustDecodeBounds=true
        // to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding prefers the requested format.
        options.inPreferredConfig = format;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);

        // Calculate inSampleSize and decode actual bitmap
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, false);
        options.inJustDecodeBounds = false;
        try {
            inputStream.reset();
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (IOException e) {
            // failed to reset the stream, so nothing can be decoded
            bitmap = null;

            UpLog.warn(TAG, "failed to reset the stream", e);
        }

        if (bitmap == null) {
            UpLog.warn(TAG, "getScaledBitmapFromInputStream returned null");
        }

        return bitmap;
    }

    public static Bitmap decodeScaledBytes(byte[] imageBytes, int maxWidth, int maxHeight) {
        if (imageBytes == null) {
            throw new IllegalArgumentException("imageBytes cannot be null");
        }
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        // Raw height and width of image
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            UpLog.warn(TAG, "getScaledBitmapFromBytes returned null");
            return null;
        }

        // This static bitmap is reused until a decode hands it to the caller. It is sized to the
        // full, unsampled bounds and replaced whenever either dimension differs.
        if (null == reusableBitmap) {
            reusableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } else {
            // if the stored reusableBitmap size does not match with the new bitmap create new bitmap
            // and use it to avoid failing bitmap decoding due to mismatch
            if ((reusableBitmap.getWidth() != width) || (reusableBitmap.getHeight() != height)) {
                reusableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
        }

        // Calculate inSampleSize and decodeStream actual bitmap
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, false);
        options.inJustDecodeBounds = false;

        // reuse BitmapFactory to decodeStream bitmap
        options.inBitmap = reusableBitmap;

        bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        if (bitmap == reusableBitmap) {
            // the caller now owns this bitmap, so the next call must not decode into it
            reusableBitmap = null;
        }

        if (bitmap == null) {
            UpLog.warn(TAG, "getScaledBitmapFromBytes returned null");
        }

        return bitmap;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth,
                                            int reqHeight,
                                            boolean exactInSampleSizeOnly) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        // Worked example: a 4000x3000 image with a 1000x1000 request tries 1, then 2, then 4. At
        // 4, 1000 and 750 both fit, so the result is 4.
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // With the flag, the same 4000x3000 image is halved to 2000x1500 first, which gives 2.
            // The decode then comes out larger than requested and must be scaled down afterwards.
            if (exactInSampleSizeOnly) {
                // halve the image size before searching
                height /= 2;
                width /= 2;
            }
            // sample size must be a power of 2; double it until the image fits the requested size
            while ((height / inSampleSize) > reqHeight
                    || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            return inSampleSize;
        }
        // Images that already fit are decoded at full size.
        return inSampleSize;
    }


    public static Point getImageSize(File imageFile) {
        Preconditions.checkNotNull(imageFile);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // If the file cannot be read, BitmapFactory sets both outWidth and outHeight to -1, so the
        // Point holds (-1, -1).
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        return new Point(options.outWidth, options.outHeight);
    }


    /**
     * Decode a scaled Bitmap from a file.
     * <p/>
     * Scales the bitmap so that its longer side is maxSize. Returns null if the image cannot be read.
     */
    public static Bitmap decodeScaledFile(File imageFile, int maxSize) {
        Preconditions.checkNotNull(imageFile);
        Bitmap scaledBitmap = null;

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true; // first passthrough just to decode bounds
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options); // first passthrough

        options.inSampleSize = calculateInSampleSize(options, maxSize, maxSize, true);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options); // second passthrough

        if (bitmap != null) {
            int targetWidth, targetHeight;
            float aspectRatio = (float) bitmap.getWidth() / (float) bitmap.getHeight();

            // A square image takes the else branch and becomes maxSize by maxSize.
            if (aspectRatio > 1) {
                targetWidth = maxSize;
                // Worked example: a 2000x1000 decode with maxSize 500 gives 500x250. Images
                // smaller than maxSize are scaled up.
                targetHeight = Math.round((float) maxSize / aspectRatio);
            } else {
                targetHeight = maxSize;
                targetWidth = Math.round((float) maxSize * aspectRatio);
            }

            // createScaledBitmap will be efficient because the original bitmap is within
            // inSampleSize's bitshift distance.
            scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        }

        return scaledBitmap;
    }

    public static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        Preconditions.checkNotNull(bitmap);
        Preconditions.checkNotNull(compressFormat);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, out);
        try {
            // Closing a ByteArrayOutputStream has no effect, so the bytes are returned even if
            // this throws.
            out.close();
        } catch (IOException e) {
            UpLog.debug(TAG, "exception when compressing bitmap: ", e);
        }
        return out.toByteArray();
    }
}
