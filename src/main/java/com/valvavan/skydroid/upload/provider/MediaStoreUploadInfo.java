/*
 * Wraps one row of the uploads table whose file lives in Android's MediaStore, mirroring every
 * column in fields. An instance comes from the public constructor for a new entry, from a
 * positioned uploads cursor, or from a Parcel, and toContentValues writes the fields back under
 * the same column names that loadFromCursor reads. update writes values to the uploads row
 * addressed by rowId and then reloads the fields from that row. File access goes through
 * getMediaStoreUri, which picks a MediaStore content URI from the media type code; getFile,
 * hasFileChanged and toMetadataRecord all query that URI. writeToParcel and the Parcel constructor
 * must keep the same field order.
 */
package com.valvavan.skydroid.upload.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MediaMetadataRecord;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.metadata.MediaType;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Locale;

import valvavan.hapi.ContentHash;

/**
 * Wrapper class for file uploads that come from MediaStore.
 */
public class MediaStoreUploadInfo implements UploadInfo {

    /**
     * Log tag passed to every UpLog call in this class.
     */
    private static final String TAG = "MediaStoreUploadInfo";

    /**
     * The unique row ID of this entry
     */
    private long rowId;

    /**
     * The ID of this entry in the MediaStore table.
     */
    private long mediaStoreId;

    /**
     * The title name of the file (e.g. photo.jpg)
     */
    private String title;

    /**
     * The description of the file
     */
    private String description;

    /**
     * The MediaStore type of the file.
     * See MediaStore.Files.FileColumns.MEDIA_TYPE for valid types.
     */
    private int mediaType;

    /**
     * Number of bytes uploaded so far
     */
    private long currentBytes;

    /**
     * The status of this upload.
     */
    private int status;

    /**
     * The control code for this entry
     */
    private int control;

    /**
     * Number of times this entry has been retried
     */
    private int retryCount;

    /**
     * Timestamp of when this entry was last updated
     */
    private long lastUpdated;

    /**
     * The network flags required for this upload.
     */
    private int networkFlags;

    /**
     * The application ID that this event originates from.
     */
    private String applicationId;

    /**
     * The priority of the file.
     */
    private int priority;

    /**
     * The transaction ID of this upload.
     */
    private String transactionId;

    /**
     * The collection tag, if any.
     */
    private String collectionTag;

    /**
     * The doc ID of an existing document, if any.
     */
    private String docId;

    /**
     * The revision ID of an existing revision, if any.
     */
    private String revId;

    /**
     * The branch ID of the existing document, if any.
     */
    private String branchId;

    /**
     * The content hash of the file as a hex string, or null.
     */
    private String contentHash;

    /**
     * If true, then this upload creates a new revision for the existing doc (docId)
     * rather than a new doc.
     */
    private boolean isUpdatedRevision;

    /**
     * The parent doc for this edit.
     * These fields are ignored if isUpdatedRevision == true.
     */
    private String parentDocId;

    /**
     * The parent revision ID for this edit. Set together with parentDocId.
     */
    private String parentRevId;

    /**
     * The parent branch ID for this edit. Set together with parentDocId.
     */
    private String parentBranchId;
    
    /**
     * Name of the recognized media type, stored in the "media_type" column and turned into a
     * MediaType by getMediaType; null means none was set. loadFromCursor does not read it.
     */
    private String mediaTypeName;
    
    private Object collectionName;
    
    /**
     * Burst identifier stored in the "burst_id" column; like mediaTypeName, it is filled only by
     * the cursor constructor, the Parcel constructor or setBurstId.
     */
    private String burstId;
    
    /**
     * Create a new MediaStoreUploadInfo instance. Use to create an upload entry.
     */
    public MediaStoreUploadInfo(long mediaStoreId, String title, String description, long lastUpdated,
                                ContentHash contentHash, long currentBytes, boolean manual, int mediaType,
                                String applicationId, int networkFlags, int priority,
                                String transactionId, String collectionTag) {
        // The id is appended to a MediaStore content URI in getMediaStoreUri, so zero or negative
        // ids are rejected here rather than producing a URI that matches no row.
        if (mediaStoreId <= 0) {
            throw new IllegalArgumentException("Invalid media store id. The ID must be " +
                    "that of an entry in one of the MediaStore tables");
        }
        // Only the four codes that getMediaStoreUri maps are accepted, so an entry built here
        // always has a MediaStore URI; unmapped codes can only arrive through loadFromCursor or a
        // Parcel, which do not check them.
        if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
                && mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                && mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                && mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            throw new IllegalArgumentException("Invalid type. " +
                    "See MediaStore.Files.FileColumns.MEDIA_TYPE for valid types");
        }
        // rowId is left at 0 here. It is only set from a cursor or a parcel, so getUploadUri and
        // update address row 0 until the entry has been reloaded.
        this.mediaStoreId = mediaStoreId;
        // A null title or description becomes an empty string, so a new entry writes "" rather
        // than NULL to those columns.
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        // The hash is kept as a hex string; a null hash stays null, and toMetadataRecord then
        // skips setting a hash on the record.
        this.contentHash = contentHash != null ? contentHash.getAsHexString() : null;
        this.mediaType = mediaType;
        this.networkFlags = networkFlags;
        this.applicationId = applicationId;
        this.priority = priority;
        this.transactionId = transactionId;
        this.collectionTag = collectionTag;

        // Negative byte counts are clamped, e.g. -1 becomes 0, so progress never starts below
        // zero.
        this.currentBytes = currentBytes > 0 ? currentBytes : 0;
        // A manual upload starts at STATUS_550, which isUploadReady counts as ready; any other
        // upload starts at STATUS_101, which it does not.
        status = manual ? MediaContract.Status.STATUS_550 : MediaContract.Status.STATUS_101;
        control = MediaContract.Control.CONTROL_0;
        retryCount = 0;
        this.lastUpdated = lastUpdated;
    }

    /**
     * The cursor must already sit on an uploads row and must include the media_type and burst_id
     * columns, or getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public MediaStoreUploadInfo(Cursor cursor) {
        loadFromCursor(cursor);
        // The recognized media type and burst id are read only here, so a reload keeps the values
        // recognized during an upload pass.
        mediaTypeName = cursor.getString(cursor.getColumnIndexOrThrow("media_type"));
        burstId = cursor.getString(cursor.getColumnIndexOrThrow("burst_id"));
    }

    @Override
    public File getFile(final Context context) throws FileNotFoundException {
        Cursor cursor = null;
        try {
            // This queries the MediaStore row, not the uploads row, so a file deleted from
            // MediaStore makes the lookup fail even if the upload entry still exists.
            cursor = queryEntry(context);
            // A null cursor, which queryEntry returns for an unmapped media type, is treated the
            // same as a missing row.
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("Could not find entry for media store id: " + mediaStoreId + ". Has the file been removed?");
            }
            // The DATA column holds a filesystem path. Wrapping it in a file Uri gives the same path
            // back from getPath(), e.g. "/sdcard/a.jpg".
            String data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            final Uri uri = Uri.fromFile(new File(data));
            if (uri == null || uri.getPath() == null) {
                UpLog.warn(TAG, "Bad URI file path - getFile _data col : " + data);
                throw new FileNotFoundException("Uri.getPath() returned null. Cannot get file from media store");
            }
            return new File(uri.getPath());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean fileExists(Context context) {
        boolean exists = false;
        try {
            // Any FileNotFoundException from getFile becomes false; if a row is found, the result
            // is whether that path exists on disk.
            exists = getFile(context).exists();
        } catch (final FileNotFoundException ignored) { }
        return exists;
    }

    @Override
    public boolean hasFileChanged(Context context) throws FileNotFoundException {
        Cursor cursor = null;
        try {
            // This opens one cursor on the MediaStore row, and getFile below opens and closes a
            // second query on the same URI to get the path.
            cursor = queryEntry(context);
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException("Could not find entry for media store id: " + mediaStoreId + ". Has the file been removed?");
            }

            // Check if timestamp and size are the same
            File file = getFile(context);
            long fileSize = file.length();
            long cursorSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
            // File.lastModified is in milliseconds while DATE_MODIFIED is in seconds, so integer
            // division truncates to seconds before comparing, e.g. 12345678 ms becomes 12345 s.
            long fileLastModified = file.lastModified() / 1000;
            long cursorDateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));

            // Both size and seconds must match for the file to count as unchanged; a difference in
            // either one reports a change.
            return !(fileSize == cursorSize && fileLastModified == cursorDateModified);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public int getStatus() { return status; }

    /**
     * Only STATUS_550 and STATUS_501 count as ready; every other status code returns false.
     */
    public boolean isUploadReady() {
        return MediaContract.Status.STATUS_550 == status || MediaContract.Status.STATUS_501 == status;
    }

    @Override
    public void setStatus(int status) { this.status = status; }

    @Override
    public int getControl() { return control; }

    @Override
    public void setControl(int control) { this.control = control; }

    @Override
    public int getRetryCount() { return retryCount; }

    @Override
    public void incrementRetryCount() { ++retryCount; }

    @Override
    public long getLastUpdated() { return lastUpdated; }

    @Override
    public void setLastUpdated(long lastUpdated) { this.lastUpdated = lastUpdated; }

    @Override
    public int getNetworkFlags() { return networkFlags; }

    @Override
    public void setNetworkFlags(int networkFlags) { this.networkFlags = networkFlags; }

    @Override
    public String getApplicationId() { return applicationId; }

    @Override
    public long getCurrentBytes() { return currentBytes; }

    @Override
    public void setCurrentBytes(long currentBytes) { this.currentBytes = currentBytes; }

    /**
     * The uploads-table URI for this entry, built from rowId exactly as update builds it.
     */
    @Override
    public Uri getUploadUri() { return ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, rowId); }

    public long getMediaStoreId() { return mediaStoreId; }

    public String getTitle() { return title; }

    @Override
    public int getMediaTypeCode() { return mediaType; }

    @Override
    public String getTransactionId() { return transactionId; }

    /**
     * The transaction id is set to an empty string rather than null, so toContentValues writes ""
     * to transaction_id afterwards.
     */
    @Override
    public void clearTransactionId() { transactionId = ""; }

    @Override
    public String getCollectionTag() { return collectionTag; }

    @Override
    public String getDocId() { return docId; }

    @Override
    public void setDocId(String docId) { this.docId = docId; }

    @Override
    public String getRevId() { return revId; }

    @Override
    public void setRevId(String revId) { this.revId = revId; }

    @Override
    public String getBranchId() { return branchId; }

    @Override
    public void setBranchId(String branchId) { this.branchId = branchId; }

    @Override
    public String getContentHash() { return contentHash; }

    @Override
    public void setContentHash(String contentHash) { this.contentHash = contentHash; }

    @Override
    public boolean isUpdatedRevision() { return isUpdatedRevision; }

    @Override
    public boolean hasParentDoc() {
        // Parents count only when this is not an updated revision, so calling setParents and then
        // markAsUpdatedRevision makes this return false.
        return !isUpdatedRevision && parentDocId != null;
    }

    @Override
    public String getParentDocId() { return parentDocId; }

    @Override
    public String getParentRevId() { return parentRevId; }

    @Override
    public String getParentBranchId() { return parentBranchId; }

    @Override
    public void markAsUpdatedRevision() {
        // No setter clears the flag; only loadFromCursor can set it back to false by reading 0
        // from the row.
        isUpdatedRevision = true;
    }

    @Override
    public void setParents(String parentDocId, String parentRevId, String parentBranchId) {
        // All three parent ids must be non-null together, so a parent doc set through this method
        // always has its revision and branch ids.
        Preconditions.checkNotNull(parentDocId, "parentDocId");
        Preconditions.checkNotNull(parentRevId, "parentRevId");
        Preconditions.checkNotNull(parentBranchId, "parentBranchId");
        this.parentDocId = parentDocId;
        this.parentRevId = parentRevId;
        this.parentBranchId = parentBranchId;
    }

    /**
     * Update this entry in the database. This will also update this object in memory by querying a the database again with
     * the row ID of the entry.
     *
     * @param context the app context.
     * @param values the new content values to apply to the entry.
     */
    @Override
    public void update(Context context, ContentValues values) {
        // The row is addressed by rowId, so an entry not yet loaded from a cursor or Parcel
        // targets row 0.
        final Uri uri = ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, rowId);
        final ContentResolver cr = context.getContentResolver();

        // Update the entry
        int numberEntriesUpdated = cr.update(uri, values, null, null);
        // Exactly one updated row is expected; any other count is only logged, and the reload
        // below runs anyway.
        if (numberEntriesUpdated == 1) {
            UpLog.info(TAG, "Successfully updated entry");
        } else {
            UpLog.warn(TAG, "Updating entry may have failed or yielded inconsistent results. Number of entries updated: "
                    + numberEntriesUpdated);
        }

        // Query the updated entry and update this object in memory
        Cursor cursor = null;
        try {
            // The fields are refreshed from the row as stored after the update, so values the
            // provider changed or ignored are reflected in memory; if the row is gone, the object
            // keeps its old fields.
            cursor = cr.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                loadFromCursor(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the media type has no MediaStore URI; a returned cursor is owned by the
     * caller, who must close it.
     */
    public Cursor queryEntry(Context context) {
        Uri uri = getMediaStoreUri();
        if (uri != null) {
            return context.getContentResolver().query(uri, null, null, null, null);
        }
        return null;
    }

    public Uri getMediaStoreUri() {
        Uri uri = null;
        // Audio, video and image entries use their own external-volume MediaStore tables, and
        // MEDIA_TYPE_NONE uses the generic Files table on the "external" volume; any other code
        // logs a warning and leaves the URI null.
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaStoreId);
                break;

            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaStoreId);
                break;

            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStoreId);
                break;

            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
                uri = MediaStore.Files.getContentUri("external", mediaStoreId);
                break;

            default:
                UpLog.warn(TAG, "Unrecognized media type: " + mediaType
                        + "See MediaStore.Files.FileColumns.MEDIA_TYPE for valid media types.");
        }
        return uri;
    }

    @Override
    public String toString() {
        // Uses the default locale and shows only title, description, status, control and retry
        // count.
        return String.format(Locale.getDefault(), "%s: %s status=%d control=%d retry_count=%d",
                title, description, status, control, retryCount);
    }
    
    @Override
    public void loadFromCursor(Cursor cursor) {
        // The cursor must already be positioned on a row and contain every column read below,
        // otherwise getColumnIndexOrThrow throws.
        if (cursor == null) {
            throw new IllegalArgumentException("Cannot construct from null cursor.");
        }
        rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mediaStoreId = cursor.getLong(cursor.getColumnIndexOrThrow("media_store_id"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow("current_bytes"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        control = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
        retryCount = cursor.getInt(cursor.getColumnIndexOrThrow("retry_count"));
        lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("last_updated"));
        applicationId = cursor.getString(cursor.getColumnIndexOrThrow("application_id"));
        networkFlags = cursor.getInt(cursor.getColumnIndexOrThrow("network_flags"));
        priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
        transactionId = cursor.getString(cursor.getColumnIndexOrThrow("transaction_id"));
        collectionTag = cursor.getString(cursor.getColumnIndexOrThrow("collection_tag"));
        docId = cursor.getString(cursor.getColumnIndexOrThrow("doc_id"));
        revId = cursor.getString(cursor.getColumnIndexOrThrow("rev_id"));
        branchId = cursor.getString(cursor.getColumnIndexOrThrow("branch_id"));
        contentHash = cursor.getString(cursor.getColumnIndexOrThrow("content_hash"));
        // The flag is stored as an integer; any nonzero value reads as true, matching the 1 or 0
        // written by toContentValues and writeToParcel.
        isUpdatedRevision = cursor.getInt(cursor.getColumnIndexOrThrow("is_updated_revision")) != 0;
        parentDocId = cursor.getString(cursor.getColumnIndexOrThrow("parent_doc_id"));
        parentRevId = cursor.getString(cursor.getColumnIndexOrThrow("parent_rev_id"));
        parentBranchId = cursor.getString(cursor.getColumnIndexOrThrow("parent_branch_id"));
    }

    @Override
    public ContentValues toContentValues() {
        // Keys match the columns read by loadFromCursor, except that rowId is not written, so
        // these values never set "_id".
        ContentValues values = new ContentValues();
        values.put("media_store_id", mediaStoreId);
        values.put("title", title);
        values.put("description", description);
        values.put("type", mediaType);
        values.put("current_bytes", currentBytes);
        values.put("status", status);
        values.put("control", control);
        values.put("retry_count", retryCount);
        values.put("last_updated", lastUpdated);
        values.put("network_flags", networkFlags);
        values.put("application_id", applicationId);
        // The upload type is written as the enum ordinal; UploadInfoFactory reads upload_type back
        // through MediaContract.UploadType.fromCode to choose this class when rebuilding from a
        // cursor.
        values.put("upload_type", MediaContract.UploadType.MEDIA_STORE_TYPE.ordinal());
        values.put("priority", priority);
        values.put("transaction_id", transactionId);
        values.put("collection_tag", collectionTag);
        values.put("doc_id", docId);
        values.put("rev_id", revId);
        values.put("branch_id", branchId);
        values.put("content_hash", contentHash);
        values.put("is_updated_revision", isUpdatedRevision ? 1 : 0);
        values.put("parent_doc_id", parentDocId);
        values.put("parent_rev_id", parentRevId);
        values.put("parent_branch_id", parentBranchId);
        // mediaTypeName and burstId are written from memory; since loadFromCursor does not refresh
        // them, an update keeps the values held by this object.
        values.put("media_type", mediaTypeName);
        values.put("burst_id", burstId);
        return values;
    }

    @Override
    public MetadataRecord toMetadataRecord(Context context) {
        MediaMetadataRecord metadataRecord = null;
        Cursor cursor = null;

        try {
            // Only image and video types produce a record; audio and MEDIA_TYPE_NONE fall to the
            // default branch and return null.
            switch(mediaType) {

                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                    cursor = queryEntry(context);
                    // The record reader is given the column indices resolved once from this same
                    // cursor, positioned on the single MediaStore row.
                    if (cursor != null && cursor.moveToFirst()) {
                        metadataRecord = LocalPhotoDatabase.readRecord(cursor,
                                LocalPhotoDatabase.getColumnIndices(cursor));

                    } else {
                        UpLog.warn(TAG, "cursor was null in toContentRecord()");
                        // The early return still runs the finally block, so the cursor is closed.
                        return null;
                    }
                    break;

                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                    cursor = queryEntry(context);
                    if (cursor == null || !cursor.moveToFirst()) {
                        UpLog.warn(TAG, "cursor was null in toContentRecord()");
                        return null;
                    }

                    metadataRecord = LocalVideoDatabase.readRecord(cursor,
                            LocalVideoDatabase.getColumnIndices(cursor));
                    break;

                default:
                    UpLog.warn(TAG, "Unsupported type: " + mediaType);
            }

            // The record is linked back to this upload, and the stored hex hash, if present, is
            // converted back into a ContentHash for it.
            if (metadataRecord != null) {
                metadataRecord.attachInfo(this);
                if (getContentHash() != null){
                    metadataRecord.setContentHash(ContentHash.fromHexString(getContentHash()));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return metadataRecord;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the Parcel, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order; adding or moving a field here needs the same change there.
        dest.writeLong(rowId);
        dest.writeLong(mediaStoreId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(mediaType);
        dest.writeLong(currentBytes);
        dest.writeInt(status);
        dest.writeInt(control);
        dest.writeInt(retryCount);
        dest.writeLong(lastUpdated);
        dest.writeInt(networkFlags);
        dest.writeInt(priority);
        dest.writeString(applicationId);
        dest.writeString(transactionId);
        dest.writeString(collectionTag);
        dest.writeString(docId);
        dest.writeString(revId);
        dest.writeString(branchId);
        dest.writeString(contentHash);
        // The upload type is written only to keep the layout; the Parcel constructor reads this
        // int and discards it.
        dest.writeInt(MediaContract.UploadType.MEDIA_STORE_TYPE.ordinal());
        dest.writeInt(isUpdatedRevision ? 1 : 0);
        dest.writeString(parentDocId);
        dest.writeString(parentRevId);
        dest.writeString(parentBranchId);
        dest.writeString(mediaTypeName);
        dest.writeString(burstId);
        
    }

    /**
     * Required by Parcelable; it rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<MediaStoreUploadInfo> CREATOR =
            new Creator<MediaStoreUploadInfo>() {
                @Override
                public MediaStoreUploadInfo createFromParcel(Parcel source) {
                    return fromParcel(source);
                }

                @Override
                public MediaStoreUploadInfo[] newArray(int size) {
                    return arrayOf(size);
                }

                private MediaStoreUploadInfo fromParcel(Parcel source) {
                    return new MediaStoreUploadInfo(source);
                }

                private MediaStoreUploadInfo[] arrayOf(int size) {
                    return new MediaStoreUploadInfo[size];
                }
            };

    /**
     * Reads fields in exactly the order writeToParcel wrote them; any mismatch would shift every
     * later value.
     */
    private MediaStoreUploadInfo(Parcel in) {
        rowId = in.readLong();
        mediaStoreId = in.readLong();
        title = in.readString();
        description = in.readString();
        mediaType = in.readInt();
        currentBytes = in.readLong();
        status = in.readInt();
        control = in.readInt();
        retryCount = in.readInt();
        lastUpdated = in.readLong();
        networkFlags = in.readInt();
        priority = in.readInt();
        applicationId = in.readString();
        transactionId = in.readString();
        collectionTag = in.readString();
        docId = in.readString();
        revId = in.readString();
        branchId = in.readString();
        contentHash = in.readString();
        // Skip the upload type written by writeToParcel
        in.readInt();
        // Nonzero means true, matching the 1 or 0 written by writeToParcel.
        isUpdatedRevision = in.readInt() != 0;
        parentDocId = in.readString();
        parentRevId = in.readString();
        parentBranchId = in.readString();
        mediaTypeName = in.readString();
        burstId = in.readString();
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void setMediaTypeName(String mediaTypeName) {
        UpLog.debug(TAG, "setMediaType [" + mediaTypeName + "]");
        this.mediaTypeName = mediaTypeName;
    }
    
    @Override
    public MediaType getMediaType() {
        // A null name returns null without calling MediaType.Companion.fromValue.
        return mediaTypeName == null ? null : MediaType.Companion.fromValue(mediaTypeName);
    }
    
    @Override
    public void setBurstId(String burstId) {
        UpLog.debug(TAG, "setBurstId [" + burstId + "]");
        this.burstId = burstId;
    }
    
    @Override
    public String getBurstId() {
        return burstId;
    }
    
}
