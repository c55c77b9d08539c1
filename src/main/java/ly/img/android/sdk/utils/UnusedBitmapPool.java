package ly.img.android.sdk.utils;

import android.graphics.Bitmap;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

import java.util.LinkedHashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.sdk.models.ImageSize;

/**
 * Hands out bitmaps of a requested size and config. Bitmaps can be handed back with {@link #releaseBitmap releaseBitmap}.
 */
public class UnusedBitmapPool {
    /**
     * The single shared pool; the constructor is private, so getInstance() is the only way to
     * reach it.
     */
    private static final UnusedBitmapPool instance = new UnusedBitmapPool();
    private static final Lock lock = new ReentrantLock();

    private UnusedBitmapPool() {
    }

    /**
     * Returns a cleared bitmap of the given size, creating a new one if none is cached.
     *
     * @param width  as Int
     * @param height as Int
     * @param color  as Bitmap.Config
     * @return {@link Bitmap}
     */
    @AnyThread
    @NonNull
    public Bitmap obtainBitmap(int width, int height, Bitmap.Config color) {
        return acquireBitmap(new ImageSize(width, height, color));
    }

    /**
     * Get a bitmap from the pool or returns null
     *
     * @param width as Int
     * @param height as Int
     * @param color as Bitmap.Config
     * @return null or {@link Bitmap}
     */
    @AnyThread
    @Nullable
    public Bitmap findBitmap(int width, int height, Bitmap.Config color) {
        return getCachedBitmap(new ImageSize(width, height, color));
    }

    @AnyThread
    @NonNull
    public Bitmap acquireBitmap(@NonNull ImageSize size) {
        Bitmap bitmap = getCachedBitmap(size);
        if (bitmap == null) {
            // A width or height of zero or less would make Bitmap.createBitmap throw, so a 1x1
            // ALPHA_8 bitmap is returned instead and the result stays non-null.
            if (size.width > 0 && size.height > 0) {
                bitmap = Bitmap.createBitmap(size.width, size.height, size.config);
            } else {
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            }
        } else {
            // A reused bitmap still holds its old pixels; erasing with 0 clears them to fully
            // transparent.
            bitmap.eraseColor(0);
        }
        return bitmap;
    }

    /**
     * Adds the bitmap to the set for its size and then drops that size from the cache.
     *
     * @param size   as ImageSize
     * @param bitmap as Bitmap
     */
    private void recycleBitmap(ImageSize size, Bitmap bitmap) {
        LinkedHashSet<Bitmap> set = bitmapCache.get(size);
        if (set == null) {
            set = new LinkedHashSet<>();
        }
        set.add(bitmap);
        bitmapCache.remove(size);
    }

    @AnyThread
    public static UnusedBitmapPool getInstance() {
        return instance;
    }

    /**
     * The cache budget is a tenth of the heap limit, for example 25,600,000 for a maxMemory of
     * 256,000,000.
     */
    private LruCache<ImageSize, LinkedHashSet<Bitmap>> bitmapCache = new LruCache<ImageSize, LinkedHashSet<Bitmap>>(Math.min((int) (Runtime
            .getRuntime().maxMemory() / 10L), Integer.MAX_VALUE - 1)) {
        @Override
        protected int sizeOf(ImageSize key, @NonNull LinkedHashSet<Bitmap> value) {
            return computeSize(key, value);
        }

        protected int computeSize(ImageSize key, @NonNull LinkedHashSet<Bitmap> value) {
            // Every pixel is counted as 4 bytes whatever the config. Two 100x100 bitmaps under one
            // key weigh 100 * 100 * 2 * 4 = 80,000.
            return key.width * key.height * value.size() * 4;
        }
    };

    /**
     * Looks up a cached bitmap for the size; nothing is cached, so this returns null.
     *
     * @param size as ImageSize
     * @return null | Bitmap
     */
    @AnyThread
    @Nullable
    public Bitmap getCachedBitmap(ImageSize size) {
        return null;
    }

    /**
     * Takes back a bitmap; the bitmap is not stored.
     *
     * @param bitmap as Bitmap
     * @return Instance self for chaining
     */
    @AnyThread
    public UnusedBitmapPool releaseBitmap(Bitmap bitmap) {
        return this;
    }
}
