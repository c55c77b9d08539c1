package ly.img.android.sdk.utils;

import android.support.annotation.Size;

/*
 * Stand-in for the photo-editor SDK's RectMatrixUtilities (the SDK core is not served): points on
 * the line through two points (x0, y0, x1, y1).
 */
public class RectMatrixUtilities {
    /** The x where the line through the two points reaches y. */
    public static float getXForY(@Size(4) float[] line, float y) {
        float dy = line[3] - line[1];
        if (dy == 0f) {
            return line[0];
        }
        return line[0] + (y - line[1]) * (line[2] - line[0]) / dy;
    }

    /** The y where the line through the two points reaches x. */
    public static float getYForX(@Size(4) float[] line, float x) {
        float dx = line[2] - line[0];
        if (dx == 0f) {
            return line[1];
        }
        return line[1] + (x - line[0]) * (line[3] - line[1]) / dx;
    }
}
