package com.valvavan.skydroid.util.imageloader.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Pool of bitmaps that left the cache, offered for reuse when decoding. Soft references let the
 * collector drop pooled holders under memory pressure.
 */
public class BitmapLRUCache extends LruCache<String, Bitmap> {
    private Set<SoftReference<BitmapKeyHolder>> holders = Collections.synchronizedSet(new HashSet<SoftReference<BitmapKeyHolder>>());

    /**
     * Size of this cache is determined by the total number of bytes that
     * the cache can hold, rather than the number of entries it contains it's
     * determined by overriding the SizeOf() method which returns size of each
     * entry.
     */
    public BitmapLRUCache() {
        this(calculateCacheSize());
    }

    private BitmapLRUCache(int cacheSize) {
        super(cacheSize);
    }

    public static int calculateCacheSize() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an int
        // in its constructor.
        final long maxMemory = Runtime.getRuntime().maxMemory() / 1024;

        // Use 1/8th of the available memory for this cache.
        final int cacheSize = (int) maxMemory / 8;
        return cacheSize;
    }

    /**
     * Measure the size of the bytes in per KB (we want to work in KB's in our
     * cache)
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Counts in KB to match the budget units. A bitmap under 1024 bytes counts as 0.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // This runs on eviction, explicit removal and replacement, so every bitmap leaving the
        // cache enters the reuse pool.
        holders.add(new SoftReference<>(new BitmapKeyHolder(key, oldValue)));
    }

    public Bitmap getReusableBitmap(BitmapFactory.Options options) {
        if (holders == null || holders.isEmpty()) return null;
        // Iterating a synchronizedSet needs the set's own lock held by hand.
        synchronized (holders) {
            Iterator<SoftReference<BitmapKeyHolder>> iterator = holders.iterator();
            while (iterator.hasNext()){
                BitmapKeyHolder candidate = iterator.next().get();
                // Cleared references and immutable bitmaps can never be reused, so they are
                // dropped while scanning.
                if (candidate == null
                        || candidate.getBitmap() == null
                        || !candidate.getBitmap().isMutable()){
                    iterator.remove();
                } else if (canReuse(candidate.getBitmap(), options)) {
                    Bitmap bitmap = candidate.getBitmap();
                    // Removed before returning so the same bitmap is never handed out twice.
                    iterator.remove();
                    return bitmap;
                }
            }
        }
        return null;
    }

    public void addReusableBitmap(Bitmap bitmap) {
        // "no_key" marks bitmaps that did not come from the cache.
        holders.add(new SoftReference<>(new BitmapKeyHolder("no_key", bitmap)));
    }

    private static boolean canReuse(Bitmap candidate, BitmapFactory.Options targetOptions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From Android 4.4 (KitKat) onward we can re-use if the byte size of
            // the new bitmap is smaller than the reusable bitmap candidate
            // allocation byte count.
            int width = targetOptions.outWidth / targetOptions.inSampleSize;
            int height = targetOptions.outHeight / targetOptions.inSampleSize;
            int byteCount = width * height * bytesPerPixel(candidate.getConfig());
            return byteCount <= candidate.getAllocationByteCount();
        }
        // On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
        return candidate.getWidth() == targetOptions.outWidth &&
                candidate.getHeight() == targetOptions.outHeight &&
                targetOptions.inSampleSize == 1;
    }

    /**
     * A helper function to return the byte usage per pixel of a bitmap based on its configuration.
     */
    static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        }
        if (config == Bitmap.Config.RGB_565) {
            return 2;
        }
        if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        // Configs not listed above count as 1 byte per pixel.
        return 1;
    }

    private final class BitmapKeyHolder {
        private final String key;
        private final Bitmap bitmap;

        public BitmapKeyHolder(String key, Bitmap bitmap) {
            this.key = key;
            this.bitmap = bitmap;
        }

        public String getKey() {
            return key;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
