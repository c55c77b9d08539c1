/*
 * Holds one file upload as a row of the uploads table and moves it between three forms.
 * ContentValues carry it to the content resolver, a Cursor row is read back by loadFromCursor, and
 * a Parcel passes it between components. The public constructor builds a new, unsaved upload from
 * a File and records the file's length and modification time, which hasFileChanged compares
 * against later. rowId is known only after loading from a cursor or parcel; update writes values
 * to that row and then reloads the object from it. toMetadataRecord turns the upload into the
 * record the metadata extractors consume, carrying the stored content hash along.
 */
package com.valvavan.skydroid.upload.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.Nullable;

import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.metadata.MediaType;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import valvavan.hapi.ContentHash;

public class FileUploadInfo implements Parcelable, UploadInfo {

    private static final String TAG = "FileUploadInfo";

    /**
     * The file is rebuilt from the FILE_URI column or the parcel string through Uri.getPath.
     */
    private File file;
    /**
     * These are captured when the upload is created and persisted in their own columns;
     * hasFileChanged compares the live file against them.
     */
    private long fileLastModified;
    private long fileLength;

    /**
     * Zero until loaded from a cursor or a parcel. getUploadUri and update address the row with
     * this id.
     */
    private long rowId;
    private String title;
    private String description;
    /**
     * Holds a MediaStore.Files.FileColumns.MEDIA_TYPE_* code. The public constructor accepts only
     * AUDIO, IMAGE, VIDEO and NONE, and toMetadataRecord switches on this value.
     */
    private int type;
    private long currentBytes;
    /**
     * A MediaContract.Status code, which starts at STATUS_101 for a new upload.
     */
    private int status;
    private int control;
    private int retryCount;
    private long lastUpdated;
    private int networkFlags;
    private String applicationId;
    private int priority;

    /**
     * clearTransactionId sets this to an empty string, not null, so the column then holds ""
     * rather than NULL.
     */
    private String transactionId;
    private String collectionTag;
    private String docId;
    private String revId;
    private String branchId;
    /**
     * Hex form of the ContentHash; toMetadataRecord converts it back with
     * ContentHash.fromHexString.
     */
    private String contentHash;
    /**
     * Set by markAsUpdatedRevision. While it is true, hasParentDoc reports false even when parent
     * ids are stored.
     */
    private boolean isUpdatedRevision;
    private String parentDocId;
    private String parentRevId;
    private String parentBranchId;
    /**
     * The MediaType name as given to setMediaTypeName; getMediaType parses it on each call.
     */
    private String mediaType;
    private String burstId;

    /**
     * Builds an upload that is not yet in the database: rowId stays 0, status and control take
     * their initial codes, the retry count is zero and lastUpdated is the current time. A null
     * title or description becomes an empty string, and a null hash stays null.
     */
    public FileUploadInfo(File file,
                          String title,
                          String description,
                          ContentHash contentHash,
                          int type,
                          String applicationId,
                          int networkFlags,
                          int priority,
                          String transactionId,
                          @Nullable String collectionTag) {
        if (file == null) {
            throw new IllegalArgumentException("Invalid file. The file cannot be null.");
        }
        // Any other code, for example MEDIA_TYPE_PLAYLIST, is rejected before any field is
        // assigned.
        if (type != MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO &&
                type != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE &&
                type != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO &&
                type != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
            throw new IllegalArgumentException("Invalid type. See MediaStore.Files.FileColumns.MEDIA_TYPE for valid types");
        }

        this.file = file;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.contentHash = contentHash != null ? contentHash.getAsHexString() : null;
        this.type = type;
        this.networkFlags = networkFlags;
        this.applicationId = applicationId;
        this.priority = priority;
        this.transactionId = transactionId;
        this.collectionTag = collectionTag;
        // currentBytes and fileLength both start at the file's length, which File.length() reports
        // as 0 for a missing file.
        currentBytes = file.length();
        status = MediaContract.Status.STATUS_101;
        control = MediaContract.Control.CONTROL_0;
        retryCount = 0;
        lastUpdated = System.currentTimeMillis();
        // hasFileChanged compares against these values, so changes made to the file before this
        // point do not count as changes.
        fileLength = file.length();
        fileLastModified = file.lastModified();
    }

    /**
     * Besides the columns read by loadFromCursor, this also reads MEDIA_TYPE and BURST_ID.
     */
    public FileUploadInfo(Cursor cursor) {
        loadFromCursor(cursor);
        // The recognized media type and burst id are read only here, so a reload keeps the values
        // recognized during an upload pass.
        mediaType = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.MEDIA_TYPE));
        burstId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.BURST_ID));
    }

    @Override
    public File getFile(Context context) {
        return file;
    }

    @Override
    public boolean fileExists(Context context) {
        return file.exists();
    }

    /**
     * A difference in either value counts. A file that grew from 1000 to 1200 bytes gives true,
     * and so does one rewritten at the same length with a new modification time. A deleted file
     * reads as length 0 and time 0, so it counts as changed unless the stored values were also 0
     * and 0.
     */
    @Override
    public boolean hasFileChanged(Context context) {
        File f = getFile(context);
        long length = f.length();
        long mtime = f.lastModified();

        return length != fileLength || mtime != fileLastModified;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int getControl() {
        return control;
    }

    @Override
    public void setControl(int control) {
        this.control = control;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void incrementRetryCount() {
        retryCount++;
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public int getNetworkFlags() {
        return networkFlags;
    }

    @Override
    public void setNetworkFlags(int networkFlags) {
        this.networkFlags = networkFlags;
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public Uri getUploadUri() {
        return ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, rowId);
    }

    @Override
    public int getMediaTypeCode() {
        return type;
    }

    @Override
    public long getCurrentBytes() {
        return currentBytes;
    }

    @Override
    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public void clearTransactionId() {
        transactionId = "";
    }

    @Override
    public void update(Context context, ContentValues values) {
        Uri uri = ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, rowId);
        int rowsUpdated = context.getContentResolver().update(uri, values, null, null);

        // Exactly one row should be updated; anything else is only logged.
        if(rowsUpdated == 1) {
            UpLog.info(TAG, "Successfully updated entry");
        } else {
            UpLog.warn(TAG, "Updating entry may have failed or yielded inconsistent results. Number of entries updated: " + rowsUpdated);
        }

        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, null, null, null, null);

            if (c != null && c.moveToFirst()) {
                loadFromCursor(c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("Cannot construct from null cursor.");
        }

        rowId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));
        title = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.TITLE));
        description = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.DESCRIPTION));
        type = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.TYPE));
        currentBytes = cursor.getLong(cursor.getColumnIndexOrThrow(MediaContract.Uploads.CURRENT_BYTES));
        status = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.STATUS));
        control = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.CONTROL));
        retryCount = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.RETRY_COUNT));
        lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow(MediaContract.Uploads.LAST_UPDATED));
        applicationId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.APPLICATION_ID));
        networkFlags = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.NETWORK_FLAGS));
        fileLastModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaContract.Uploads.FILE_LAST_MODIFIED_TIMESTAMP));
        file = new File(Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.FILE_URI))).getPath());
        fileLength = cursor.getLong(cursor.getColumnIndexOrThrow(MediaContract.Uploads.FILE_LENGTH));
        priority = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.PRIORITY));

        transactionId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.TRANSACTION_ID));
        collectionTag = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.COLLECTION_TAG));
        docId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.DOC_ID));
        revId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.REV_ID));
        branchId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.BRANCH_ID));
        contentHash = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.CONTENT_HASH));
        // Stored as an int; any nonzero value reads as true.
        isUpdatedRevision = cursor.getInt(cursor.getColumnIndexOrThrow(MediaContract.Uploads.IS_UPDATED_REVISION)) != 0;
        parentDocId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.PARENT_DOC_ID));
        parentRevId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.PARENT_REV_ID));
        parentBranchId = cursor.getString(cursor.getColumnIndexOrThrow(MediaContract.Uploads.PARENT_BRANCH_ID));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        // the media store id is filled with a random int
        cv.put(MediaContract.Uploads.MEDIA_STORE_ID, new Random().nextInt());

        cv.put(MediaContract.Uploads.TITLE, title);
        cv.put(MediaContract.Uploads.DESCRIPTION, description);
        cv.put(MediaContract.Uploads.TYPE, type);
        cv.put(MediaContract.Uploads.CURRENT_BYTES, currentBytes);
        cv.put(MediaContract.Uploads.STATUS, status);
        cv.put(MediaContract.Uploads.CONTROL, control);
        cv.put(MediaContract.Uploads.RETRY_COUNT, retryCount);
        cv.put(MediaContract.Uploads.LAST_UPDATED, lastUpdated);
        cv.put(MediaContract.Uploads.NETWORK_FLAGS, networkFlags);
        cv.put(MediaContract.Uploads.APPLICATION_ID, applicationId);
        cv.put(MediaContract.Uploads.FILE_LAST_MODIFIED_TIMESTAMP, fileLastModified);
        cv.put(MediaContract.Uploads.FILE_LENGTH, fileLength);
        cv.put(MediaContract.Uploads.FILE_URI, Uri.fromFile(file).toString());
        // Always FILE_TYPE, whose ordinal 1 is what UploadType.fromCode maps back.
        cv.put(MediaContract.Uploads.UPLOAD_TYPE, MediaContract.UploadType.FILE_TYPE.ordinal());
        cv.put(MediaContract.Uploads.PRIORITY, priority);
        cv.put(MediaContract.Uploads.TRANSACTION_ID, transactionId);
        cv.put(MediaContract.Uploads.COLLECTION_TAG, collectionTag);
        cv.put(MediaContract.Uploads.DOC_ID, docId);
        cv.put(MediaContract.Uploads.REV_ID, revId);
        cv.put(MediaContract.Uploads.BRANCH_ID, branchId);
        cv.put(MediaContract.Uploads.CONTENT_HASH, contentHash);
        cv.put(MediaContract.Uploads.IS_UPDATED_REVISION, isUpdatedRevision ? 1 : 0);
        cv.put(MediaContract.Uploads.PARENT_DOC_ID, parentDocId);
        cv.put(MediaContract.Uploads.PARENT_REV_ID, parentRevId);
        cv.put(MediaContract.Uploads.PARENT_BRANCH_ID, parentBranchId);
        cv.put(MediaContract.Uploads.MEDIA_TYPE, mediaType);
        cv.put(MediaContract.Uploads.BURST_ID, burstId);

        return cv;
    }

    @Override
    public MetadataRecord toMetadataRecord(Context context) {
        MetadataRecord metadataRecord;
        // IMAGE and VIDEO files become records from the photo and video databases, while NONE and
        // AUDIO both become document records.
        switch (type) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                metadataRecord = LocalPhotoDatabase.fromFile(file);
                break;

            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                metadataRecord = LocalVideoDatabase.fromFile(file);
                break;

            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                metadataRecord = DocumentMetadataRecord.fromFile(file);
                break;

            default:
                UpLog.warn(TAG, "Unsupported type: " + type);
                metadataRecord = null;
                break;
        }

        metadataRecord.attachInfo(this);
        // Because the stored hash is passed on, MetadataExtractor.ensureContentHash finds it
        // already set and does not hash the file again.
        if (getContentHash() != null) {
            metadataRecord.setContentHash(ContentHash.fromHexString(getContentHash()));
        }

        return metadataRecord;
    }

    @Override
    public String getCollectionTag() {
        return collectionTag;
    }

    @Override
    public String getDocId() {
        return docId;
    }

    @Override
    public void setDocId(String docId) {
        this.docId = docId;
    }

    @Override
    public String getRevId() {
        return revId;
    }

    @Override
    public void setRevId(String revId) {
        this.revId = revId;
    }

    @Override
    public String getBranchId() {
        return branchId;
    }

    @Override
    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    @Override
    public String getContentHash() {
        return contentHash;
    }

    @Override
    public void setContentHash(String contentHash) {
        this.contentHash = contentHash;
    }

    @Override
    public boolean isUpdatedRevision() {
        return isUpdatedRevision;
    }

    @Override
    public boolean hasParentDoc() {
        // With parents set and the revision not marked, this gives true; after
        // markAsUpdatedRevision the same object gives false.
        return !isUpdatedRevision && parentDocId != null;
    }

    @Override
    public String getParentDocId() {
        return parentDocId;
    }

    @Override
    public String getParentRevId() {
        return parentRevId;
    }

    @Override
    public String getParentBranchId() {
        return parentBranchId;
    }

    @Override
    public void markAsUpdatedRevision() {
        isUpdatedRevision = true;
    }

    @Override
    public void setParents(String parentDocId, String parentRevId, String parentBranchId) {
        Preconditions.checkNotNull(parentDocId, "parentDocId");
        Preconditions.checkNotNull(parentRevId, "parentRevId");
        Preconditions.checkNotNull(parentBranchId, "parentBranchId");

        this.parentDocId = parentDocId;
        this.parentRevId = parentRevId;
        this.parentBranchId = parentBranchId;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "%s: %s status=%d control=%d retry_count=%d", title, description, status, control, retryCount);
    }

    public static final Creator<FileUploadInfo> CREATOR = new Creator<FileUploadInfo>() {
        @Override
        public FileUploadInfo createFromParcel(Parcel in) {
            return new FileUploadInfo(in);
        }

        @Override
        public FileUploadInfo[] newArray(int size) {
            return new FileUploadInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // rowId travels in the parcel, so an unparceled copy can still address its row through
        // getUploadUri and update.
        parcel.writeLong(rowId);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeInt(type);
        parcel.writeLong(currentBytes);
        parcel.writeInt(status);
        parcel.writeInt(control);
        parcel.writeInt(retryCount);
        parcel.writeLong(lastUpdated);
        parcel.writeInt(networkFlags);
        parcel.writeString(applicationId);
        parcel.writeLong(fileLastModified);
        parcel.writeLong(fileLength);
        // The file travels as a file: URI string and is rebuilt through Uri.getPath on the reading
        // side.
        parcel.writeString(Uri.fromFile(file).toString());
        parcel.writeString(transactionId);
        parcel.writeString(collectionTag);
        parcel.writeString(docId);
        parcel.writeString(revId);
        parcel.writeString(branchId);
        parcel.writeString(contentHash);
        parcel.writeInt(MediaContract.UploadType.FILE_TYPE.ordinal());
        parcel.writeInt(isUpdatedRevision ? 1 : 0);
        parcel.writeString(parentDocId);
        parcel.writeString(parentRevId);
        parcel.writeString(parentBranchId);
        parcel.writeString(mediaType);
        parcel.writeString(burstId);
        // Priority comes after mediaType and burstId here, and the reader takes it last as well.
        parcel.writeInt(priority);
    }

    /**
     * The fields are read back in the order writeToParcel wrote them.
     */
    private FileUploadInfo(Parcel in) {
        rowId = in.readLong();
        title = in.readString();
        description = in.readString();
        type = in.readInt();
        currentBytes = in.readLong();
        status = in.readInt();
        control = in.readInt();
        retryCount = in.readInt();
        lastUpdated = in.readLong();
        networkFlags = in.readInt();
        applicationId = in.readString();
        fileLastModified = in.readLong();
        fileLength = in.readLong();
        file = new File(Uri.parse(in.readString()).getPath());
        transactionId = in.readString();
        collectionTag = in.readString();
        docId = in.readString();
        revId = in.readString();
        branchId = in.readString();
        contentHash = in.readString();
        // skip the upload type written by writeToParcel
        in.readInt();
        isUpdatedRevision = in.readInt() != 0;
        parentDocId = in.readString();
        parentRevId = in.readString();
        parentBranchId = in.readString();
        mediaType = in.readString();
        burstId = in.readString();
        priority = in.readInt();
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void setMediaTypeName(String mediaTypeName) {
        UpLog.debug(TAG, "setMediaType [" + mediaTypeName + "]");
        this.mediaType = mediaTypeName;
    }

    @Override
    public MediaType getMediaType() {
        // Returns null when no name is set; otherwise the stored name is converted with
        // MediaType.Companion.fromValue on every call.
        return mediaType == null ? null : MediaType.Companion.fromValue(mediaType);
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
