package ly.img.android.sdk.models.chunk;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayDeque;

/*
 * Stand-in for the photo-editor SDK's RectRecycler (the SDK core is not served).
 * A small pool of Rect objects: obtain takes one (set as asked), recycle gives it back.
 */
public class RectRecycler {
    private static final int MAX_POOL = 64;
    private static final ArrayDeque<Rect> pool = new ArrayDeque<>();

    public static Rect obtain() {
        synchronized (pool) {
            Rect rect = pool.poll();
            if (rect != null) {
                rect.setEmpty();
                return rect;
            }
        }
        return new Rect();
    }

    public static Rect obtain(int left, int top, int right, int bottom) {
        Rect rect = obtain();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public static Rect obtain(Rect source) {
        Rect rect = obtain();
        rect.set(source);
        return rect;
    }

    /** The rect rounded to whole pixels. */
    public static Rect obtain(RectF source) {
        Rect rect = obtain();
        source.round(rect);
        return rect;
    }

    public static Rect obtainCopy(Rect source) {
        return obtain(source);
    }

    public static void recycle(Rect rect) {
        if (rect == null) {
            return;
        }
        synchronized (pool) {
            if (pool.size() < MAX_POOL && !pool.contains(rect)) {
                pool.push(rect);
            }
        }
    }
}
