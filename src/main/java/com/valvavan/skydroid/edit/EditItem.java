/*
 * Represents one tracked edit of a document's local payload file. It watches the file's directory
 * for modify or move-in events on that file name, and marks itself dirty when one occurs. Only the
 * original URI, document and view id are persisted to settings as JSON, using Gson with custom
 * adapters. The transient fields exist only in memory, and a restored item has no file observer,
 * which the null checks in startObserving and stopObserving allow for. hasChanged and
 * needsProcessing combine the dirty flag, a MIME-type comparison and the pending-update flag.
 * discard stops observing, clears the persisted copy if it is this edit, and deletes the payload
 * file and its directory.
 */
package com.valvavan.skydroid.edit;

import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;
import android.text.TextUtils;

import com.google.common.base.Optional;
import com.google.gson.GsonBuilder;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.util.UpLog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import valvavan.views.ViewId;

/**
 * Encapsulates the document to edit.
 */
final class EditItem {
    private Uri originalUri;
    private final DocumentItem documentItem;
    private final ViewId viewId;
    /**
     * Transient fields are skipped by Gson, so they reset whenever an item is restored from
     * settings.
     */
    private transient long editStartedMillis;
    private transient EditStatus status = EditStatus.AWAITING_EDIT;
    private transient boolean dirty = false;
    private transient Uri processingUri;
    private transient AbstractAnalyticsEvent.Source source;
    private transient String mimeType;
    private transient boolean differentMimeType;
    private transient boolean pendingUpdate;
    private final transient FileObserver fileObserver;

    public EditItem(Uri originalUri, final DocumentItem documentItem, ViewId viewId,
        EditStatus status, long editStartedMillis,
        AbstractAnalyticsEvent.Source source) {
        this.originalUri = originalUri;
        this.documentItem = documentItem;
        this.viewId = viewId;
        this.status = status;
        this.editStartedMillis = editStartedMillis;
        this.source = source;

        // The parent directory is watched rather than the file, and events are filtered by name,
        // so a file replaced by a move is still noticed.
        String observerLoc = originalUri.getPath();
        File file = new File(observerLoc);
        final String fileName = file.getName();
        String fileDir = file.getParentFile().getPath();
        // watch for modifications to this file
        fileObserver = new FileObserver(fileDir) {
            @Override
            public void onEvent(int event, String pathFromEvent) {
                if (fileName.equals(pathFromEvent)) {
                    switch (event) {
                        // Both in-place writes and a file moved in under the same name count as
                        // changes.
                        case FileObserver.MODIFY:
                        case FileObserver.MOVED_TO:
                            UpLog.logDebug(
                                "observing file changed : " + pathFromEvent + " event: " + Integer.toHexString(event));
                            dirty = true;
                    }
                }
            }
        };
        // connect the file observer
        startObserving();
        // Persisting happens on every construction, replacing any previously saved edit.
        saveToSettings();
    }

    public static Optional<EditItem> restoreFromSettings() {
        Optional<String> jsonEdit = SkydroidSettings.getInstance().getCurrentlyEditedDocument();
        return jsonEdit.isPresent() ? Optional.of(EditItem.fromJson(jsonEdit.get())) : Optional.<EditItem>absent();
    }

    public void setProcessingUri(Uri processingUri) {
        this.processingUri = processingUri;
    }

    public void updateMimeType(Context context, String mimeType, Uri uri) {
        final String oldMimeType = getDocumentItem().getMimeType();
        String newMimeType = mimeType;
        // An empty MIME type with a known URI is resolved from the content at that URI.
        if (TextUtils.isEmpty(mimeType) && uri != null) {
            newMimeType = DocumentMetadataRecord.getMimeType(context, uri);
        }
        this.mimeType = newMimeType;
        // Compared ignoring case, so "image/JPEG" against "image/jpeg" is not a change; a null new
        // type never is.
        this.differentMimeType = (newMimeType!= null && !oldMimeType.equalsIgnoreCase(newMimeType));
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public boolean needsProcessing() {
        // MIME-type change or pending update
        return this.differentMimeType || this.pendingUpdate;
    }

    public Uri getCurrentUri() {
        // Falls back to the original payload once no processing URI has been set.
        return processingUri != null ? processingUri : originalUri;
    }

    public boolean matchesUri(Uri uri) {
        return uri != null && (uri.equals(originalUri) || uri.equals(processingUri));
    }

    public DocumentItem getDocumentItem() {
        return documentItem;
    }

    public ViewId getViewId() {
        return viewId;
    }

    public long getEditStartedSeconds() {
        // Truncates, so 1500 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(editStartedMillis);
    }


    public boolean isEditStarted() {
        // Any status other than AWAITING_EDIT counts as started, including cancellation.
        return EditStatus.AWAITING_EDIT != status;
    }

    public boolean isAwaitingEdit() {
        return EditStatus.AWAITING_EDIT == status;
    }

    public void setStatus(EditStatus status) {
        this.status = status;
        // Leaving AWAITING_EDIT for any status stops the file observer.
        if (EditStatus.AWAITING_EDIT != status) {
            // we don't care about the file changing once the edit is finished
            stopObserving();
        }
    }

    public boolean isNotUploading() {
        return EditStatus.UPLOAD_IN_PROGRESS != status;
    }

    /**
     * This method discards all changes associated with this edit: observing stops, the persisted edit is cleared and
     * the directory of the payload file is deleted.
     */
    public void discard() {
        // we don't care about the file changing
        this.stopObserving();
        // clear the persisted edit if it is this one
        clearIfCurrent();
        // delete the directory holding the payload file

        File currentLocalFile = new File(originalUri.getPath());
        // The payload file is deleted before its parent directory, since File.delete removes a
        // directory only when it is empty.
        File edit = new File(currentLocalFile.getPath());
        // Deletion is skipped when the payload file no longer exists, which also leaves its
        // directory in place.
        if (edit.exists() && edit.getParentFile() != null) {
            edit.delete();
            edit.getParentFile().delete();
        }

    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean hasChanged(Uri uri) {
        // change in MIME-type of document
        if (differentMimeType) {
            return true;
        }

        if (uri != null && !originalUri.equals(uri)) {
            return true;
        }
        return dirty;
    }

    public AbstractAnalyticsEvent.Source getSource() {
        return source;
    }

    private String toJson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(DocumentItem.class, new DocumentItem.DocumentItemGsonAdapter());
        builder.registerTypeAdapter(Uri.class, new UriAdapter());
        builder.registerTypeAdapter(ViewId.class, new ViewIdGsonAdapter());
        // Uses the same adapters as fromJson, so a saved item can be read back.
        return builder.create().toJson(this);
    }

    private static EditItem fromJson(String json) {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(DocumentItem.class, new DocumentItem.DocumentItemGsonAdapter());
        builder.registerTypeAdapter(Uri.class, new UriAdapter());
        builder.registerTypeAdapter(ViewId.class, new ViewIdGsonAdapter());
        return builder.create().fromJson(json, EditItem.class);
    }

    private void startObserving() {
        if (fileObserver != null) {
            fileObserver.startWatching();
        }
    }

    private void stopObserving() {
        if (fileObserver != null) {
            fileObserver.stopWatching();
        }
    }

    private void saveToSettings() {
        // Persist state to the settings
        SkydroidSettings.getInstance().setCurrentlyEditedDocument(toJson());
    }

    private void clearIfCurrent() {
        Optional<String> jsonEdit = SkydroidSettings.getInstance().getCurrentlyEditedDocument();
        if (jsonEdit.isPresent()) {
            EditItem edit = EditItem.fromJson(jsonEdit.get());
            // Identity of a persisted edit is its original URI, so another edit's saved state is
            // left alone.
            if (originalUri.equals(edit.originalUri)) {
                SkydroidSettings.getInstance().clearCurrentlyEditedDocument();
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(super.toString())
            .append(" [")
            .append(" originalPayloadUri: ")
            .append(originalUri)
            .append(" documentItem: ")
            .append(documentItem)
            .append(" viewId: ")
            .append(viewId)
            .append(" editStatus: ")
            .append(status)
            .append(" editStartedTimeInMillis: ")
            .append(editStartedMillis)
            .append(" isDirty: ")
            .append(dirty)
            .append(" processingUri: ")
            .append(processingUri)
            .append(" source: ")
            .append(source)
            .append(" mimeType: ")
            .append(mimeType)
            .append(" isDifferentMimeType: ")
            .append(differentMimeType)
            .append(']');
        return sb.toString();
    }
}
