/*
 * Fetches a document's full content, thumbnail or page image through the session's UpFs, storing
 * each result in one shared disk stream cache keyed by document and size. The static download
 * methods read from the disk cache first. On a miss they fetch from the server, write the stream
 * into the cache, then reopen it from the cache. An instance is bound to one DocumentItem and
 * copies such a stream into a new per-call subdirectory, returning a file or FileProvider URI. It
 * records that file so deleteDownloadedPayload can remove it. New cache directories get a .nomedia
 * marker.
 */
package com.valvavan.skydroid.data;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.util.imageloader.cache.DiskPayloadStreamCache;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import org.apache.commons.io.FileUtils;

import valvavan.document.UpDocument;

public final class PayloadDownloader {

  /**
   * Size of the direct buffer copyChannel reuses for every read and write round.
   */
  private static final int IO_BUFFER_SIZE = 128 * 1024;
  private static final String NO_MEDIA_FILE = ".nomedia";
  private static final String CACHE_DIRECTORY_NAME = "skydroid_file_cache";
  /**
   * Evaluated when the class loads, so the application instance must already exist; getUriForFile
   * looks up a FileProvider registered under this authority.
   */
  private static final String FILE_PROVIDER_AUTHORITY = SkydroidApplication.getInstance().getPackageName() + ".fileprovider";
  private final Context context;
  private final DocumentItem documentItem;
  private final File fileCacheDir;
  /**
   * Set only after a copy completes, and replaced by each later copy, so deleteDownloadedPayload
   * removes only the most recent file.
   */
  private File downloadedFile;
  private String documentName;
  /**
   * Static and shared by every instance and every static download method, so cached entries
   * outlive any single downloader.
   */
  private static DiskPayloadStreamCache diskPayloadStreamCache = new DiskPayloadStreamCache(
      SkydroidApplication.getInstance());


  public enum UriType {
    FILE, CONTENT
  }

  public PayloadDownloader(Context context, DocumentItem documentItem) {
    this.context = context;
    this.documentItem = documentItem;
    this.fileCacheDir = ensureDefaultCacheDir(context);
  }

  /**
   * Uses the given directory as is, without creating it or adding .nomedia here; mkdirs on each
   * per-copy subdirectory still creates it later.
   */
  @Deprecated
  public PayloadDownloader(Context context, DocumentItem documentItem, File cacheDir) {
    this.context = context;
    this.documentItem = documentItem;
    this.fileCacheDir = cacheDir;
  }

  /**
   * Removes the same-named folder under internal storage, while instances built with the default
   * constructor write under the external cache directory that purgeExternalCache removes.
   */
  public static void purgeInternalCache(Context context) throws IOException {
    FileUtils.deleteDirectory(new File(context.getCacheDir(), CACHE_DIRECTORY_NAME));
  }

  public static void purgeExternalCache(Context context) throws IOException {
    FileUtils.deleteDirectory(getCacheDir(context));
  }

  /** gets the directory used for the downloaded file cache */
  private static File getCacheDir(Context context) {
    File externalCacheDir = context.getExternalCacheDir();
    return new File(externalCacheDir, CACHE_DIRECTORY_NAME);
  }

  /** gets the default location for the downloaded file cache, creating it if needed */
  private static File ensureDefaultCacheDir(Context context) {
    File cacheDir = getCacheDir(context);
    ensureCacheDir(cacheDir);
    return cacheDir;
  }

  public static File ensureCacheDir(File dir) {
    // Acts only when the directory is missing, so an existing directory that lacks .nomedia does
    // not get one added.
    if (!dir.exists()) {
      dir.mkdirs();
      // after we create an external SD card directory for file cache, add a
      // file called .nomedia to exclude directory contents from the MediaStore (fancy term for
      // gallery)
      File noMedia = new File(dir, NO_MEDIA_FILE);
      try {
        noMedia.createNewFile();
      } catch (IOException e) {
        // A missing .nomedia file is only logged and does not stop the directory from being used.
        UpLog.logWarn(PayloadDownloader.class, "creating .nomedia file", e);
      }
    }
    return dir;
  }

  public interface DownloadController {

    boolean isCancelled();

    /**
     * The controller is handed to the disk cache while payload bytes are fetched.
     * copyInputStreamToFile also reports 100 with forImg true just before the local copy starts.
     */
    void onProgress(int progress, boolean forImg);
  }

  public Uri downloadPreviewToFile(SkydroidValvavan _valvavan, final UriType uriType,
      @Nullable DownloadController controller, int width, int height) throws IOException {
    // Uses FIT mode and the given size. The thumbnail comes from the disk cache or the server,
    // then is copied locally like a full payload.
    return copyInputStreamToFile(
        downloadThumbnail(_valvavan, documentItem, width, height, UpFs.ThumbnailFitMode.FIT),
        uriType, controller);
  }

  /**
   * Downloads a document and returns a URI to it in the local cache
   * @param _valvavan Valvavan session
   * @param uriType if FILE, return a file URI, if CONTENT, return an external provider URI.
   */
  public Uri downloadPayloadToFile(SkydroidValvavan _valvavan, final UriType uriType,
      @Nullable DownloadController controller) throws IOException {
    // The controller first sees progress from the server download into the disk cache, then the
    // 100 call from the local copy.
    return copyInputStreamToFile(downloadPayload(_valvavan, documentItem, controller), uriType, controller);
  }

  /**
   * Returns null when the stream is null, meaning nothing could be fetched or read from the cache.
   */
  private Uri copyInputStreamToFile(InputStream in, final UriType uriType,
      @Nullable DownloadController controller) throws IOException {
    ReadableByteChannel channelIn = null;
    WritableByteChannel channelOut = null;
    try {
      if (in != null) {

        final UpDocument _document = documentItem.getUpDocument();
        documentName = documentItem.getName();
        // The subdirectory name joins the document's hashCode and the current time in
        // milliseconds, for example 12345_ followed by the time. Repeated copies of one document
        // therefore land in separate folders.
        File cacheDir = new File(fileCacheDir, _document.hashCode() + "_"
            + (System.currentTimeMillis()));
        ensureCacheDir(cacheDir);
        // The lowercased display name becomes the file name, so separators or ".." inside it could
        // point elsewhere, which the next check rejects.
        File out = new File(cacheDir, documentName.toLowerCase());
        if (!isInsideDir(cacheDir, out)) {
          throw new IOException("Invalid document name: " + documentName);
        }

        // Closing channelOut in the finally block also closes this stream.
        FileOutputStream fileOutputStream = new FileOutputStream(out);
        channelIn = Channels.newChannel(in);
        channelOut = Channels.newChannel(fileOutputStream);
        if (controller != null) {
          controller.onProgress(100, true);
        }
        copyChannel(channelIn, channelOut);
        // Recorded only after copyChannel returns, so a failed copy leaves the previous value in
        // place.
        downloadedFile = out;
        switch (uriType) {
        case FILE:
          return Uri.fromFile(downloadedFile);
        case CONTENT:
          // getUriForFile throws IllegalArgumentException if the provider's configured paths do
          // not cover this cache subdirectory.
          return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, downloadedFile);
        }
      }
    } finally {
      // Closing the input channel also closes the stream obtained from the disk cache.
      if (channelIn != null) channelIn.close();
      if (channelOut != null) channelOut.close();
    }
    return null;
  }

  /**
   * Downloads file and returns Uri to it,
   * with a content Uri from the file provider rather than a file:// Uri
   */
  public Uri downloadPayloadToFile(SkydroidValvavan _valvavan,
      @Nullable DownloadController controller) throws IOException {
    return downloadPayloadToFile(_valvavan, UriType.CONTENT, controller);
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    // The trailing separator stops a sibling such as /cache/ab from matching the directory
    // /cache/a by plain prefix.
    String dirPath = dir.getCanonicalPath() + File.separator;
    return file.getCanonicalPath().startsWith(dirPath);
  }

  private static void copyChannel(ReadableByteChannel src, WritableByteChannel dest)
      throws IOException {
    ByteBuffer buffer = ByteBuffer.allocateDirect(IO_BUFFER_SIZE);
    // read fills the buffer, flip prepares it for writing, and compact keeps any bytes that write
    // did not drain before the next read.
    while (src.read(buffer) != -1) {
      buffer.flip();
      dest.write(buffer);
      buffer.compact();
    }
    // After end of stream, the bytes left from the last partial write are flushed in a loop until
    // none remain.
    buffer.flip();
    while (buffer.hasRemaining()) {
      dest.write(buffer);
    }
  }

  public static InputStream downloadPayload(@NonNull SkydroidValvavan _valvavan,
      @NonNull DocumentItem documentItem, @Nullable DownloadController controller) {
    String key = diskPayloadStreamCache.cacheKey(documentItem, false);
    // A non-null result is a stream read from the disk cache, never the raw server stream.
    InputStream diskStream = diskPayloadStreamCache.getStream(key);
    if (diskStream == null) {
      UpDocument _document = documentItem.getUpDocument();
      InputStream stream =
          _valvavan.getUpFs().openContent(_document, documentItem.getViewId());
      if (stream != null) {
        // This call closes the server stream, which is why the entry is then reopened from the
        // cache.
        putInDiskStreamCache(documentItem, stream, key, controller);
        diskStream = diskPayloadStreamCache.getStream(key);
      }
    }
    return diskStream;
  }

  public static InputStream downloadThumbnail(@NonNull SkydroidValvavan _valvavan,
      @NonNull DocumentItem documentItem, int width, int height,
      @NonNull UpFs.ThumbnailFitMode thumbnailFitMode) {
    String key = DiskPayloadStreamCache.thumbnailKey(documentItem, width, height, thumbnailFitMode);
    InputStream diskStream = diskPayloadStreamCache.getStream(key);
    if (diskStream == null) {
      UpDocument _document = documentItem.getUpDocument();
      InputStream stream =
          _valvavan.getUpFs().openThumbnail(
              _document, documentItem.getViewId(), width, height, thumbnailFitMode);
      if (stream != null) {
        // No controller is passed, so thumbnail downloads report no progress.
        putInDiskStreamCache(documentItem, stream, key, null);
        diskStream = diskPayloadStreamCache.getStream(key);
      }
    }
    return diskStream;
  }

  public static InputStream downloadMultipagePreview(@NonNull SkydroidValvavan _valvavan,
      @NonNull DocumentItem documentItem, int maxDimensionInDisplayPixels) {
    // Pages are keyed by document and maximum dimension and follow the same fill-then-reopen
    // pattern.
    String key = DiskPayloadStreamCache.pageKey(documentItem, maxDimensionInDisplayPixels);
    InputStream diskStream = diskPayloadStreamCache.getStream(key);
    if (diskStream == null) {
      UpDocument _document = documentItem.getUpDocument();
      InputStream stream =
          _valvavan.getUpFs().openPage(
              _document, documentItem.getViewId(), maxDimensionInDisplayPixels);
      if (stream != null) {
        putInDiskStreamCache(documentItem, stream, key, null);
        diskStream = diskPayloadStreamCache.getStream(key);
      }
    }
    return diskStream;
  }

  private static void putInDiskStreamCache(@NonNull DocumentItem documentItem,
      @NonNull InputStream stream, @NonNull String key, @Nullable DownloadController controller) {

    // Skips writing when the key is already stored, for example after another call filled it
    // first. The given stream is closed either way.
    if (!diskPayloadStreamCache.contains(key)) {
      diskPayloadStreamCache.putStream(key, stream, controller, documentItem.getPayloadSize());
    }

    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {
      UpLog.logWarn(PayloadDownloader.class, "error closing stream ", e);
    }
  }

  /**
   * Deletes the downloaded file, if any
   */
  public void deleteDownloadedPayload() {
    // Deletes only the file and ignores the result, leaving the timestamped subdirectory in place.
    if (downloadedFile != null) {
      downloadedFile.delete();
    }
  }
}
