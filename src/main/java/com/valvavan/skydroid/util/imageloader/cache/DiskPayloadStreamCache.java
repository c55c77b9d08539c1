/*
 * Stores raw payload bytes in a 1 GB on-disk LRU cache under the "payloads" directory and hands
 * them back as streams. Downloads go through putStream, which opens an editor, copies the source
 * in 128 KB chunks while reporting percent progress to an optional controller and checking for
 * cancellation, then flushes and commits or aborts. Reads come through the base class get, which
 * calls decode. decode copies the whole entry into memory because the base class closes the
 * snapshot as soon as decode returns. The static key builders combine the item's hash code with a
 * flag, size, fit mode or page, so variants of one document occupy separate entries.
 */
package com.valvavan.skydroid.util.imageloader.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.jakewharton.disklrucache.DiskLruCache;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.unhapi.upfs.UpFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DiskPayloadStreamCache extends UpDiskCache<InputStream> {
    private static final String TAG = "DiskPayloadStreamCache";

    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 1024; // 1 GB
    private static final String DIR_NAME = "payloads";

    public DiskPayloadStreamCache(Context context) {
        super(context, DIR_NAME, getAppVersion(), getValueCount(), DISK_CACHE_SIZE);
    }

    /**
     * Follows the same edit, flush, commit sequence as the base put, but adds progress reporting,
     * using the caller-supplied size as the percent denominator. A null editor means the key is
     * already being edited, so the call returns without writing.
     */
    public void putStream(String key, InputStream inputStream, @Nullable PayloadDownloader.DownloadController downloadController, long size){
        DiskLruCache.Editor editor = null;
        try {
            editor = getDiskCache().edit(key);
            if (editor == null) return;
            if (writeToEditor(inputStream, editor, downloadController, size, key)) {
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

    public boolean writeToEditor(InputStream inputStream, DiskLruCache.Editor editor, @Nullable PayloadDownloader.DownloadController downloadController, long size, String key) throws IOException {
        boolean success = false;
        if (inputStream == null) return false;
        OutputStream out = null;
        try {
            out = editor.newOutputStream(0);
            success = copyStream(inputStream, out, downloadController, size);
            // A failed or cancelled copy also removes any stored entry for the key before the
            // caller aborts the edit.
            if (!success) remove(key);
        } finally {
            if (out != null) {
                out.close();
            }
        }
        return success;
    }

    private static boolean copyStream(InputStream inputStream, OutputStream outputStream, @Nullable PayloadDownloader.DownloadController downloadController, long size) throws IOException {
        int len;
        long totalRead = 0;
        int progress;
        byte[] buffer = new byte[getBufferSize()];
        while ((len = inputStream.read(buffer)) != -1) {
            totalRead += len;
            if (downloadController != null) {
                // Example: 512 KB read out of a 2048 KB size gives (524288 * 100) / 2097152 = 25.
                // Cancellation is checked before the chunk is written, so the chunk just read is
                // dropped.
                progress = (int) ((totalRead * 100) / size);
                if (downloadController.isCancelled()) return false;
                downloadController.onProgress(progress, false);
            }
            outputStream.write(buffer, 0, len);
        }
        // An empty source counts as failure, so no zero-length entry gets committed.
        return totalRead > 0;
    }

    @Override
    public boolean write(InputStream inputStream, DiskLruCache.Editor editor, String key) throws IOException {
        // With no controller, the zero size is never used as a divisor.
        return writeToEditor(inputStream, editor, null, 0, key);
    }

    @Override
    public InputStream decode(InputStream inputStream, int width, int height) {
        try {
            return wrapStream(readFully(inputStream), width, height);
        } catch (IOException e) {
            return null;
        }
    }

    private static InputStream readFully(InputStream inputStream) throws IOException {
        if (inputStream == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[getBufferSize()];
        int len;
        while ((len = inputStream.read(buffer)) != -1) out.write(buffer, 0, len);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public static String cacheKey(@NonNull DocumentItem item, boolean largeFirst) {
        return item.hashCode() + "_" + largeFirst;
    }

    public static String thumbnailKey(@NonNull DocumentItem item, int height, int width, @NonNull UpFs.ThumbnailFitMode fitMode) {
        long result = 0;
        // Height goes above bit 16 and width below it. For example, height 100 and width 200 give
        // 100 << 16 = 6553600, plus 200 = 6553800.
        if (height > 0) result += height << 16;
        result += width;
        return item.hashCode() + "_" + result + "_" + fitMode.getValue();
    }

    public static String pageKey(@NonNull DocumentItem item, int page) {
        return item.hashCode() + "__page_" + page;
    }

    /**
     * Returns the stream unchanged; width and height are not applied here.
     */
    public InputStream wrapStream(InputStream inputStream, int width, int height) {
        return inputStream;
    }

    @Override
    public String getCacheName() {
        return DIR_NAME;
    }
}
