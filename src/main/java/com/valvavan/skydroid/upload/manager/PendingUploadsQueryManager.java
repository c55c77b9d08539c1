/*
 * Lists up to 100 upload entries in statuses STATUS_101, 402, 401, 421 and 201, optionally limited
 * to one collection tag, and turns each into an UpShotDocumentItem. queryPendingUploads queries
 * the uploads provider in buildSortOrder order. For each row, loadDocumentItem re-reads the media
 * item behind the row's MediaStore URI and builds the item from a photo or video record. Rows
 * whose media cannot be read are skipped, so the result can be shorter than the row count.
 */
package com.valvavan.skydroid.upload.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MediaMetadataRecord;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.MediaStoreUploadInfo;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.core.UpException;
import valvavan.views.ViewId;

public class PendingUploadsQueryManager {

    private static final String TAG = PendingUploadsQueryManager.class.getSimpleName();

    /**
     * A null collectionTag drops the tag clause and matches the five statuses across all
     * collections. Any exception is logged, and the items built so far are returned.
     */
    public static List<UpShotDocumentItem> queryPendingUploads(Context context, String collectionTag) {

        List<UpShotDocumentItem> result = Lists.newArrayList();

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        String selection;
        String[] whereArgs;
        if (collectionTag != null) {
            // The status alternatives are parenthesised so the tag condition applies to each of
            // them; whereArgs must follow the placeholder order, tag first.
            selection = String.format(
                    "%s=? AND (%s=? OR %s=? OR %s=? OR %s=? OR %s=?)",
                    "collection_tag", "status", "status",
                    "status", "status", "status"
            );
            whereArgs = new String[]{
                    collectionTag,
                    Integer.toString(MediaContract.Status.STATUS_101),
                    Integer.toString(MediaContract.Status.STATUS_402),
                    Integer.toString(MediaContract.Status.STATUS_401),
                    Integer.toString(MediaContract.Status.STATUS_421),
                    Integer.toString(MediaContract.Status.STATUS_201)
            };
        } else {
            selection = String.format(
                    "%s=? OR %s=? OR %s=? OR %s=? OR %s=?",
                    "status", "status", "status",
                    "status", "status"
            );

            whereArgs = new String[]{
                    Integer.toString(MediaContract.Status.STATUS_101),
                    Integer.toString(MediaContract.Status.STATUS_402),
                    Integer.toString(MediaContract.Status.STATUS_401),
                    Integer.toString(MediaContract.Status.STATUS_421),
                    Integer.toString(MediaContract.Status.STATUS_201)
            };
        }

        try {
            // The LIMIT is appended to the sort order string because this ContentResolver.query
            // overload takes no separate limit argument.
            String sortOrder = buildSortOrder() + " LIMIT " + 100;

            cursor = cr.query(MediaContract.Uploads.UPLOADS_URI, null, selection, whereArgs, sortOrder);

            if (cursor != null) {

                cursor.moveToFirst();

                for (int i = 0; i < cursor.getCount(); i++) {
                    MediaStoreUploadInfo info = new MediaStoreUploadInfo(cursor);

                    Uri uri = info.getMediaStoreUri();

                    // When the row has a collection tag, it is parsed into a ViewId and applied to
                    // the built item.
                    ViewId viewId = info.getCollectionTag() != null ?
                            ViewId.fromString(info.getCollectionTag()) :
                            null;

                    UpShotDocumentItem page = loadDocumentItem(context, uri, viewId);

                    if (page != null) {
                        result.add(page);
                    }

                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            UpLog.warn(TAG, "Exception Pending uploads", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;

    }

    private static String buildSortOrder() {
        // Highest priority first, then newest transaction id, type ascending, most recently
        // updated, and finally media store id ascending as the tie-break.
        return "priority" + " DESC" + ", " + "transaction_id" + " DESC" + ", " + "type" + " ASC, " + "last_updated" + " DESC" + ", " + "media_store_id" + " ASC";
    }

    /**
     * Returns null when the URI yields no row, when its mime type is missing or neither image nor
     * video, or when UpShotDocumentItem.create throws UpException.
     */
    private static UpShotDocumentItem loadDocumentItem(
            Context context,
            Uri uri,
            ViewId collectionViewId) {

        String mimeType = DocumentMetadataRecord.getMimeType(context, uri);

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

        UpShotDocumentItem page = null;

        if (cursor != null) {

            try {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    MediaMetadataRecord record = null;
                    if (mimeType != null && mimeType.startsWith("image/")) {
                        record = LocalPhotoDatabase.readRecord(cursor, LocalPhotoDatabase.getColumnIndices(cursor));
                    } else if (mimeType != null && mimeType.startsWith("video/")) {
                        record = LocalVideoDatabase.readRecord(cursor, LocalVideoDatabase.getColumnIndices(cursor));
                    }
                    cursor.close();
                    if (record != null) {
                        try {
                            page = UpShotDocumentItem.create(record);
                            if (collectionViewId != null) {
                                page.setViewId(collectionViewId);
                            }
                        } catch (UpException e) {
                            e.printStackTrace();
                        }
                    }

                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return page;
    }
}
