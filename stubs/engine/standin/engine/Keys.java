/*
 * Stands in for the native engine's metadata key numbers (the values of
 * valvavan.hapi.queries.MetadataKey) and its type/category tables.
 */
package standin.engine;

import java.util.Locale;

public final class Keys {
  private Keys() {}

  public static final int VIEW_ID = 1, DOC_ID = 2, BRANCH_ID = 3, REV_ID = 4, USER_ID = 5,
      FILENAME = 6, CONTENT_TYPE = 7, IMAGE_HEIGHT = 8, IMAGE_WIDTH = 9, DATE_CREATED = 19,
      DATE_MODIFIED = 20, ORIENTATION_TIFF = 25, DATE_CREATED_EXIF = 29, ALBUM = 32,
      AUDIO_ARTIST = 33, AUDIO_TRACK_NUMBER = 35, DURATION = 36, DISPLAY_WIDTH = 39,
      DISPLAY_HEIGHT = 40, TYPE_CATEGORY = 41, UI_CATEGORY = 42, INDEX_TIME = 43,
      TYPE_PAGE_COUNT = 44, DOCUMENT_SIZE = 46, CONTENT_TITLE = 51, THUMBNAIL_ASPECT_RATIO = 54,
      CREATOR_ID = 100, DATE_ADDED = 102, FILE_EXTENSION = 103, UPLOAD_CLIENT = 104,
      UPLOAD_INSTALLATION = 105, COMMENTS = 107, SORT_DATE = 109, NATURAL_DATE = 110,
      DATE_UPLOADED = 111, SORT_TITLE = 112, EXTRACTOR_VERSION_V2 = 118, DOCUMENT_OWNER_ID = 124,
      PREVIEW_KINDS_AVAILABLE = 127, PARENT_REVISION_ID = 130, IS_BRANCH_HEAD_V1 = 132,
      MASTER_BRANCH_ID = 133, FILENAME_NO_EXTENSION = 137, CONTENT_HASH_V2 = 139,
      DATE_TAKEN_LOCAL = 201, DATE_TAKEN_UTC = 202, ASPECT_RATIO = 220, SORT_ALBUM = 302,
      ALBUM_ARTIST = 305, SORT_ALBUM_ARTIST = 306;

  /** Keys whose values are dates (nanoseconds since the epoch in the engine). */
  public static boolean isDate(int key) {
    switch (key) {
      case DATE_CREATED: case DATE_MODIFIED: case DATE_CREATED_EXIF: case INDEX_TIME:
      case DATE_ADDED: case SORT_DATE: case NATURAL_DATE: case DATE_UPLOADED:
      case DATE_TAKEN_LOCAL: case DATE_TAKEN_UTC:
        return true;
      default:
        return false;
    }
  }

  // PreviewKind bits.
  public static final long PREVIEW_THUMBNAIL = 1, PREVIEW_MULTIPAGE = 2, PREVIEW_VIDEO = 4,
      PREVIEW_HTML = 8, PREVIEW_TEXT = 16;

  // UiCategory values and int codes.
  public static final String UI_PHOTOVIDEO = "com.valvavan.ui.photovideo";
  public static final String UI_DOCUMENT = "com.valvavan.ui.document";
  public static final String UI_MUSIC = "com.valvavan.ui.music";

  public static String uiCategoryForCode(int code) {
    switch (code) {
      case 0: return UI_DOCUMENT;
      case 1: return UI_MUSIC;
      case 2: return UI_PHOTOVIDEO;
      default: return null;
    }
  }

  // TypeCategory UTIs.
  public static String typeCategoryFor(String mime, String extension) {
    String m = mime == null ? "" : mime.toLowerCase(Locale.ROOT);
    String e = extension == null ? "" : extension.toLowerCase(Locale.ROOT);
    if (m.startsWith("image/")) return "com.valvavan.image";
    if (m.startsWith("video/")) return "com.valvavan.movie";
    if (m.startsWith("audio/")) return "com.valvavan.audio";
    if (m.equals("application/pdf") || e.equals("pdf")) return "com.valvavan.pdf";
    if (m.startsWith("text/")) return "com.valvavan.text";
    if (m.contains("presentation") || m.contains("powerpoint") || e.equals("key") || e.equals("ppt")
        || e.equals("pptx")) return "com.valvavan.presentation";
    if (m.contains("spreadsheet") || m.contains("excel") || e.equals("xls") || e.equals("xlsx")
        || e.equals("numbers") || e.equals("csv")) return "com.valvavan.spreadsheet";
    if (m.contains("zip") || m.contains("compressed") || e.equals("zip") || e.equals("rar")
        || e.equals("7z") || e.equals("tar") || e.equals("gz")) return "com.valvavan.archive";
    if (m.contains("photoshop") || e.equals("psd") || e.equals("ai") || e.equals("sketch"))
      return "com.valvavan.design";
    if (m.contains("word") || m.contains("document") || m.contains("rtf") || e.equals("doc")
        || e.equals("docx") || e.equals("pages") || e.equals("odt")) return "com.valvavan.document";
    return "com.valvavan.unknown";
  }

  public static String uiCategoryFor(String typeCategory) {
    switch (typeCategory) {
      case "com.valvavan.image":
      case "com.valvavan.movie":
        return UI_PHOTOVIDEO;
      case "com.valvavan.audio":
        return UI_MUSIC;
      default:
        return UI_DOCUMENT;
    }
  }

  /** valvavan.FileCategory ordinal for a TypeCategory UTI. */
  public static int fileCategoryFor(String typeCategory) {
    switch (typeCategory) {
      case "com.valvavan.audio": return 1;
      case "com.valvavan.image": return 2;
      case "com.valvavan.movie": return 3;
      case "com.valvavan.document": return 4;
      case "com.valvavan.archive": return 5;
      case "com.valvavan.text": return 6;
      case "com.valvavan.presentation": return 7;
      case "com.valvavan.spreadsheet": return 8;
      case "com.valvavan.design": return 9;
      case "com.valvavan.pdf": return 10;
      default: return 0;
    }
  }

  /** Readable file type for a MIME type, as the engine reports it; null when unknown. */
  public static String typeNameForMime(String mime) {
    if (mime == null) {
      return null;
    }
    switch (mime.toLowerCase(Locale.ROOT)) {
      case "image/jpeg": return "JPEG Image";
      case "image/png": return "PNG Image";
      case "image/gif": return "GIF Image";
      case "image/webp": return "WebP Image";
      case "image/heic": return "HEIC Image";
      case "image/bmp": return "BMP Image";
      case "video/mp4": return "MPEG-4 Video";
      case "video/quicktime": return "QuickTime Movie";
      case "video/3gpp": return "3GPP Video";
      case "audio/mpeg": return "MP3 Audio";
      case "audio/mp4": return "AAC Audio";
      case "audio/flac": return "FLAC Audio";
      case "application/pdf": return "PDF Document";
      case "text/plain": return "Plain Text";
      case "text/html": return "HTML Document";
      case "application/msword": return "Word Document";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document": return "Word Document";
      case "application/vnd.ms-excel": return "Excel Spreadsheet";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet": return "Excel Spreadsheet";
      case "application/vnd.ms-powerpoint": return "PowerPoint Presentation";
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation": return "PowerPoint Presentation";
      case "application/zip": return "ZIP Archive";
      default: return null;
    }
  }

  /** Normalises a date given in seconds, milliseconds or nanoseconds to nanoseconds. */
  public static long toNanos(long value) {
    long magnitude = Math.abs(value);
    if (magnitude < 100_000_000_000L) {
      return value * 1_000_000_000L;
    }
    if (magnitude < 100_000_000_000_000L) {
      return value * 1_000_000L;
    }
    return value;
  }
}
