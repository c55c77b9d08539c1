/*
 * Builds a native task that changes metadata on an existing document revision by setting typed
 * values and removing keys. The Builder gathers values into a lazily created MetadataValuesMap and
 * removals into a set, and build() requires at least one of them to be non-empty. build() turns
 * the parent revision and view ids into byte arrays, collects native pointers for the values and
 * activity context, and creates the native task the object wraps. getDocument() later reads the
 * created document's ids from that task, decodes them once and caches the result.
 */
package valvavan.tasks;

import com.valvavan.fw.collections.MetadataValuesMap;
import com.valvavan.util.Preconditions;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public final class UpdateDocumentMetadataTask extends AbstractDocumentTask {

  public final static class Builder {

    private final ViewId viewId;
    private final ActivityContext activityContext;
    /**
     * A set, so a key removed twice is sent once; build() fills its int array in set iteration
     * order, not in call order.
     */
    private final Set<MetadataKey> keysToRemove = new HashSet<>();

    private UpDocument parentRevision;
    /**
     * Stays null until a setter stores a value; build() then passes 0 as the values pointer.
     */
    private MetadataValuesMap metadataValues;

    private Builder(ViewId viewId, UpDocument parentRevision, ActivityContext activityContext) {
      Preconditions.checkNotNull(viewId, "viewId");
      Preconditions.checkNotNull(parentRevision, "parentRevision");
      Preconditions.checkNotNull(activityContext, "activityContext");
      this.viewId = viewId;
      this.parentRevision = parentRevision;
      this.activityContext = activityContext;
    }

    private MetadataValuesMap getOrCreateValues() {
      if (metadataValues == null) {
        metadataValues = new MetadataValuesMap();
      }
      return metadataValues;
    }

    /**
     * A key removed here may also be set through a setter; both the value and the removal are then
     * sent to the native task.
     */
    public Builder removeKey(MetadataKey key) {
      keysToRemove.add(key);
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

    /**
     * Dispatches on runtime type: Integer is widened through putLong and Float through putDouble,
     * so Integer 7 is stored as long 7. A null or other value, such as a Boolean, throws
     * IllegalArgumentException, leaving earlier entries already stored.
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

    public UpdateDocumentMetadataTask build() {
      // For example, a builder given only setMetadata(emptyMap) never creates the values map and
      // has no removals, so it throws here.
      if ((metadataValues == null || metadataValues.isEmpty()) && keysToRemove.isEmpty()) {
        throw new IllegalArgumentException(
            "Must specify at least one attribute to update or remove");
      }

      byte[] docIdBytes = parentRevision.getDocumentId().getBytes(true);
      byte[] revIdBytes = parentRevision.getRevisionId().getBytes(true);
      byte[] branchIdBytes = parentRevision.getBranchId().getBytes(true);
      byte[] viewIdBytes = viewId.getBytes(true);
      long pMetaDataValues = metadataValues != null ? metadataValues.getNativeReference() : 0;
      long pActivityContext = activityContext.getNativeHandle();

      int[] keysToRemoveArray = new int[keysToRemove.size()];
      int i = 0;
      for (MetadataKey key : keysToRemove) {
        keysToRemoveArray[i] = key.getValue();
        i++;
      }

      long handle = UpdateDocumentMetadataTask
          .nCreateUpdateDocumentMetadataTask(
              0, docIdBytes, revIdBytes, branchIdBytes, viewIdBytes, pMetaDataValues,
              keysToRemoveArray, pActivityContext);

      // The builder is kept so getViewId() can read the view id later.
      return new UpdateDocumentMetadataTask(handle, this);
    }

  }

  private final Builder builder;
  private UpDocument createdDocument;

  private UpdateDocumentMetadataTask(long pObject, Builder builder) {
    super(pObject);
    this.builder = builder;
  }

  public ViewId getViewId() {
    return builder.viewId;
  }

  /**
   * Throws IllegalStateException while any of the three native id arrays is null, which the
   * message links to the task not yet being queued. A successful call decodes the ids and caches
   * the document, so later calls skip the native reads.
   */
  public final UpDocument getDocument() {
    if (createdDocument == null) {
      byte[] docIdBytes = nGetCreatedDocId(getNativeHandle());
      byte[] revIdBytes = nGetCreatedRevId(getNativeHandle());
      byte[] branchIdBytes = nGetCreatedBranchId(getNativeHandle());
      if (docIdBytes == null || revIdBytes == null || branchIdBytes == null) {
        throw new IllegalStateException("cannot get document before task gets added to a queue");
      }

      createdDocument = new UpDocument(
          DocumentId.fromBytes(docIdBytes, false),
          RevisionId.fromBytes(revIdBytes, false),
          BranchId.fromBytes(branchIdBytes, false));
    }
    return createdDocument;
  }

  /**
   * The Builder constructor rejects a null view id, parent revision or activity context.
   */
  public static Builder builder(
      ViewId viewId, UpDocument parentRevision, ActivityContext activityContext) {
    return new Builder(viewId, parentRevision, activityContext);
  }

  private static native byte[] nGetCreatedDocId(long pObject);

  private static native byte[] nGetCreatedRevId(long pObject);

  private static native byte[] nGetCreatedBranchId(long pObject);

  private static native long nCreateUpdateDocumentMetadataTask(
    long pObject,
    byte[] docId,
    byte[] revId,
    byte[] branchId,
    byte[] viewId,
    long pMetadataMap,
    int[] keysToRemove,
    long pActivityContext
  );

}
