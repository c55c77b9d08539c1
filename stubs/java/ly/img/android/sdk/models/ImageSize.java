package ly.img.android.sdk.models;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

/*
 * Stand-in for the photo-editor SDK's ImageSize (the SDK core is not served): a pixel size and the
 * bitmap config of an image.
 */
public class ImageSize {
    public static final ImageSize EMPTY = new ImageSize(0, 0, null);

    public final int width;
    public final int height;
    @Nullable
    public final Bitmap.Config config;

    public ImageSize(int width, int height, @Nullable Bitmap.Config config) {
        this.width = width;
        this.height = height;
        this.config = config;
    }
}
