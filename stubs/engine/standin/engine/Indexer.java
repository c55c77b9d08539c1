/*
 * Stands in for the cloud's metadata extraction ("indexing") of an uploaded payload: file name
 * and type, type and UI category, size, content hash, image dimensions, page count, preview kinds
 * and the dates the queries sort by. Everything is read from the payload and the metadata the
 * client sent.
 */
package standin.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class Indexer {
  public static final long EXTRACTOR_VERSION = 2;

  private Indexer() {}

  /** Keys recomputed for every revision from its payload. */
  static boolean isExtracted(int key) {
    switch (key) {
      case Keys.DOCUMENT_SIZE: case Keys.CONTENT_HASH_V2: case Keys.TYPE_CATEGORY:
      case Keys.UI_CATEGORY: case Keys.IMAGE_WIDTH: case Keys.IMAGE_HEIGHT:
      case Keys.DISPLAY_WIDTH: case Keys.DISPLAY_HEIGHT: case Keys.THUMBNAIL_ASPECT_RATIO:
      case Keys.ASPECT_RATIO: case Keys.PREVIEW_KINDS_AVAILABLE: case Keys.TYPE_PAGE_COUNT:
      case Keys.INDEX_TIME: case Keys.DATE_UPLOADED: case Keys.EXTRACTOR_VERSION_V2:
      case Keys.USER_ID: case Keys.UPLOAD_CLIENT: case Keys.UPLOAD_INSTALLATION:
      case Keys.SORT_DATE:
        return true;
      default:
        return false;
    }
  }

  static void index(Cloud.Revision rev, File payload, String hash, String localName,
      Session session, long nowMillis) {
    Map<Integer, Val> md = rev.metadata;
    normaliseDates(md);
    String name = md.containsKey(Keys.FILENAME) ? md.get(Keys.FILENAME).text() : localName;
    String bare = nameKeys(md, name);
    int dot = name.lastIndexOf('.');
    String extension = dot > 0 ? name.substring(dot + 1) : "";
    String mime = md.containsKey(Keys.CONTENT_TYPE) ? md.get(Keys.CONTENT_TYPE).text() : null;
    if (mime == null || mime.isEmpty()) {
      mime = Task.guessMime(name);
    }
    if (mime == null) {
      try (InputStream in = new java.io.BufferedInputStream(new FileInputStream(payload))) {
        mime = URLConnection.guessContentTypeFromStream(in);
      } catch (IOException ignored) {
        // left unknown
      }
    }
    if (mime == null) {
      mime = "application/octet-stream";
    }
    md.put(Keys.CONTENT_TYPE, Val.ofString(mime));
    String typeCategory = Keys.typeCategoryFor(mime, extension);
    md.put(Keys.TYPE_CATEGORY, Val.ofString(typeCategory));
    md.put(Keys.UI_CATEGORY, Val.ofString(Keys.uiCategoryFor(typeCategory)));
    md.put(Keys.DOCUMENT_SIZE, Val.ofLong(payload.length()));
    md.put(Keys.CONTENT_HASH_V2, Val.ofString(hash));
    if (!md.containsKey(Keys.CONTENT_TITLE)) {
      md.put(Keys.CONTENT_TITLE, Val.ofString(bare));
    }
    md.put(Keys.SORT_TITLE, Val.ofString(md.get(Keys.CONTENT_TITLE).text().toLowerCase(Locale.ROOT)));

    long previews = 0;
    if (mime.startsWith("image/")) {
      int[] size = imageSize(payload);
      if (size != null) {
        previews |= Keys.PREVIEW_THUMBNAIL;
        int orientation = md.containsKey(Keys.ORIENTATION_TIFF) ? (int) md.get(Keys.ORIENTATION_TIFF).asLong() : 1;
        boolean rotated = orientation >= 5 && orientation <= 8;
        int width = rotated ? size[1] : size[0];
        int height = rotated ? size[0] : size[1];
        md.put(Keys.IMAGE_WIDTH, Val.ofLong(size[0]));
        md.put(Keys.IMAGE_HEIGHT, Val.ofLong(size[1]));
        md.put(Keys.DISPLAY_WIDTH, Val.ofLong(width));
        md.put(Keys.DISPLAY_HEIGHT, Val.ofLong(height));
        md.put(Keys.THUMBNAIL_ASPECT_RATIO, Val.ofDouble(width / (double) height));
        md.put(Keys.ASPECT_RATIO, Val.ofDouble(width / (double) height));
      }
    } else if (mime.startsWith("video/")) {
      previews |= Keys.PREVIEW_VIDEO;
    } else if (mime.equals("application/pdf")) {
      int pages = pdfPages(payload);
      if (pages > 0) {
        md.put(Keys.TYPE_PAGE_COUNT, Val.ofLong(pages));
        previews |= Keys.PREVIEW_MULTIPAGE;
      }
    } else if (mime.equals("text/html")) {
      previews |= Keys.PREVIEW_HTML;
    } else if (mime.startsWith("text/")) {
      previews |= Keys.PREVIEW_TEXT | Keys.PREVIEW_HTML;
    }
    md.put(Keys.PREVIEW_KINDS_AVAILABLE, Val.ofLong(previews));

    long nowNanos = nowMillis * 1_000_000L;
    md.put(Keys.DATE_UPLOADED, Val.ofLong(nowNanos));
    md.put(Keys.EXTRACTOR_VERSION_V2, Val.ofLong(EXTRACTOR_VERSION));
    md.put(Keys.USER_ID, Val.ofLong(session.userId()));
    md.put(Keys.UPLOAD_CLIENT, Val.ofLong(session.clientId));
    md.put(Keys.UPLOAD_INSTALLATION, Val.ofLong(session.instanceId));
    reindexDates(rev, nowMillis);
  }

  /**
   * Sets the file name and the keys derived from it (extension, name without extension); returns
   * the name without extension.
   */
  static String nameKeys(Map<Integer, Val> md, String name) {
    md.put(Keys.FILENAME, Val.ofString(name));
    int dot = name.lastIndexOf('.');
    String bare = dot > 0 ? name.substring(0, dot) : name;
    md.put(Keys.FILE_EXTENSION, Val.ofString(dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : ""));
    md.put(Keys.FILENAME_NO_EXTENSION, Val.ofString(bare));
    return bare;
  }

  /** Recomputes the index time and the sort date from the date keys present. */
  static void reindexDates(Cloud.Revision rev, long nowMillis) {
    Map<Integer, Val> md = rev.metadata;
    normaliseDates(md);
    long nowNanos = nowMillis * 1_000_000L;
    md.put(Keys.INDEX_TIME, Val.ofLong(nowNanos));
    if (!md.containsKey(Keys.DATE_UPLOADED)) {
      md.put(Keys.DATE_UPLOADED, Val.ofLong(rev.uploadedAt * 1_000_000L));
    }
    long sort = md.get(Keys.DATE_UPLOADED).asLong();
    for (int key : new int[] {Keys.DATE_TAKEN_UTC, Keys.DATE_CREATED_EXIF, Keys.NATURAL_DATE,
        Keys.DATE_CREATED}) {
      Val v = md.get(key);
      if (v != null && v.isNumber()) {
        sort = v.asLong();
        break;
      }
    }
    md.put(Keys.SORT_DATE, Val.ofLong(sort));
    if (!md.containsKey(Keys.NATURAL_DATE)) {
      md.put(Keys.NATURAL_DATE, Val.ofLong(sort));
    }
  }

  private static void normaliseDates(Map<Integer, Val> md) {
    for (Map.Entry<Integer, Val> e : md.entrySet()) {
      if (Keys.isDate(e.getKey()) && e.getValue().isNumber()) {
        e.setValue(Val.ofLong(Keys.toNanos(e.getValue().asLong())));
      }
    }
  }

  /** Width and height from the image header, or null when the payload is no readable image. */
  static int[] imageSize(File file) {
    try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
      if (in == null) {
        return null;
      }
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) {
        return null;
      }
      ImageReader reader = readers.next();
      try {
        reader.setInput(in);
        return new int[] {reader.getWidth(0), reader.getHeight(0)};
      } finally {
        reader.dispose();
      }
    } catch (IOException | RuntimeException e) {
      return null;
    }
  }

  /** Counts the page objects of a PDF. */
  static int pdfPages(File file) {
    try {
      String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
      int count = 0;
      int at = 0;
      while ((at = text.indexOf("/Type", at)) >= 0) {
        int p = at + 5;
        while (p < text.length() && (text.charAt(p) == ' ' || text.charAt(p) == '\n' || text.charAt(p) == '\r')) {
          p++;
        }
        if (text.startsWith("/Page", p) && !text.startsWith("/Pages", p)) {
          count++;
        }
        at = p;
      }
      return count;
    } catch (IOException e) {
      return 0;
    }
  }
}
