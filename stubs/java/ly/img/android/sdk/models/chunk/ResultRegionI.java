package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

/*
 * Stand-in for the photo-editor SDK's ResultRegionI (the SDK core is not served).
 * The region an export operation renders: its rect (in the operation's output space, pixels at
 * the scale), the scale, and the result the operation fills. getRequest is the request passed on
 * to the previous operation (the region itself here).
 */
public interface ResultRegionI {
    Rect getRect();

    RequestResultI getResult();

    float getScale();

    void setScale(float scale);

    void setRect(Rect rect);

    /** The rect rounded to whole pixels. */
    default void setRect(RectF rect) {
        Rect rounded = new Rect();
        rect.round(rounded);
        setRect(rounded);
    }

    default ResultRegionI getRequest() {
        return this;
    }
}
