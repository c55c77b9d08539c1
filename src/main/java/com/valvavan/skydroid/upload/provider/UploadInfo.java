package com.valvavan.skydroid.upload.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;

import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.metadata.MediaType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Information related to a single upload request.
 */
public interface UploadInfo extends Parcelable {

    /**
     * All possible types of uploads, each with its transaction bucket and priority.
     */
    enum Type {
        /**
         * AUTO and CAMERA share the camera_android transaction bucket. Each type string equals its
         * constant's name.
         */
        AUTO("AUTO", "camera_android", 100),
        MANUAL("MANUAL", "manual_mobile", 500),
        CAMERA("CAMERA", "camera_android", 200),
        UPSHOT("UPSHOT", "upshot", 300);

        /**
         * Filled in the static block below, which runs after every constant has been constructed,
         * so all of them are registered.
         */
        private static final Map<String, Type> stringToTypeMap = new HashMap<String, Type>();

        private final String type;
        private final String transactionBucket;
        private final int priority;

        static {
            for (Type type : Type.values()) {
                stringToTypeMap.put(type.getType(), type);
            }
        }

        Type(String type, String transactionBucket, int priority) {
            this.type = type;
            this.transactionBucket = transactionBucket;
            this.priority = priority;
        }

        public String getType() {
            return type;
        }

        public String getTransactionBucket() {
            return transactionBucket;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Lookup is by the exact type string and is case-sensitive. Unknown strings and null both
         * throw IllegalArgumentException.
         */
        public static Type fromType(String type) {
            Type objType = stringToTypeMap.get(type);
            if (objType == null) {
                throw new IllegalArgumentException("Unrecognized type: " + type);
            }
            return objType;
        }
    }

    /**
     * Helper method to retrieve the underlying file associated with this upload.
     * @return the file that this upload points to.
     * @throws FileNotFoundException if the underlying file does not exist.
     */
    File getFile(Context context) throws FileNotFoundException;

    /**
     * Has no checked exception, so a file that cannot be found is reported as false.
     */
    boolean fileExists(Context context);

    /**
     * Helper method to compare the file associated with this upload with the size and
     * modification time recorded for it.
     *
     * @return true if the size or modification time of the file differs from the recorded one.
     *
     * @throws FileNotFoundException if the underlying file does not exist.
     */
    boolean hasFileChanged(Context context) throws FileNotFoundException;

    /**
     * Helper method to retrieve the state of the upload.
     * @return State of the upload
     */
    int getStatus();

    /**
     * Set the current state of the upload.
     * @param status The state to set the underlying upload to
     */
    void setStatus(int status);

    /**
     * Helper method to retrieve the control of the upload.
     * @return Control of the upload
     */
    int getControl();

    /**
     * Set the control of the upload.
     * @param control The control code to set the underlying upload to
     */
    void setControl(int control);

    /**
     * Helper method to retrieve the count of the upload's retries.
     * @return Total count retries
     */
    int getRetryCount();

    /**
     * Increase the reference count of retries attempted for the underlying upload.
     */
    void incrementRetryCount();

    /**
     * Retrieve the time the upload was last updated.
     * @return The timestamp.
     */
    long getLastUpdated();

    /**
     * Set the timestamp of when the upload was last updated.
     * @param lastUpdated The timestamp.
     */
    void setLastUpdated(long lastUpdated);

    /**
     * Retrieve the network flags required for this upload.
     */
    int getNetworkFlags();

    /**
     * Sets the required network flags for this upload
     */
    void setNetworkFlags(int networkFlags);

    /**
     * Retrieve the application ID used for this upload.
     */
    String getApplicationId();

    /**
     * Retrieve the number of bytes uploaded so far
     * @return Number of bytes uploaded so far
     */
    long getCurrentBytes();

    /**
     * Set the current number of bytes that have been uploaded for this request
     * @param currentBytes The current number of bytes upload to set
     */
    void setCurrentBytes(long currentBytes);

    /**
     * Retrieve the upload URI associated with this upload info object
     * @return The URI that this object is associated with
     */
    Uri getUploadUri();

    /**
     * Retrieve the type associated with this underlying upload
     * @return The type as a value from MediaStore.FileColumns.MEDIA_TYPE_*
     */
    int getMediaTypeCode();

    /**
     * Retrieve the transaction ID associated with this underlying upload.
     */
    String getTransactionId();

    /**
     * Clear the transaction ID.
     */
    void clearTransactionId();

    String getCollectionTag();

    String getDocId();

    String getRevId();

    String getBranchId();

    /**
     * Hex form of the content hash, or null when none is known.
     */
    String getContentHash();

    /**
     * Loads data from the given cursor. Note that the cursor should
     * already have been moved to the correct location. For example, it should be either cursor.moveToFirst() or
     * cursor.moveToNext() should be called before calling this method.
     */
    void loadFromCursor(Cursor cursor);

    /**
     * @return the data stored in this UploadInfo in a ContentValues object.
     */
    ContentValues toContentValues();

    /**
     * Utility method that updates a row in the database represented by this upload info with the values given,
     * and then reloads this upload info with the updated values.
     */
    void update(Context context, ContentValues values);

    /**
     * Query the appropriate database and build a content record based on the fields set in this info
     * and the cursor.
     *
     * @param context the app context.
     * @return a derived content record based on the information provided by this upload.
     */
    MetadataRecord toMetadataRecord(Context context);

    //////////////////////////////////////
    ////////Fields for edit support///////
    //////////////////////////////////////
    boolean isUpdatedRevision();

    /**
     * True only when a parent doc is set and the upload is not an updated revision.
     */
    boolean hasParentDoc();

    String getParentDocId();

    String getParentRevId();

    String getParentBranchId();

    //////////////////////////////////////
    ////////Mutators for edit support/////
    //////////////////////////////////////
    void setDocId(String docId);

    void setRevId(String revId);

    void setBranchId(String branchId);

    void setContentHash(String hash);

    /**
     * Makes this upload a new revision of docId. Parent fields are ignored afterwards.
     */
    void markAsUpdatedRevision();

    /**
     * The three parent IDs are set together, and none of them may be null.
     */
    void setParents(String parentDocId, String parentRevId, String parentBranchId);

    void setPriority(int priority);

    void setMediaTypeName(String mediaTypeName);
    
    MediaType getMediaType();

    void setBurstId(String burstId);

    String getBurstId();

}
