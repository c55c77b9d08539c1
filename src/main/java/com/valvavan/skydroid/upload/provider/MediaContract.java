/*
 * Constants shared by the upload provider and the code that reads and writes uploads. They cover
 * the authority and base URI, integer codes for status, control and network flags, the upload type
 * enum, and the column names and MIME types of the uploads table. FileUploadInfo reads and writes
 * its rows through these column names, so changing a name string changes which database column is
 * addressed. The integer values are persisted, so changing one makes existing rows read
 * differently.
 */
package com.valvavan.skydroid.upload.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The database contract for uploads
 */
public final class MediaContract {

    public static final String AUTHORITY = "com.valvavan.media";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The values that can go into the "status" column of the uploads table.
     */
    public static final class Status {
        private Status() {}

        /**
         * STATUS_101 is the status a newly constructed FileUploadInfo starts with.
         */
        public static final int STATUS_101 = 101;

        public static final int STATUS_201 = 201;

        public static final int STATUS_301 = 301;

        public static final int STATUS_401 = 401;
        public static final int STATUS_402 = 402;
        public static final int STATUS_403 = 403;
        public static final int STATUS_421 = 421;
        public static final int STATUS_501 = 501;
        public static final int STATUS_502 = 502;
        public static final int STATUS_550 = 550;

        public static final int STATUS_601 = 601;
        public static final int STATUS_602 = 602;
        public static final int STATUS_603 = 603;

        public static final int STATUS_604 = 604;
    }

    public static final class Control {
        /**
         * CONTROL_0 is the control value of a newly constructed FileUploadInfo.
         */
        public static final int CONTROL_0 = 0;
        public static final int CONTROL_1 = 1;
    }

    public static final class NetworkFlag {
        /**
         * Each flag is a distinct bit (1, 2, 4), so every combination gives a distinct int; for
         * example, BIT_1 | BIT_4 is 5.
         */
        public static final int BIT_1 = 1;
        public static final int BIT_2 = 1 << 1;
        public static final int BIT_4 = 1 << 2;
    }

    /**
     * The kinds of upload stored in the upload_type column
     */
    public enum UploadType {
        /**
         * The ordinal is the stored code: MEDIA_STORE_TYPE is 0 and FILE_TYPE is 1. Reordering the
         * constants would change what existing rows decode to.
         */
        MEDIA_STORE_TYPE,
        FILE_TYPE;

        public static UploadType fromCode(int code) {
            // This is the inverse of ordinal() for the two known codes; any other code, such as 2
            // or -1, yields null.
            if (code == 0) {
                return MEDIA_STORE_TYPE;
            } else if (code == 1) {
                return FILE_TYPE;
            }
            return null;
        }
    }

    /**
     * Columns and URIs of the uploads table.
     */
    public static final class Uploads implements BaseColumns {
        private Uploads() {} // non-instantiable

        /**
         * FileUploadInfo.toContentValues fills this column with a random int.
         */
        public static final String MEDIA_STORE_ID = "media_store_id";

        /**
         * Holds a MediaStore.Files.FileColumns.MEDIA_TYPE_* code.
         */
        public static final String TYPE = "type";
        public static final String STATUS = "status";
        public static final String CONTROL = "control";
        public static final String CURRENT_BYTES = "current_bytes";
        public static final String TITLE = "title";
        public static final String DESCRIPTION = "description";
        public static final String ERROR_MESSAGE = "error_message";
        public static final String RETRY_COUNT = "retry_count";
        public static final String LAST_UPDATED = "last_updated";
        public static final String APPLICATION_ID = "application_id";
        public static final String NETWORK_FLAGS = "network_flags";
        public static final String FILE_LAST_MODIFIED_TIMESTAMP = "file_last_modified_timestamp";
        public static final String FILE_LENGTH = "file_length";

        /**
         * Stored as a file: URI string; FileUploadInfo turns it back into a File through
         * Uri.getPath.
         */
        public static final String FILE_URI = "file_uri";
        /**
         * Holds an UploadType ordinal, which UploadType.fromCode decodes.
         */
        public static final String UPLOAD_TYPE = "upload_type";
        public static final String PRIORITY = "priority";

        public static final String TRANSACTION_ID = "transaction_id";
        public static final String COLLECTION_TAG = "collection_tag";
        public static final String DOC_ID = "doc_id";
        public static final String REV_ID = "rev_id";
        public static final String BRANCH_ID = "branch_id";
        public static final String CONTENT_HASH = "content_hash";
        /**
         * Stored as 0 or 1; FileUploadInfo reads any nonzero value as true.
         */
        public static final String IS_UPDATED_REVISION = "is_updated_revision";
        public static final String PARENT_DOC_ID = "parent_doc_id";
        public static final String PARENT_REV_ID = "parent_rev_id";
        public static final String PARENT_BRANCH_ID = "parent_branch_id";
        /**
         * Holds the MediaType name string. The FileUploadInfo cursor constructor reads this column
         * and BURST_ID, but loadFromCursor does not.
         */
        public static final String MEDIA_TYPE = "media_type";
        public static final String BURST_ID  ="burst_id";

        public static final int VALUE_1 = 0x1;
        public static final int VALUE_2 = 0x2;
        public static final int VALUE_3 = 0x3;

        public static final int VALUE_4 = 0x4;
        public static final int VALUE_5 = 0x5;
        public static final int VALUE_6 = 0x6;
        public static final int VALUE_7 = 0x7;
        public static final int VALUE_8 = 0x8;

        /**
         * The content URI of the uploads table.
         */
        public static final Uri UPLOADS_URI = Uri.withAppendedPath(CONTENT_URI, "skydroid_uploads");

        /**
         * The MIME type of a list of uploads.
         */
        public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.valvavan.media_uploads";

        /**
         * The MIME type of a single upload.
         */
        public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.valvavan.media_upload";

        /**
         * The MIME type of an upload transaction.
         */
        public static final String CONTENT_TYPE_TRANSACTION = "vnd.android.cursor.transaction/vnd.valvavan.media_upload";
    }
}
