/*
 * Keeps the one in-progress document edit for the app as a process-wide singleton. startTracking
 * creates an edit item, which starts watching the payload file and persists itself. When the
 * editor reports a save, onEditSaved clears the tracker and hands a changed item to a
 * RevisionProcessor for upload. An unchanged image is handed over for copy detection, and anything
 * else is discarded. A persisted edit can also be resumed with restorePendingEdit.
 */
package com.valvavan.skydroid.edit;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import valvavan.fodos.TypeCategory;
import valvavan.views.ViewId;

public class DocumentEditTracker {
    private static final String TAG = "DocumentEditTracker";

    EditItem currentEdit;

    EditInfo editInfo;

    /**
     * The application instance is used, so the singleton holds no activity context.
     */
    private Context context = SkydroidApplication.getInstance();

    /**
     * Uploads a pending edit restored from the settings, if any.
     */
    public void restorePendingEdit() {
        // Resumes an upload for an edit persisted by an earlier EditItem, whatever its state was
        // when saved.
        Optional<EditItem> currentlyEdited = EditItem.restoreFromSettings();
        if (currentlyEdited.isPresent()) {
            EditItem curr = currentlyEdited.get();
            new RevisionProcessor(context, curr).startUpload();
        }
    }

    private static class InstanceHolder {
        /**
         * The holder class creates the instance when getInstance is first called.
         */
        private static DocumentEditTracker INSTANCE = new DocumentEditTracker();
    }

    public static DocumentEditTracker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private DocumentEditTracker() {
    }

    public void startTracking(DocumentItem editedDocument, Uri payloadUri, ViewId viewId,
        AbstractAnalyticsEvent.Source source, EditInfo editInfo) {
        Preconditions.checkNotNull(payloadUri);
        Preconditions.checkNotNull(editedDocument);
        if (isTracking()) {
            UpLog.warn(TAG, "Tracking in progress. Overwriting previous tracker");
            // Starting a new edit discards the old one, which also deletes its payload file and
            // directory.
            currentEdit.discard();
        }
        long currTime = System.currentTimeMillis();
        // Constructing the item begins watching the payload and overwrites the persisted edit with
        // this one.
        this.currentEdit = new EditItem(payloadUri, editedDocument, viewId, EditStatus.AWAITING_EDIT, currTime, source);
        this.editInfo = editInfo;
    }

    /**
     * Updates and re-uploads the payload content if needed.
     *
     * @param uri uri of the edited content
     */
    public void onEditSaved(@Nullable Uri uri, @Nullable String mimeType) {
        final EditItem currentItem = currentEdit;
        // Saves are ignored with no edit tracked, or once the item has moved past AWAITING_EDIT.
        if (currentItem == null || currentItem.isEditStarted()) {
            UpLog.info(TAG, "No items modified currently.");
            return;
        }

        if (editInfo.hasEditorFlag(EditInfo.EditorType.EDITOR_INTERNAL)) {
            // MIME-type detection runs only for the internal editor.
            currentItem.updateMimeType(context, mimeType, uri);
        }
        // The pending-update flag comes from a raw editor flag test.
        currentItem.setPendingUpdate(editInfo.hasEditorFlag(4));

        // Cleared before processing, so a new edit can be tracked while this one uploads.
        clearCurrent();

        // A changed MIME type, a different URI or a modified file all trigger an upload of the
        // returned URI.
        if (currentItem.hasChanged(uri)) {
            currentItem.setProcessingUri(uri);
            new RevisionProcessor(context, currentItem).startUpload();
        } else {
            if (TypeCategory.IMAGE.equals(currentItem.getDocumentItem().getTypeCategory())) {
                new RevisionProcessor(context, currentItem).scheduleCopyDetection();
            } else {
                currentItem.discard();
            }
        }
    }

    /**
     * Cancels the current edit tracker and the associated file observers. The metadata associated with the edit item is
     * deleted and all uncommitted changes are not saved.
     */
    public void cancelTracking() {
        // Logs before the null check, so a null current edit is logged too.
        UpLog.debug(TAG, "cancel tracker for [" + currentEdit + "]");
        if (currentEdit != null) {
            currentEdit.discard();
        }
        clearCurrent();
    }

    private void clearCurrent() {
        currentEdit = null;
    }

    private boolean isTracking() {
        return currentEdit != null;
    }
}
