/*
 * Reads one activity-feed entry from its native handle, turning native ints, longs and arrays into
 * Java ids, enums and lists. Many getters first call getActivityType and ask native code only for
 * fields that belong to that type, returning null, false or -1 otherwise, which costs an extra
 * native call each time. Query getters return suppliers or builders around native query handles
 * rather than results, so the caller creates the query for a session. hashCode derives from the
 * activity id.
 */
package valvavan.activityfeed;

import com.valvavan.data.QuerySupplier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvavan.FileCategory;
import valvavan.InstanceId;
import valvavan.ValvavanSession;
import valvavan.UserId;
import valvavan.comment.CommentQuery;
import valvavan.hapi.queries.UiCategory;
import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.upload.UploadProgressQuery;
import valvavan.upload.UploadProgressQueryResult;

public final class ActivityQueryResult extends AbstractQueryResult {
    public ActivityQueryResult(long peer) {
        super(peer);
    }

    public ActivityId getActivityId() {
        long activityId = nGetActivityId(getNativeHandle());
        return ActivityId.fromLong(activityId);
    }

    public ActivityType getActivityType() {
        int typeIdx = nGetActivityType(getNativeHandle());

        // Out-of-range indices map to ActivityType.UNKNOWN rather than throwing.
        return ActivityType.fromIndex(typeIdx);
    }

    public FileCategory getFileCategory() {
        int category = nGetFileCategory(getNativeHandle());

        return FileCategory.fromOrdinal(category);
    }

    public long getTimestamp() {
        return nGetTimestamp(getNativeHandle());
    }

    /**
     * A null native array yields an immutable empty list; otherwise each long becomes a UserId, in
     * native order, inside a new mutable list.
     */
    public List<UserId> getInitiators() {
        long[] initiators = nGetInitiators(getNativeHandle());

        if(initiators != null) {
            List<UserId> list = new ArrayList<UserId>(initiators.length);
            for(long initiator : initiators) {
                list.add(UserId.fromLong(initiator));
            }


            return list;
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads one initiator id straight from native code, with no null or type check.
     */
    @Deprecated
    public UserId getInitiator() {
        long initiator = nGetInitiator(getNativeHandle());

        return UserId.fromLong(initiator);
    }

    /**
     * Same conversion as getInitiators: a null array from native code becomes an empty list.
     */
    public List<UserId> getRecipients() {
        long[] recipients = nGetRecipients(getNativeHandle());

        if(recipients != null) {
            List<UserId> list = new ArrayList<UserId>(recipients.length);
            for(long recipient : recipients) {
                list.add(UserId.fromLong(recipient));
            }

            return list;
        }
        else {
            return Collections.emptyList();
        }
    }

    /**
     * Get a supplier of the document query for the content of this activity.
     * 
     * @return A supplier creating the content query for a session
     */
    public QuerySupplier<AbstractQuery<DocumentQueryResult>> getContentQuerySupplier(long expiration) {
        // -1 is the value the other methods send when no UiCategory is given.
        return getContentQuerySupplier(-1, expiration);
    }
    
    public QuerySupplier<AbstractQuery<DocumentQueryResult>> getContentQuerySupplier (
        final int queryCategoryId, final long expiration) {
        // Nothing native runs until get is called; each get calls nGetContentQuery again with this
        // result's handle and wraps the new handle in a DocumentQuery for that session.
        return new QuerySupplier<AbstractQuery<DocumentQueryResult>>() {
            public AbstractQuery<DocumentQueryResult> createQuery(ValvavanSession session) {
                long queryHandle = nGetContentQuery(getNativeHandle(), queryCategoryId, expiration);
                return DocumentQuery.create(queryHandle, session);
            }

            @Override
            public AbstractQuery<DocumentQueryResult> get(ValvavanSession session) {
                return createQuery(session);
            }
        };
    }

    /**
     * Unlike the supplier, this fetches the native query handle right away and wraps it in a
     * builder.
     */
    public DocumentQuery.Builder getContentQuery(UiCategory category, long expiration) {
        int cat = -1;

        if (category != null) {
            cat = category.getIntValue();
        }

        return DocumentQuery.Builder.fromNativeQuery(nGetContentQuery(getNativeHandle(), cat, expiration));
    }

    /** returns number of documents delivered by activity event (where possible) */
    public long getNumberOfDocuments(UiCategory category) {
        // A null category sends -1, as getContentQuery does.
        int cat = -1;
        
        if (category != null) {
            cat = category.getIntValue();
        }
            
        return nGetNumberOfDocuments(getNativeHandle(), cat);
    }

    /** returns number of duplicated documents in this upload, or -1 if the activity is not an upload */
    public long getNumberOfDuplicatedDocuments() {
        // -1 marks a non-upload activity, so callers can tell it apart from an upload with zero
        // duplicates.
        if (ActivityType.UPLOAD == getActivityType())
        {
            return nGetNumberOfDuplicatedDocuments(getNativeHandle());
        }
        else {
            return -1;
        }
    }

    /** for uploads, supplies a query on the upload progress; null for other activities */
    public QuerySupplier<AbstractQuery<UploadProgressQueryResult>> getUploadProgressQuerySupplier() {
        // The type check happens now, but the progress query handle is fetched on each get; a
        // handle of 0 makes get return null, so callers must check both the supplier and its
        // query.
        if (ActivityType.UPLOAD == getActivityType())
        {
            return new QuerySupplier<AbstractQuery<UploadProgressQueryResult>>() {
                public AbstractQuery<UploadProgressQueryResult> createQuery(ValvavanSession session) {
                    long queryHandle = nGetUploadProgressQuery(getNativeHandle());

                    if (queryHandle != 0) {
                        return UploadProgressQuery.create(queryHandle, session);
                    }
                    else {
                        return null;
                    }
                }

                @Override
                public AbstractQuery<UploadProgressQueryResult> get(ValvavanSession session) {
                    return createQuery(session);
                }
            };
        }
        else {
            return null;
        }
    }

    /**
     * Get the identifier of the application instance that performed or initiated the activity
     * represented by this query result.
     *
     * @return the identifier of the application instance that performed or initiated the activity
     * represented by this query result.
     */
    public InstanceId getApplicationInstanceId() {
        // Only the five listed types carry an instance id; every other type, UNKNOWN included,
        // gives null.
        ActivityType type = getActivityType();

        switch(type) {
            case UPLOAD:
            case READ:
            case SHARE:
            case ADD_USER:
            case ADD_DOCUMENT:
                return InstanceId.fromInt(nGetApplicationInstanceId(getNativeHandle()));
            default:
                return null;
        }
    }

    @Override
    public int hashCode() {
        // Depends on the activity id alone, so two result objects for the same activity hash alike
        // even with different handles.
        return getActivityId().hashCode();
    }

    public String getPreviousViewName() {
        ActivityType type = getActivityType();

        // Only RENAME_VIEW has a previous name, while getNewViewName also serves
        // REMOVE_USER_FROM_VIEW.
        if(type == ActivityType.RENAME_VIEW) {
            return nGetPreviousViewName(getNativeHandle());
        }
        else {
            return null;
        }
    }

    /** For ActivityType.RENAME_VIEW and ActivityType.REMOVE_USER_FROM_VIEW: the new view name. */
    public String getNewViewName() {
        ActivityType type = getActivityType();
        switch(type) {
            case RENAME_VIEW:
            case REMOVE_USER_FROM_VIEW:
                return nGetNewViewName(getNativeHandle());
            default:
                return null;
        }
    }

    public boolean isViewPublic() {
        ActivityType type = getActivityType();

        // Non-publish activities report false, which reads the same as publishing a non-public
        // view.
        if(type == ActivityType.PUBLISH_VIEW) {
            return nIsViewPublic(getNativeHandle());
        }
        else {
            return false;
        }
    }

    public boolean isViewDeleted() {
        ActivityType type = getActivityType();
        // Only REMOVE_USER_FROM_VIEW can report a deleted view; every other type returns false.
        if(type == ActivityType.REMOVE_USER_FROM_VIEW) {
            return nIsViewDeleted(getNativeHandle());
        }
        return false;
    }

    /** For comment activities, the ability to query for the comment information */
    public CommentQuery.Builder getCommentQuery() {
        ActivityType type = getActivityType();
        // Returns null for any type but ADD_COMMENT, so callers must check before building.
        if(type == ActivityType.ADD_COMMENT) {
            return CommentQuery.forNativeReference(nGetCommentQuery(getNativeHandle()));
        }

        return null;
    }

    private static native long nGetActivityId(long activityQueryResultHandle);

    private static native int nGetActivityType(long activityQueryResultHandle);

    private static native int nGetFileCategory(long activityQueryResultHandle);

    private static native long nGetTimestamp(long actitiyQueryResultHandle);

    private static native long[] nGetInitiators(long actitiyQueryResultHandle);

    @Deprecated
    private static native long nGetInitiator(long actitiyQueryResultHandle);

    private static native long[] nGetRecipients(long activityQueryResultHandle);

    private static native long nGetNumberOfDocuments(long activityQueryResultHandle, int queryCategoryId);

    private static native long nGetContentQuery(long activityQueryResultHandle, int queryCategoryId, long expiration);

    private static native long nGetUploadProgressQuery(long activityQueryResultHandle);

    private static native long nGetNumberOfDuplicatedDocuments(long activityQueryResultHandle);

    @Override
    protected native byte[] getViewIdCore(long activityQueryResultHandle);

    private static native boolean nIsViewDeleted(long activityQueryResultHandle);

    private static native String nGetPreviousViewName(long activityQueryResultHandle);

    private static native long nGetCommentQuery(long activityQueryResultHandle);

    private static native boolean nIsViewPublic(long activityQueryResultHandle);

    private static native int nGetApplicationInstanceId(long activityQueryResultHandle);

    private static native String nGetNewViewName(long activityQueryResultHandle);
}
