package ly.img.android.sdk.brush;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import java.util.Map;
import java.util.WeakHashMap;

import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.models.GlRawBitmap;

/*
 * Stand-in for the photo-editor SDK's BrushHistoryCache (the SDK core is not served): the painting
 * as it was after a chunk, kept while the chunk lives.
 */
public class BrushHistoryCache {
    private static final Map<PaintChunk, Bitmap> cache = new WeakHashMap<>();

    public static synchronized boolean hasBitmap(PaintChunk chunk) {
        return cache.containsKey(chunk);
    }

    @Nullable
    public static synchronized Bitmap getBitmap(PaintChunk chunk) {
        return cache.get(chunk);
    }

    public static synchronized void putBitmap(PaintChunk chunk, GlRawBitmap pixels) {
        cache.put(chunk, pixels.toBitmap());
    }

    public static synchronized void putBitmap(PaintChunk chunk, Bitmap bitmap) {
        cache.put(chunk, bitmap);
    }
}
