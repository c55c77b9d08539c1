package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import ly.img.android.sdk.models.constant.RectEdge;

/*
 * Stand-in for the photo-editor SDK's MultiRect (the SDK core is not served).
 * A float rect (RectF) with the editor's geometry helpers: corner and side points that can be
 * dragged under a minimum size and an aspect-ratio range, fitting, limiting into bounds, margins,
 * scaling. obtain/recycle mark short-lived use (no pooling here: recycle does nothing).
 */
public class MultiRect extends RectF {

    private float minSize = 0f;
    private double minAspectRatio = 0;
    private double maxAspectRatio = Double.POSITIVE_INFINITY;

    public MultiRect() {
        super();
    }

    public MultiRect(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    // ---- creation ----

    public static MultiRect create() {
        return new MultiRect();
    }

    public static MultiRect create(float left, float top, float right, float bottom) {
        return new MultiRect(left, top, right, bottom);
    }

    public static MultiRect obtain() {
        return new MultiRect();
    }

    public static MultiRect obtainEmpty() {
        return new MultiRect();
    }

    /** A rect kept for the owner's lifetime (never recycled). */
    public static MultiRect obtainPermanent() {
        return new MultiRect();
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        return new MultiRect(left, top, right, bottom);
    }

    public static MultiRect obtain(int left, int top, int right, int bottom) {
        return new MultiRect(left, top, right, bottom);
    }

    public static MultiRect obtain(Rect rect) {
        return new MultiRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static MultiRect obtain(RectF rect) {
        return new MultiRect(rect.left, rect.top, rect.right, rect.bottom);
    }

    public static MultiRect obtainCopy(RectF rect) {
        return obtain(rect);
    }

    public static MultiRect obtainCopy(Rect rect) {
        return obtain(rect);
    }

    public static MultiRect fromRect(Rect rect) {
        return obtain(rect);
    }

    /** Returns the rect to the caller's pool; nothing to do in this stand-in. */
    public void recycle() {
    }

    // ---- accessors ----

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getWidth() {
        return width();
    }

    public float getHeight() {
        return height();
    }

    /** Width divided by height. */
    public double getAspect() {
        return (double) width() / height();
    }

    public MultiRect setFrom(RectF other) {
        set(other);
        return this;
    }

    public MultiRect copyFrom(RectF other) {
        set(other);
        if (other instanceof MultiRect) {
            MultiRect multi = (MultiRect) other;
            minSize = multi.minSize;
            minAspectRatio = multi.minAspectRatio;
            maxAspectRatio = multi.maxAspectRatio;
        }
        return this;
    }

    public void set(Rect rect) {
        set(rect.left, rect.top, rect.right, rect.bottom);
    }

    /** Sets the width, keeping the left side. */
    public void setWidth(float width) {
        right = left + width;
    }

    /** Sets the height, keeping the top side. */
    public void setHeight(float height) {
        bottom = top + height;
    }

    /** Moves the rect so its center is at (x, y). */
    public void setCenter(float x, float y) {
        float halfW = width() / 2f;
        float halfH = height() / 2f;
        set(x - halfW, y - halfH, x + halfW, y + halfH);
    }

    /** Grows every side by the margin. */
    public MultiRect addMargin(float margin) {
        set(left - margin, top - margin, right + margin, bottom + margin);
        return this;
    }

    /** Scales all coordinates (about the origin). */
    @Override
    public void scale(float factor) {
        set(left * factor, top * factor, right * factor, bottom * factor);
    }

    /** Scales the size about the center. */
    public MultiRect scaleAroundCenter(float factor) {
        float cx = centerX();
        float cy = centerY();
        float halfW = width() * factor / 2f;
        float halfH = height() * factor / 2f;
        set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        return this;
    }

    public MultiRect scaleSize(float factor) {
        return scaleAroundCenter(factor);
    }

    /**
     * Moves the rect inside the bounds (shrinking it to the bounds' size first when it is larger).
     */
    public MultiRect limitTo(RectF bounds) {
        return limitTo(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    public MultiRect limitTo(Rect bounds) {
        return limitTo(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    private MultiRect limitTo(float bl, float bt, float br, float bb) {
        float w = Math.min(width(), br - bl);
        float h = Math.min(height(), bb - bt);
        float cx = Math.max(bl + w / 2f, Math.min(br - w / 2f, centerX()));
        float cy = Math.max(bt + h / 2f, Math.min(bb - h / 2f, centerY()));
        set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        return this;
    }

    /** Fits a width x height area centered into a bounds area of the given size (at the origin). */
    public static MultiRect fitCentered(MultiRect target, float width, float height, float boundsWidth, float boundsHeight) {
        float scale = Math.min(boundsWidth / width, boundsHeight / height);
        float w = width * scale;
        float h = height * scale;
        float l = (boundsWidth - w) / 2f;
        float t = (boundsHeight - h) / 2f;
        target.set(l, t, l + w, t + h);
        return target;
    }

    public Rect obtainRect() {
        Rect rect = RectRecycler.obtain();
        round(rect);
        return rect;
    }

    public Rect obtainRoundedRect() {
        return obtainRect();
    }

    public Rect toRect() {
        Rect rect = new Rect();
        round(rect);
        return rect;
    }

    /** The 4 corners (x, y pairs): top-left, top-right, bottom-right, bottom-left. */
    public float[] getCornerPoints(@Size(8) float[] points) {
        points[0] = left;
        points[1] = top;
        points[2] = right;
        points[3] = top;
        points[4] = right;
        points[5] = bottom;
        points[6] = left;
        points[7] = bottom;
        return points;
    }

    /** The 4 corners in triangle-strip order: top-left, bottom-left, top-right, bottom-right. */
    public float[] writeVertices(@Size(8) float[] vertices) {
        vertices[0] = left;
        vertices[1] = top;
        vertices[2] = left;
        vertices[3] = bottom;
        vertices[4] = right;
        vertices[5] = top;
        vertices[6] = right;
        vertices[7] = bottom;
        return vertices;
    }

    public boolean approximatelyEquals(RectF other) {
        float epsilon = 0.001f;
        return Math.abs(left - other.left) < epsilon && Math.abs(top - other.top) < epsilon
                && Math.abs(right - other.right) < epsilon && Math.abs(bottom - other.bottom) < epsilon;
    }

    // ---- draggable points ----

    public void setMinSize(float minSize) {
        this.minSize = minSize;
    }

    public void setMinimumSize(float minSize) {
        setMinSize(minSize);
    }

    public void setMinAspectRatio(double ratio) {
        this.minAspectRatio = ratio;
    }

    public void setMaxAspectRatio(double ratio) {
        this.maxAspectRatio = ratio;
    }

    /** The corner, or the middle of the side, of the edge. */
    @NonNull
    public float[] getPoint(RectEdge edge) {
        switch (edge) {
            case TOP_LEFT:
                return new float[]{left, top};
            case TOP_RIGHT:
                return new float[]{right, top};
            case BOTTOM_RIGHT:
                return new float[]{right, bottom};
            case BOTTOM_LEFT:
                return new float[]{left, bottom};
            case LEFT:
                return new float[]{left, centerY()};
            case RIGHT:
                return new float[]{right, centerY()};
            case TOP:
                return new float[]{centerX(), top};
            default:
                return new float[]{centerX(), bottom};
        }
    }

    public float[] getEdgePoint(RectEdge edge) {
        return getPoint(edge);
    }

    public void setPoint(RectEdge edge, @Size(2) float[] point) {
        setPoint(edge, point[0], point[1]);
    }

    /**
     * Moves a corner (or side) to the point while the opposite corner (side) stays, then keeps
     * the minimum size and the aspect-ratio range by shortening the side that breaks them.
     */
    public void setPoint(RectEdge edge, float x, float y) {
        if (!edge.isCorner()) {
            switch (edge) {
                case LEFT:
                    left = Math.min(x, right - minSize);
                    break;
                case RIGHT:
                    right = Math.max(x, left + minSize);
                    break;
                case TOP:
                    top = Math.min(y, bottom - minSize);
                    break;
                default:
                    bottom = Math.max(y, top + minSize);
                    break;
            }
            return;
        }
        float[] fixed = getPoint(edge.opposite());
        float signX = (edge == RectEdge.TOP_LEFT || edge == RectEdge.BOTTOM_LEFT) ? -1 : 1;
        float signY = (edge == RectEdge.TOP_LEFT || edge == RectEdge.TOP_RIGHT) ? -1 : 1;
        float w = Math.max((x - fixed[0]) * signX, minSize);
        float h = Math.max((y - fixed[1]) * signY, minSize);
        if (h > 0 && w / h > maxAspectRatio) {
            w = (float) (h * maxAspectRatio);
        } else if (h > 0 && w / h < minAspectRatio) {
            h = (float) (w / minAspectRatio);
        }
        float nx = fixed[0] + w * signX;
        float ny = fixed[1] + h * signY;
        set(Math.min(fixed[0], nx), Math.min(fixed[1], ny), Math.max(fixed[0], nx), Math.max(fixed[1], ny));
    }
}
