/*
 * Builds a native task that creates a new document from cut segments of a parent video revision in
 * a view, with optional metadata. A Builder validates and holds the view, parent revision,
 * segments and activity context, and creates its metadata map only on the first put. build
 * flattens the segments into seek/duration pairs and calls nCreateCutVideoDocumentTask. The task
 * keeps its builder to answer getViewId, and getCreatedDocument reads and caches the ids of the
 * document the native side created.
 */
package valvavan.tasks;

import com.valvavan.fw.collections.MetadataValuesMap;
import com.valvavan.util.Preconditions;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import valvavan.activityfeed.ActivityContext;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public final class CutVideoDocumentTask extends AbstractDocumentTask {

    public static final class Builder {

        /**
         * A private copy of the caller's list, so later changes to that list do not affect build.
         */
        private final ArrayList<Segment> segments;
        private UpDocument parentRevision;
        private final ViewId viewId;
        private final ActivityContext activityContext;
        /**
         * Null until the first put call; build then passes a handle of 0 instead of a native
         * reference.
         */
        private MetadataValuesMap metadata;

        private Builder(ViewId viewId,
                        UpDocument parentRevision,
                        ArrayList<Segment> segments,
                        ActivityContext activityContext) {
            Preconditions.checkNotNull(viewId, "viewId");
            Preconditions.checkNotNull(parentRevision, "parentRevision");
            Preconditions.checkNotNull(activityContext, "activityContext");
            Preconditions.checkNotNull(segments, "segments");
            // Only an empty list is rejected here. A null element is caught only in build, as a
            // NullPointerException on segment.seek.
            Preconditions.checkTrue(!segments.isEmpty(), "must have at least one segment");

            this.viewId = viewId;
            this.segments = new ArrayList<>(segments);
            this.parentRevision = parentRevision;
            this.activityContext = activityContext;
        }

        private MetadataValuesMap getMetadata() {
            if (metadata == null) {
                metadata = new MetadataValuesMap();
            }
            return metadata;
        }

        /**
         * Each put forwards to the lazily created map and returns this so calls can be chained.
         */
        public Builder putString(MetadataKey key, String value) {
            getMetadata().putString(key, value);
            return this;
        }

        public Builder putLong(MetadataKey key, long value) {
            getMetadata().putLong(key, value);
            return this;
        }

        public Builder putDouble(MetadataKey key, double value) {
            getMetadata().putDouble(key, value);
            return this;
        }

        public Builder putDate(MetadataKey key, Date value) {
            getMetadata().putDate(key, value);
            return this;
        }

        /**
         * Puts all items in map.
         */
        public Builder putAll(Map<MetadataKey, Object> metadataMap) {
            Preconditions.checkNotNull(metadataMap, "metadataMap");
            // Values are routed by runtime type, and narrower types are widened. For example,
            // Integer 5 is stored as long 5, Float 1.5f as double 1.5, and a Date goes to putDate.
            for (Map.Entry<MetadataKey, Object> entry : metadataMap.entrySet()) {
                MetadataKey key = entry.getKey();
                Object value = entry.getValue();
                if (value instanceof String) {  // String
                    getMetadata().putString(key, (String) value);
                } else if (value instanceof Long) { // long 64 bit
                    getMetadata().putLong(key, (Long) value);
                } else if (value instanceof Integer) {  // integer 32bit
                    getMetadata().putLong(key, ((Integer) value).longValue());
                } else if (value instanceof Double) {
                    getMetadata().putDouble(key, (Double) value);
                } else if (value instanceof Float) {
                    getMetadata().putDouble(key, ((Float) value).doubleValue());
                } else if (value instanceof Date) {
                    getMetadata().putDate(key, (Date) value);
                } else {
                    // Any other type, including a null value, throws. Entries stored before it in
                    // iteration order stay in the map, since nothing is rolled back.
                    throw new IllegalArgumentException("cannot store value: " + value + " in key " + key);
                }
            }
            return this;
        }

        public CutVideoDocumentTask build() {
            byte[] parentDocId = parentRevision.getDocumentId().getBytes(true);
            byte[] parentRevId = parentRevision.getRevisionId().getBytes(true);
            byte[] parentBranchId = parentRevision.getBranchId().getBytes(true);
            byte[] viewBytes = viewId.getBytes(true);

            // Stays 0 when no put method was ever called.
            long metadataHandle = 0;
            if (metadata != null) {
                metadataHandle = metadata.getNativeReference();
            }
            long activityContextHandle = activityContext.getNativeHandle();

            // Two slots per segment, seek then duration: segments (10, 5) and (30, 2) become [10,
            // 5, 30, 2].
            long[] segmentValues = new long[segments.size() * 2];
            int arrayIndex = 0;
            for (Segment segment : segments) {
                segmentValues[arrayIndex++] = segment.seek;
                segmentValues[arrayIndex++] =  segment.duration;
            }

            long p = nCreateCutVideoDocumentTask(0, parentDocId, parentRevId, parentBranchId, viewBytes,
                    segmentValues, metadataHandle, activityContextHandle);
            // Passing this lets the task answer getViewId from the builder. Each call to build
            // creates a separate native task.
            return new CutVideoDocumentTask(p, this);
        }
    }

    private final Builder builder;
    private UpDocument document;

    private CutVideoDocumentTask(long pointer, Builder builder) {
        super(pointer);
        this.builder = builder;
    }

    /**
     * Read from the builder, not from native code.
     */
    public ViewId getViewId() {
        return builder.viewId;
    }

    /**
     * Differs from the inherited getDocument, which reads nGetDocId and the other non-created ids.
     * This method reads the created ids, throws while any is null, and caches the result.
     */
    public final UpDocument getCreatedDocument() {
        if (document == null) {
            byte[] created_id = nGetCreatedDocId(getNativeHandle());
            byte[] created_rev = nGetCreatedRevId(getNativeHandle());
            byte[] created_branch = nGetCreatedBranchId(getNativeHandle());
            if (created_id == null || created_rev == null || created_branch == null) {
                throw new IllegalStateException("cannot get document before task gets added to a queue");
            }
            document = new UpDocument(DocumentId.fromBytes(created_id, false), RevisionId.fromBytes(created_rev, false), BranchId.fromBytes(created_branch, false));
        }
        return document;
    }

    /**
     * All checks run in the Builder constructor, including the rule that the segment list must not
     * be empty.
     */
    public static Builder newBuilder(ViewId viewId, UpDocument parentRevision, ArrayList<Segment> segments, ActivityContext activityContext) {
        return new Builder(viewId, parentRevision, segments, activityContext);
    }

    private static native long nCreateCutVideoDocumentTask(long queue, byte[] documentId,
                                                           byte[] revisionId, byte[] branchId,
                                                           byte[] viewId, long[] segments,
                                                           long metadataValues, long activityContext);

    private static native byte[] nGetCreatedBranchId(long task);

    private static native byte[] nGetCreatedDocId(long task);

    private static native byte[] nGetCreatedRevId(long task);

    /**
     * Indicates seek->duration
     */
    public static class Segment {
        public final long seek;
        public final long duration;

        /**
         * Rejects a negative seek and a zero or negative duration: Segment(0, 0) fails while
         * Segment(0, 1) passes.
         */
        public Segment(long seek, long duration) {
            Preconditions.checkTrue(seek >= 0, "seek must not be negative");
            Preconditions.checkTrue(duration > 0, "duration must be positive");

            this.seek = seek;
            this.duration = duration;
        }
    }
}
