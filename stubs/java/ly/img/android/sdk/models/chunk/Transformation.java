package ly.img.android.sdk.models.chunk;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

/*
 * Stand-in for the photo-editor SDK's Transformation (the SDK core is not served).
 * A Matrix for the editor's similarity transforms (uniform scale, rotation, horizontal flip,
 * translation) with the rect operations the crop uses: a rect keeps its axes, only its center is
 * mapped and its size scaled, since the crop stays axis-aligned in the transformed space.
 */
public class Transformation extends Matrix {

    /** Interpolates the nine matrix values, for animating between two transformations. */
    public static final TypeEvaluator<Transformation> EVALUATOR = new TypeEvaluator<Transformation>() {
        private final float[] start = new float[9];
        private final float[] end = new float[9];

        @Override
        public Transformation evaluate(float fraction, Transformation startValue, Transformation endValue) {
            startValue.getValues(start);
            endValue.getValues(end);
            float[] values = new float[9];
            for (int i = 0; i < 9; i++) {
                values[i] = start[i] + (end[i] - start[i]) * fraction;
            }
            Transformation result = new Transformation();
            result.setValues(values);
            return result;
        }
    };

    public Transformation() {
        super();
    }

    public Transformation(Matrix source) {
        super(source);
    }

    /**
     * Sets the transform that puts sourcePoint at targetPoint, turned by rotation degrees,
     * mirrored horizontally if flipped (after the turn) and scaled by scale.
     */
    public Transformation setTransform(float scale, float rotation, boolean flip, @Size(2) float[] sourcePoint, @Size(2) float[] targetPoint) {
        reset();
        postTranslate(-sourcePoint[0], -sourcePoint[1]);
        postRotate(rotation);
        if (flip) {
            postScale(-1f, 1f);
        }
        postScale(scale, scale);
        postTranslate(targetPoint[0], targetPoint[1]);
        return this;
    }

    /** The uniform scale factor (length of the mapped unit x vector). */
    public float getScale() {
        float[] values = new float[9];
        getValues(values);
        return (float) Math.hypot(values[MSCALE_X], values[MSKEW_Y]);
    }

    /** The rotation in degrees, 0..360. */
    public float getRotation() {
        float[] values = new float[9];
        getValues(values);
        float degrees = (float) Math.toDegrees(Math.atan2(values[MSKEW_Y], values[MSCALE_X]));
        return (degrees + 360f) % 360f;
    }

    @NonNull
    public Transformation createInverse() {
        Transformation inverse = new Transformation();
        invert(inverse);
        return inverse;
    }

    @NonNull
    public Transformation inverted() {
        return createInverse();
    }

    @NonNull
    public Transformation getInverted() {
        return createInverse();
    }

    public float[] mapPoint(@Size(2) float[] point) {
        mapPoints(point);
        return point;
    }

    /**
     * Maps a rect: with boundingBox the result is the bounds of the mapped corners (Matrix.mapRect),
     * else the rect keeps its axes: its center is mapped and its size scaled.
     */
    public RectF applyToRect(RectF rect, boolean boundingBox) {
        if (boundingBox) {
            mapRect(rect);
            return rect;
        }
        float[] center = {rect.centerX(), rect.centerY()};
        mapPoints(center);
        float scale = getScale();
        float halfW = rect.width() * scale / 2f;
        float halfH = rect.height() * scale / 2f;
        rect.set(center[0] - halfW, center[1] - halfH, center[0] + halfW, center[1] + halfH);
        return rect;
    }

    public MultiRect applyToRect(MultiRect rect, boolean boundingBox) {
        applyToRect((RectF) rect, boundingBox);
        return rect;
    }

    /**
     * Sizes the rect to the largest one (its own aspect if keepAspect, else as large as possible)
     * that still fits into the bounds when turned by this transformation's rotation; the center
     * stays. Only the size is meant to be read afterwards.
     */
    public RectF applyToRectInBounds(RectF rect, Rect bounds, boolean keepAspect) {
        return applyToRectInBounds(rect, new RectF(bounds), keepAspect);
    }

    public RectF applyToRectInBounds(RectF rect, RectF bounds, boolean keepAspect) {
        double radians = Math.toRadians(getRotation());
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        double w = rect.width();
        double h = rect.height();
        double newW;
        double newH;
        if (keepAspect || w <= 0 || h <= 0) {
            double boxW = w * cos + h * sin;
            double boxH = w * sin + h * cos;
            double scale = Math.min(bounds.width() / boxW, bounds.height() / boxH);
            newW = w * scale;
            newH = h * scale;
        } else {
            double det = cos * cos - sin * sin;
            if (Math.abs(det) < 1e-6) {
                double side = Math.min(bounds.width(), bounds.height()) / (cos + sin);
                newW = side;
                newH = side;
            } else {
                newW = (bounds.width() * cos - bounds.height() * sin) / det;
                newH = (bounds.height() * cos - bounds.width() * sin) / det;
            }
        }
        float cx = rect.centerX();
        float cy = rect.centerY();
        rect.set((float) (cx - newW / 2), (float) (cy - newH / 2), (float) (cx + newW / 2), (float) (cy + newH / 2));
        return rect;
    }
}
