package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.util.Preconditions;

import java.util.Locale;

/**
 * Analytics information for an upload
 */
public final class UploadAnalyticsEvent extends AbstractAnalyticsEvent {
  /**
   * Each constant carries the label string that toString returns for the Source property.
   */
  public enum Source {
    GALLERY("Gallery"),
    OPEN_IN("Open in"),
    IMPORT_ITEMS("Import"),
    OTHER("Other"),
    ;

    private final String value;

    Source(String value) {
      this.value = value;
    }

    @Override
    public final String toString() {
      return value;
    }
  }

  public enum FileType {
    PHOTO("Photo"),
    VIDEO("Video"),
    MUSIC("Music"),
    DOCUMENT("Document"),
    /**
     * UNKNOWN has no label, so its toString returns null.
     */
    UNKNOWN(null);

    private final String value;

    FileType(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  private static final String EVENT_NAME = "Upload";

  private static final String SOURCE_KEY = "Source";
  private static final String FILE_SIZE_KEY = "File size";
  private static final String FILE_TYPE_KEY = "File type";
  private static final String FILE_EXTENSION_KEY = "File extension";
  private static final String BACKGROUND_KEY = "Background";

  /**
   * Returns the file extension for the given filename
   *
   * @param filename the file name
   * @return the extension of the file name
   */
  private static String getFileExtension(String filename) {
    // The extension is lowercased with Locale.US so the result doesn't depend on the device
    // locale. A null extension is returned as null.
    String extension = DocumentItemHelper.getExtensionFromName(filename);
    if (extension != null) {
      extension = extension.toLowerCase(Locale.US);
    }
    return extension;
  }

  /**
   * Returns the file type of the metadata record
   *
   * @param metadata the metadata record to check
   * @return the file type
   */
  private static FileType getFileType(MetadataRecord metadata) {
    // Falls back to UNKNOWN for any other record type, including null. MUSIC is never returned
    // here.
    FileType fileType = FileType.UNKNOWN;
    if (metadata instanceof LocalPhotoDatabase.PhotoMetadataRecord) {
      fileType = FileType.PHOTO;
    } else if (metadata instanceof LocalVideoDatabase.VideoMetadataRecord) {
      fileType = FileType.VIDEO;
    } else if (metadata instanceof DocumentMetadataRecord) {
      fileType = FileType.DOCUMENT;
    }
    return fileType;
  }

  /**
   * Private constructor, use {@link #send(Source, MetadataRecord)}
   *
   * @param source the upload source
   */
  private UploadAnalyticsEvent(Source source, MetadataRecord metadata) {
    // Source must be non-null: source.toString() below throws otherwise.
    super(EVENT_NAME);

    Preconditions.checkNotNull(metadata);

    String filename = metadata.getDesiredFilename();
    long fileSize = metadata.getFileSize();

    String fileExtension = getFileExtension(filename);

    // file size should be in MB, metadata is in bytes
    fileSize /= 1024;
    // Integer division by 1024 twice gives whole MiB, rounded down. 5,242,880 bytes gives 5,
    // 1,572,864 gives 1, and anything under 1,048,576 gives 0.
    fileSize /= 1024;

    setProperty(SOURCE_KEY, source.toString());
    setProperty(FILE_TYPE_KEY, getFileType(metadata));
    setProperty(FILE_EXTENSION_KEY, fileExtension);
    setProperty(FILE_SIZE_KEY, fileSize);
    // Always reported as true; nothing here checks whether the app is in the background.
    setProperty(BACKGROUND_KEY, true);
  }

  /**
   * Sends an upload event with the given source
   */
  public static void send(Source source, MetadataRecord metadata) {
    new UploadAnalyticsEvent(source, metadata).track();
  }

  @Override
  protected boolean shouldTrack() {
    return true;
  }
}
