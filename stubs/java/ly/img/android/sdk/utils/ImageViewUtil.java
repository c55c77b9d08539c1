package ly.img.android.sdk.utils;

import android.graphics.Rect;

/*
 * Stand-in for the photo-editor SDK's ImageViewUtil (the SDK core is not served): fitting an image
 * into a view (center inside).
 */
public class ImageViewUtil {
    /** The image fitted into the view size, centered in it (view coordinates). */
    public static Rect getBitmapRectCenterInside(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
        int width = Math.round(imageWidth * scale);
        int height = Math.round(imageHeight * scale);
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /** Same fit, never enlarging the image beyond its own size. */
    public static Rect getCenterInsideRect(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
        float scale = Math.min(1f, Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight));
        int width = Math.round(imageWidth * scale);
        int height = Math.round(imageHeight * scale);
        int left = (viewWidth - width) / 2;
        int top = (viewHeight - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
