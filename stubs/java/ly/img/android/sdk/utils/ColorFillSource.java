package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;

import ly.img.android.sdk.decoder.ImageSource;

/*
 * Stand-in for the photo-editor SDK's ColorFillSource (the SDK core is not served): an icon made of
 * a background image and a fill image tinted with a colour.
 */
public class ColorFillSource {
    private final ImageSource background;
    private final ImageSource fill;

    public ColorFillSource(ImageSource background, ImageSource fill) {
        this.background = background;
        this.fill = fill;
    }

    @Nullable
    public Bitmap getBitmap(@ColorInt int color) {
        Bitmap base = background.getBitmap();
        Bitmap fillBitmap = fill.getBitmap();
        if (base == null) {
            return fillBitmap;
        }
        Bitmap out = base.copy(Bitmap.Config.ARGB_8888, true);
        if (fillBitmap != null) {
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(out).drawBitmap(fillBitmap, null, new android.graphics.Rect(0, 0, out.getWidth(), out.getHeight()), paint);
        }
        return out;
    }
}
