/*
 * Builds a native task that uploads one local file into a view, optionally tied to an existing
 * document. The Builder holds the required view, file, replace flag and upload activity context,
 * plus an optional document, lazily created metadata values and extra flags. build() reads the
 * file's absolute path and current length, converts ids to byte arrays and hands everything with
 * native pointers to the native create call. The resulting task wraps that handle and keeps the
 * builder to answer getFile() and getViewId().
 */
package valvavan.tasks;

import com.valvavan.fw.collections.MetadataValuesMap;
import com.valvavan.util.Preconditions;

import java.io.File;
import java.util.Date;
import java.util.Map;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public final class UploadFileTask extends AbstractUploadTask {

  public final static class Builder {

    private final ViewId viewId;
    private final File file;
    private final boolean replaceExisting;
    private final ActivityContext activityContext;

    /**
     * Optional; when null, build() passes null for all three document id arrays.
     */
    private UpDocument document;
    private MetadataValuesMap metadataValues;
    /**
     * Stays 0 unless setExtraFlags is called.
     */
    private long extraFlags = 0;

    /**
     * Requires an upload activity context, though the field stores it as the general
     * ActivityContext; only its native handle is read later.
     */
    private Builder(ViewId viewId, File file, boolean replaceExisting, ActivityContext.Upload activityContext) {
      Preconditions.checkNotNull(viewId, "viewId");
      Preconditions.checkNotNull(file, "file");
      Preconditions.checkNotNull(activityContext, "activityContext");
      this.viewId = viewId;
      this.file = file;
      this.replaceExisting = replaceExisting;
      this.activityContext = activityContext;
    }

    private MetadataValuesMap getOrCreateValues() {
      if (metadataValues == null) {
        metadataValues = new MetadataValuesMap();
      }
      return metadataValues;
    }

    /**
     * Sets the document whose ids are passed along with the upload.
     */
    public Builder setDocument(UpDocument document) {
      this.document = document;
      return this;
    }

    public Builder setString(MetadataKey key, String value) {
      getOrCreateValues().putString(key, value);
      return this;
    }

    public Builder setLong(MetadataKey key, long value) {
      getOrCreateValues().putLong(key, value);
      return this;
    }

    public Builder setDouble(MetadataKey key, double value) {
      getOrCreateValues().putDouble(key, value);
      return this;
    }

    public Builder setDate(MetadataKey key, Date value) {
      getOrCreateValues().putDate(key, value);
      return this;
    }

    public Builder setExtraFlags(long extraFlags) {
      this.extraFlags = extraFlags;
      return this;
    }

    /**
     * Same type dispatch as the other setters: Integer is stored through putLong and Float through
     * putDouble; a null or unsupported value throws IllegalArgumentException after earlier entries
     * are stored.
     */
    public Builder setMetadata(Map<MetadataKey, Object> metadataMap) {
      Preconditions.checkNotNull(metadataMap, "metadataMap");
      for (Map.Entry<MetadataKey, Object> entry : metadataMap.entrySet()) {
        final MetadataKey key = entry.getKey();
        final Object value = entry.getValue();
        if (value instanceof String) {
          getOrCreateValues().putString(key, (String) value);
        } else if (value instanceof Long) {
          getOrCreateValues().putLong(key, (Long) value);
        } else if (value instanceof Integer) {
          getOrCreateValues().putLong(key, (Integer) value);
        } else if (value instanceof Double) {
          getOrCreateValues().putDouble(key, (Double) value);
        } else if (value instanceof Float) {
          getOrCreateValues().putDouble(key, (Float) value);
        } else if (value instanceof Date) {
          getOrCreateValues().putDate(key, (Date) value);
        } else {
          throw new IllegalArgumentException("cannot store value: " + value + " in key " + key);
        }
      }
      return this;
    }

    /**
     * Unlike the metadata-update builder, this build() accepts a builder with no metadata at all
     * and sends 0 as the values pointer.
     */
    public UploadFileTask build() {
      byte[] docIdBytes = null;
      byte[] revIdBytes = null;
      byte[] branchIdBytes = null;
      if (document != null) {
        docIdBytes = document.getDocumentId().getBytes(true);
        revIdBytes = document.getRevisionId().getBytes(true);
        branchIdBytes = document.getBranchId().getBytes(true);
      }
      byte[] viewIdBytes = viewId.getBytes(true);
      String localPath = file.getAbsolutePath();
      // The length is read once here, so later changes to the file are not reflected; per
      // File.length() a missing file gives 0.
      long fileLength = file.length();
      long pMetaDataValues = metadataValues != null ? metadataValues.getNativeReference() : 0;
      long pActivityContext = activityContext.getNativeHandle();


      long handle = UploadFileTask
          .nCreateUploadTask(0, docIdBytes, revIdBytes, branchIdBytes, viewIdBytes, localPath,
              fileLength, pMetaDataValues, replaceExisting, pActivityContext, extraFlags);

      return new UploadFileTask(handle, this);
    }

  }

  private final Builder builder;
  private final UpDocument targetDocument;

  private UploadFileTask(long pObject, Builder builder) {
    super(pObject);
    this.builder = builder;
    // Captured at construction, so calling setDocument on the builder afterwards does not change
    // this task's target document.
    this.targetDocument = builder.document;
  }

  public File getFile() {
    return builder.file;
  }

  public ViewId getViewId() {
    return builder.viewId;
  }

  /**
   * Returns the document given to the builder (the one whose content is replaced), which may be
   * null. The document the upload creates is getDocument().
   */
  public UpDocument getTargetDocument() {
    return targetDocument;
  }

  /**
   * The Builder constructor rejects a null view id, file or activity context.
   */
  public static Builder builder(
      ViewId viewId, File file, boolean replaceExisting, ActivityContext.Upload activityContext) {
    return new Builder(viewId, file, replaceExisting, activityContext);
  }

  private static native long nCreateUploadTask(
    long pObject,
    byte[] docId,
    byte[] revId,
    byte[] branchId,
    byte[] viewId,
    String localFilePath,
    long localFileLen,
    long pMetadataMap,
    boolean replaceExisting,
    long pActivityContext,
    long extraFlags
  );

}
