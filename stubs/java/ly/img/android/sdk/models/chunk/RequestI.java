package ly.img.android.sdk.models.chunk;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

/*
 * Stand-in for the photo-editor SDK's RequestI (the SDK core is not served).
 * A render request as Request implements it. Its region and zoom are the rect and scale of
 * ResultRegionI under other names, joined here.
 */
public interface RequestI extends ResultRegionI {
    void setRegion(Rect value);

    void setRegion(RectF value);

    void setMatrix(Matrix value);

    void setEnabled(boolean value);

    void setDone(boolean value);

    void setZoom(float value);

    float getEffectiveZoom();

    Matrix getMatrix();

    RectF getRegion();

    boolean isEnabled();

    boolean isDone();

    RequestI copy();

    ResultRegionI asRegion();

    @Override
    default void setRect(Rect rect) {
        setRegion(rect);
    }

    @Override
    default void setRect(RectF rect) {
        setRegion(rect);
    }

    @Override
    default void setScale(float scale) {
        setZoom(scale);
    }

    @Override
    default float getScale() {
        return getEffectiveZoom();
    }
}
