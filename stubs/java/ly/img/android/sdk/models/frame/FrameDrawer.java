package ly.img.android.sdk.models.frame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;

/*
 * Stand-in for the photo-editor SDK's FrameDrawer (the SDK core is not served): draws a frame into
 * an area. An image frame is drawn stretched over its outer rect for the area; a patch frame draws
 * its image as the border of the given relative width (scaled by the frame scale).
 */
public class FrameDrawer {
    private static final Paint PAINT = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public static void drawFrame(FrameConfigInterface config, Canvas canvas, Rect area, float frameScale) {
        drawFrameRegion(config, canvas, area, MultiRect.obtain(area), frameScale);
    }

    /** Draws the frame for the area; the region is the part of the area the canvas shows. */
    public static void drawFrameRegion(FrameConfigInterface config, Canvas canvas, Rect area, MultiRect region, float frameScale) {
        if (config == null || config.isEmpty()) {
            return;
        }
        CustomPatchFrameConfig patch = config.getCustomPatchConfig();
        if (patch != null) {
            Bitmap image = patch.getImage() != null ? patch.getImage().getBitmap() : null;
            if (image == null) {
                return;
            }
            float border = Math.min(area.width(), area.height()) * patch.getRelativeWidth() * frameScale;
            RectF inner = new RectF(area.left + border, area.top + border, area.right - border, area.bottom - border);
            canvas.save();
            canvas.clipRect(inner, android.graphics.Region.Op.DIFFERENCE);
            canvas.drawBitmap(image, null, new RectF(area), PAINT);
            canvas.restore();
            return;
        }
        Bitmap image = config.getImage() != null ? config.getImage().getBitmap() : null;
        if (image == null) {
            return;
        }
        Rect outer = config.getOuterRect(area);
        canvas.drawBitmap(image, null, outer, PAINT);
    }
}
