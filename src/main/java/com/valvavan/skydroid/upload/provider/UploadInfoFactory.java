/*
 * Picks the UploadInfo implementation for the cursor's current row from its upload_type code,
 * returning null when there is no usable row.
 */
package com.valvavan.skydroid.upload.provider;

import android.database.Cursor;

/**
 * Factory to construct the appropriate UploadInfo object.
 */
public class UploadInfoFactory {

    public static UploadInfo create(Cursor cursor) {
        // Catches a null cursor, one not yet moved to a row, or one past its last row, including
        // an empty cursor.
        if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }

        MediaContract.UploadType uploadType =
                MediaContract.UploadType.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("upload_type")));
        switch (uploadType) {
            case MEDIA_STORE_TYPE:
                return new MediaStoreUploadInfo(cursor);

            case FILE_TYPE:
                return new FileUploadInfo(cursor);
        }

        return null;
    }
}
