package ly.img.android.sdk.utils;

import android.graphics.Rect;

/*
 * Stand-in for the photo-editor SDK's RelativeContext (the SDK core is not served): converts
 * between pixels of a rect and coordinates relative to it (0..1).
 */
public class RelativeContext {
    private final Rect rect;

    public RelativeContext(Rect rect) {
        this.rect = new Rect(rect);
    }

    public float toAbsoluteX(float relativeX) {
        return rect.left + relativeX * rect.width();
    }

    public float toAbsoluteY(float relativeY) {
        return rect.top + relativeY * rect.height();
    }

    public float toRelativeX(float x) {
        return (x - rect.left) / rect.width();
    }

    public float toRelativeY(float y) {
        return (y - rect.top) / rect.height();
    }

    /** A length relative to the rect's shorter side. */
    public float toAbsoluteSize(float relativeSize) {
        return relativeSize * Math.min(rect.width(), rect.height());
    }

    public float toRelativeSize(float size) {
        return size / Math.min(rect.width(), rect.height());
    }

    public Rect getRect() {
        return rect;
    }

    /** A point (x, y pairs) in pixels to relative coordinates, in place. */
    public float[] toRelative(float[] points) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = toRelativeX(points[i]);
            points[i + 1] = toRelativeY(points[i + 1]);
        }
        return points;
    }
}
