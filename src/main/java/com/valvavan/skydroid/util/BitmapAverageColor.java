package com.valvavan.skydroid.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Utility class for finding the average color of a bitmap image.
 */
@SuppressWarnings("WeakerAccess")
public class BitmapAverageColor {

    public static int averageColor(Bitmap bitmap) {
        long redInt = 0;
        long greenInt = 0;
        long blueInt = 0;
        // Here y runs across the width and is passed as getPixel's first (x) argument. x runs down
        // the height.
        for (int y = 0; y < bitmap.getWidth(); y++) {
            for (int x = 0; x < bitmap.getHeight(); x++) {
                int pixel = bitmap.getPixel(y, x);
                redInt += Color.red(pixel);
                greenInt += Color.green(pixel);
                blueInt += Color.blue(pixel);
            }
        }
        // A zero-width or zero-height bitmap makes this 0, and the integer division below throws
        // ArithmeticException.
        int pixelCount = bitmap.getWidth() * bitmap.getHeight();
        int redAvg = (int) (redInt / pixelCount);
        int greenAvg = (int) (greenInt / pixelCount);
        int blueAvg = (int) (blueInt / pixelCount);

        // Alpha is ignored and the result is always fully opaque.
        return Color.argb(255, redAvg, greenAvg, blueAvg);
    }

    /**
     * Get appropriate contrast color against the background color
     * @param bgColor color as rgb
     * @return color as rgb of white(#FFFFFF) or black(#000000)
     */
    public static int contrastColor(int bgColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(bgColor, hsv);
        // A brightness (HSV value) above 0.5 gets black. Exactly 0.5 or darker gets white.
        return hsv[2] > 0.5f ? Color.BLACK : Color.WHITE;
    }
}
