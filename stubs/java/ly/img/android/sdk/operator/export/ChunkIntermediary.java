package ly.img.android.sdk.operator.export;

import android.graphics.Rect;
import android.graphics.RectF;

/*
 * Stand-in for the photo-editor SDK's ChunkIntermediary (the SDK core is not served): only its rect
 * scaling helpers are called.
 */
public class ChunkIntermediary {
    /** A copy with every coordinate multiplied by the scale. */
    public static RectF scaleRectF(RectF rect, float scale) {
        return new RectF(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale);
    }

    /** A copy with every coordinate multiplied by the scale, rounded. */
    public static Rect scaleRect(Rect rect, float scale) {
        return new Rect(Math.round(rect.left * scale), Math.round(rect.top * scale),
                Math.round(rect.right * scale), Math.round(rect.bottom * scale));
    }
}
