/*
 * Wraps a DiskLruCache and leaves subclasses to define how a value of type T is written to and
 * read back from an entry's single stream. put opens an editor, delegates to write, and flushes
 * the journal before committing, aborting on failure. get opens a snapshot, passes a buffered
 * stream to decode, and closes the snapshot once decode returns, so decode must finish reading
 * before it returns. The cache directory is chosen once at construction: on external storage when
 * it is mounted or not removable, otherwise in the app's internal cache. IO errors are logged or
 * swallowed rather than thrown to callers.
 */
package com.valvavan.skydroid.util.imageloader.cache;

import android.content.Context;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;
import com.valvavan.util.UpLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class UpDiskCache<T> {
    private static final String TAG = "UpDiskCache";
    /**
     * Sizes both the read buffers here and the copy buffers in subclasses.
     */
    private static final int BUFFER_SIZE = 128 * 1024; // 128 kb
    /**
     * DiskLruCache records this in its journal and discards stored entries when it changes.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, which is why every read and write uses stream index 0.
     */
    private static final int VALUE_COUNT = 1;
    private DiskLruCache diskCache;

    protected UpDiskCache(Context context, String name, int appVersion, int valueCount, long maxSize) {
        try {
            // On failure the error is only logged and diskCache stays null.
            diskCache = DiskLruCache.open(getCacheFile(context, name), appVersion, valueCount, maxSize);
        } catch (IOException e) {
            UpLog.error(TAG, "Error initializing Disk cache", e);
        }
    }

    public abstract String getCacheName();

    public void put(String key, T value) {
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another editor is open on the same key, in which case
            // nothing is written.
            editor = getDiskCache().edit(key);
            if (editor == null) return;
            if (write(value, editor, key)) {
                getDiskCache().flush();
                editor.commit();
            } else editor.abort();
        } catch (IOException e) {
            if (editor != null) try {
                editor.abort();
            } catch (IOException ignored) {
            }
        }
    }

    public abstract boolean write(T value, DiskLruCache.Editor editor, String key) throws IOException;

    public T get(String key, int width, int height) {
        DiskLruCache.Snapshot snapshot = null;
        try {
            snapshot = getDiskCache().get(key);
            if (snapshot == null) return null;
            InputStream in = snapshot.getInputStream(0);
            T bitmap = null;
            if (in != null) bitmap = decode(new BufferedInputStream(in, getBufferSize()), width, height);
            return bitmap;
        } catch (IOException e) {
            UpLog.error(TAG, "Error getting "+getCacheName()+" from Disk cache", e);
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }
        return null;
    }

    public abstract T decode(InputStream in, int width, int height);

    public InputStream getStream(String key) {
        try {
            DiskLruCache.Snapshot snapshot = getDiskCache().get(key);
            if (snapshot == null) return null;
            // Unlike get, this leaves the snapshot open. The returned stream reads straight from
            // the entry file, and the caller is responsible for closing it.
            return  new BufferedInputStream(snapshot.getInputStream(0), getBufferSize());
        } catch (IOException e){
            UpLog.debug(TAG, "Error getting stream for key "+key, e);
        }
        return null;
    }

    public boolean contains(String key){
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Only the existence of a snapshot matters; the finally block closes it straight away.
            snapshot = getDiskCache().get(key);
            return snapshot != null;
        } catch (IOException e) {
            UpLog.error(TAG, "error checking disk cache", e);
            return false;
        } finally {
            if (snapshot != null){
                snapshot.close();
            }
        }
    }

    public void clear() {
        try {
            // DiskLruCache.delete closes the cache as well as deleting its directory, so this
            // instance cannot serve further reads or writes afterwards.
            getDiskCache().delete();
        } catch (IOException e) {
            UpLog.error(TAG, "error clearing "+getCacheName()+" disk cache", e);
        }
    }

    protected DiskLruCache getDiskCache() {
        return diskCache;
    }

    public boolean remove(String key) {
        // Stays null until the key is known to exist, and that gates the flush in the finally
        // block.
        DiskLruCache diskCache = null;
        try {
            boolean contains = contains(key);
            // A missing key returns false without reaching the finally flush.
            if (!contains) return false;

            diskCache = getDiskCache();
            boolean removed = getDiskCache().remove(key);
            return removed;

        } catch (IOException e) {
            UpLog.error(TAG, "error removing "+key+" from "+getCacheName()+" disk cache", e);
        } catch (Exception e) {
            UpLog.error(TAG, "error removing "+key+" from "+getCacheName()+" disk cache", e);
        } finally {
            if (diskCache != null)
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    UpLog.error(TAG, "error flushing cache" + diskCache.getDirectory(), e);
                }
        }
        return false;
    }

    protected static File getCacheFile(Context context, String dirName) {
        final String cachePath =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable() ?
                        getExternalCache(context).getPath() : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + dirName);
    }

    protected static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    protected static File getExternalCache(Context context) {
        return context.getExternalCacheDir();
    }

    protected static int getBufferSize(){
        return BUFFER_SIZE;
    }

    protected static int getAppVersion() {
        return APP_VERSION;
    }

    protected static int getValueCount() {
        return VALUE_COUNT;
    }
}
