package com.valvavan.skydroid.activityfeed.model;

import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.util.Preconditions;

import valvavan.FileCategory;
import valvavan.InstanceId;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.activityfeed.ActivityType;

/**
 * The 'context' of an ActivityCluster refers to other objects that may be associated with the
 * activity's action. For example, if an activity shared a collection, or downloaded documents,
 * the context might be details about that collection, or about the overall category of those
 * documents.
 */
public class ActivityClusterContext {

    private final long numDocs;
    private final long numUsers;
    private final boolean isManualUpload;
    private final FileCategory category;
    private final InstanceId initiatorInstanceId;
    private final String displayTitle;
    private final String collectionName;
    private final boolean isCollectionPublic;
    private final boolean isCollectionShared;
    private final String previousName;
    private final boolean isDeleted;

    /**
     * A snapshot of the query result, taken once at construction; later changes to the result are
     * not reflected.
     */
    public ActivityClusterContext(final ActivityQueryResult queryResults) {

        Preconditions.checkNotNull(queryResults, "result");
        numDocs = queryResults.getNumberOfDocuments(
                        null);
        // Counts the recipients only; initiators are not included.
        numUsers = queryResults.getRecipients().size();
        // Always false here.
        isManualUpload = false;
        category = queryResults.getFileCategory();
        initiatorInstanceId = queryResults.getApplicationInstanceId();

        String foundDisplayName = queryResults.getNewViewName();

        // A RENAME_VIEW with no display name shows the placeholder. Any other activity type shows
        // the untitled name.
        if (TextUtils.isEmpty(foundDisplayName)) {
            // An empty display name falls back to a placeholder for RENAME_VIEW activities,
            // otherwise to the untitled name
            if (queryResults.getActivityType() == ActivityType.RENAME_VIEW) {
                displayTitle = SkydroidApplication.getInstance()
                        .getString(
                                R.string.activity_context_collection_name_placeholder);
            } else {
                displayTitle = SkydroidApplication.getInstance()
                        .getString(R.string.activity_context_collection_name_untitled);
            }
        } else {
            displayTitle = foundDisplayName;
        }

        String foundName = queryResults.getNewViewName();

        // Unlike displayTitle, an empty name always falls back to the untitled name, whatever the
        // activity type.
        collectionName =
                TextUtils.isEmpty(foundName) ? SkydroidApplication.getInstance()
                        .getString(R.string.activity_context_collection_name_untitled) : foundName;
        isCollectionPublic = queryResults.isViewPublic();
        // A view with recipients besides the initiator counts as shared.
        isCollectionShared = numUsers > 0;
        previousName = queryResults.getPreviousViewName();
        isDeleted = queryResults.isViewDeleted();
    }

    public long getNumDocs() {
        return numDocs;
    }

    public long getNumUsers() {
        return numUsers;
    }

    public boolean isManualUpload() {
        return isManualUpload;
    }

    public FileCategory getCategory() {
        return category;
    }

    public InstanceId getInitiatorInstanceId() {
        return initiatorInstanceId;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public String getDisplayTitle() {
        return displayTitle;
    }

    public boolean isCollectionPublic() {
        return isCollectionPublic;
    }

    public boolean isCollectionShared() {
        return isCollectionShared;
    }

    /** The view name before a RENAME_VIEW activity, null for other activities. */
    public String getPreviousName() {
        return previousName;
    }

    /** Whether a REMOVE_USER_FROM_VIEW activity deleted the view. */
    public boolean isDeleted() {
        return isDeleted;
    }

    /**
     * Leaves out the title, name and view flags.
     */
    @Override public String toString() {
        return "ActivityClusterContext{" +
                "numDocs=" + numDocs +
                ", numUsers=" + numUsers +
                ", isManualUpload=" + isManualUpload +
                ", category=" + category +
                ", initiatorInstanceId=" + initiatorInstanceId +
                '}';
    }
}
