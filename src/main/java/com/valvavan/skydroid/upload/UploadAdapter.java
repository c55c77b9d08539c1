/*
 * Shows upload records from a cursor as list rows. newView inflates the row layout and attaches a
 * ViewHolder, and bindView passes the cursor to that holder. The holder fills in the title,
 * last-updated time, status icon, error line, network-flag icons and a media-store thumbnail.
 * Thumbnails load in LoadThumbnailTask. The ImageView's tag holds the media-store id the row
 * currently wants, so a result that arrives after the view was reused for another row is dropped.
 * Tapping a row searches the home view using the ids or content hash kept from the last bind, and
 * shows the first match in a dialog.
 */
package com.valvavan.skydroid.upload;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;
import valvavan.unhapi.queries.AdvancedSearchQuery;
import valvavan.unhapi.queries.AdvancedSearchQueryResult;
import valvavan.views.ViewId;

/**
 * Adapter for Upload info
 */
public class UploadAdapter extends SimpleCursorAdapter {

    private static final String TAG = UploadAdapter.class.getSimpleName();
    /**
     * Column names given to SimpleCursorAdapter as its "from" list. The "to" view ids are null,
     * because ViewHolder.bind does all the binding itself.
     */
    private static final String[] PROJECTION;

    static {
        String[] projection = new String[]{
                "application_id",
                "control",
                "status",
                "current_bytes",
                "last_updated",
                "network_flags",
                "title",
                "type",
                "upload_type",
                "doc_id",
                "rev_id",
                "branch_id"
        };

        // Copying through a list gives an array with the same twelve names in the same order.
        List<String> projectionList = new ArrayList<>(Arrays.asList(projection));
        PROJECTION = projectionList.toArray(new String[projectionList.size()]);
    }

    private final LayoutInflater inflater;

    /**
     * Layout id 0 and a null cursor: rows come from newView, and a cursor must be supplied later
     * before anything shows. Flags 0 turn off the adapter's automatic requery.
     */
    public UploadAdapter(Context context) {
        //noinspection deprecation
        super(context, 0, null, PROJECTION, null, 0);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to parent, because the list view adds the returned row
        // itself.
        View view = inflater.inflate(R.layout.view_upload_row, parent, false);
        // The holder is stored on the view once, so bindView can reuse its looked-up child views
        // on every rebind.
        view.setTag(new ViewHolder(view));
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // A view without a holder, meaning one not made by newView, is left unbound instead of
        // failing the cast target.
        if (viewHolder != null) {
            viewHolder.bind(cursor);
        }
    }

    /**
     * Caches a row's child views and the record keys from its latest bind. Because rows are
     * reused, every field is overwritten on each bind.
     */
    private static final class ViewHolder {
        private final TextView titleView;
        private final TextView lastUpdatedView;
        private final TextView errorView;

        private final ImageView thumbnailView;
        private final ImageView statusView;
        private final ImageView mobileFlagsView;
        private final ImageView wifiFlagsView;
        // for debugging
        private String docId, revId, branchId;
        /**
         * The keys are written by bind and read by the click listener when a click happens, so a
         * click always sees the row's most recent record.
         */
        private ContentHash contentHash;

        ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.upload_row_title);
            lastUpdatedView = (TextView) view.findViewById(R.id.upload_row_last_updated_timestamp);
            errorView = (TextView) view.findViewById(R.id.upload_row_error);

            thumbnailView = (ImageView) view.findViewById(R.id.upload_row_thumbnail);
            statusView = (ImageView) view.findViewById(R.id.upload_row_status);
            mobileFlagsView = (ImageView) view.findViewById(R.id.upload_network_flags_mobile);
            wifiFlagsView = (ImageView) view.findViewById(R.id.upload_network_flags_wifi);

            // Set once per view when the holder is built. It reads the holder's current fields,
            // not values captured at creation.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Open some information dialog
                    UpLog.info(TAG, "DOCID: " + docId);
                    UpLog.info(TAG, "REVID: " + revId);
                    UpLog.info(TAG, "BRACNHID: " + branchId);
                    UpLog.info(TAG, "ContentHash: " + contentHash);
                    // A lookup needs either all three ids or a content hash. For example, docId
                    // and branchId present with revId null still works if the hash is set, because
                    // the query then uses the hash.
                    if ((docId == null || revId == null || branchId == null) && contentHash == null) {
                        UpLog.logWarn("Did not get docid/revid/branchid/contenthash, cannot load more information about the record");
                        return;
                    }

                    // Takes a snapshot of the fields, so a rebind of this reused row during the
                    // background query cannot change which record is looked up.
                    final String qDocId = docId, qRevId = revId, qBranchId = branchId;
                    final ContentHash qContentHash = contentHash;
                    new SkydroidAsyncTask<Void, Void, AdvancedSearchQueryResult>() {
                        @Override
                        protected AdvancedSearchQueryResult doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... params) {
                            ViewId viewId = valvavan.getHomeViewId();
                            try {
                                UpLog.info(TAG, "Querying ...");

                                // Builds a sub-query named "q" in the home view that returns the
                                // default attributes plus the extractor version and extractor
                                // error keys.
                                AdvancedSearchQuery.SubQueryBuilder subQuery = AdvancedSearchQuery.newQuery()
                                                                                                  .subQueryInView("q", viewId)
                                                                                                  .withDefaultAttributes()
                                                                                                  .addAttributes(
                                                                                                          MetadataKey.EXTRACTOR_VERSION_V2,
                                                                                                          MetadataKey.EXTRACTOR_ERROR);

                                // The three ids are preferred. The content hash, as a hex string,
                                // is used only when any id is missing.
                                if (qDocId != null && qRevId != null && qBranchId != null) {
                                    subQuery = subQuery.addPredicate(MetadataKey.DOC_ID, AdvancedSearchQuery.PredicateOperator.EQUAL, qDocId)
                                                       .addPredicate(MetadataKey.REV_ID, AdvancedSearchQuery.PredicateOperator.EQUAL, qRevId)
                                                       .addPredicate(MetadataKey.BRANCH_ID, AdvancedSearchQuery.PredicateOperator.EQUAL, qBranchId);
                                } else if (qContentHash != null) {
                                    subQuery = subQuery.addPredicate(MetadataKey.CONTENT_HASH_V2, AdvancedSearchQuery.PredicateOperator.EQUAL, qContentHash.getAsHexString());
                                } else {
                                    return null;
                                }

                                // Limited to one result and run against the account's file system.
                                // A failure surfaces as the IOException caught below.
                                List<AdvancedSearchQueryResult> results = subQuery
                                                                                  .setLimit(1)
                                                                                  .addToQuery()
                                                                                  .execute(valvavan.getUpFs());


                                UpLog.info(TAG, "Got " +  results.size() + " records");
                                int index = 0;
                                for (AdvancedSearchQueryResult result : results) {
                                    ++index;
                                    UpLog.info(TAG, " ---- record #" + index + ": " + result);
                                }

                                UpLog.info(TAG, "Done");

                                // Only the first record is shown. An empty list gives null, and
                                // the dialog then reads "No result found".
                                if (results.size() > 0) {
                                    return results.get(0);
                                } else {
                                    return null;
                                }
                            } catch (IOException e) {
                                // The exception is only logged. Execution falls through to return
                                // null, so the user sees "No result found" rather than an error.
                                UpLog.logWarn(TAG, e);
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(AdvancedSearchQueryResult result) {
                            showResultInfo(result);
                        }

                        protected void showResultInfo(AdvancedSearchQueryResult result) {
                            final String info = (result == null ?
                                    "No result found" : ("" + result.getValues()));
                            // The row's context is cast to Activity, so the list must be inflated
                            // with an Activity context or the cast throws ClassCastException.
                            AlertHelper.showConfirmation((Activity) v.getContext(), "Document information:", info, null, null);
                        }
                    }.execute();
                }
            });
        }
        private void bind(Cursor cursor) {
            titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

            long lastUpdated = cursor.getLong(cursor.getColumnIndexOrThrow("last_updated"));
            // A stored value of 0 means no timestamp, and clears the text so a reused row does not
            // keep another record's time.
            if (lastUpdated != 0) {
                Date lastUpdatedDate = new Date(lastUpdated);
                lastUpdatedView.setText(DocumentItemHelper.dateToNiceString(lastUpdatedDate, true));
            } else {
                lastUpdatedView.setText("");
            }

            // Checks run in order and the first match wins. STATUS_401 and STATUS_402 satisfy both
            // the pending and paused checks, but show the clock because pending is tested first. A
            // status matching none of the checks leaves statusView's current image unchanged.
            final int status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
            if (isUploadingStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_upload);
            } else if (isPendingStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_clock);
            } else if (isCompletedStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_tick);
            } else if (isPausedStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_playback_pause);
            }  else if (isHaltedStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_halt);
            } else if (isFailedStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_warning);
            } else if (isVerifiedStatus(status)) {
                statusView.setImageResource(R.drawable.ic_action_check);
            }

            // show a "not found" error for uploads not found in the home view
            if (status == MediaContract.Status.STATUS_502) {
                // STATUS_502 also passes isCompletedStatus, so such a row shows the tick icon
                // together with this text.
                errorView.setText("Not found in home view");
            } else {
                errorView.setText("");
            }

            // A negative id skips thumbnail loading even for images and videos.
            long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow("media_store_id"));
            int mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
            // 1 = photo, 3 = video
            if ((mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) && mediaId >= 0) {
                // support uploads from media store
                thumbnailView.setTag(mediaId);
                // The tag is set before the task starts, and the old bitmap is cleared, so a
                // reused row shows nothing until its own thumbnail arrives.
                thumbnailView.setImageBitmap(null);
                // A new task starts on every bind. Older tasks for this view keep running, and
                // their results are filtered out by the tag check in onPostExecute.
                new LoadThumbnailTask(thumbnailView, mediaId, mediaType)
                        .execute();
            } else {
                // but nothing else
                thumbnailView.setTag(new Long(-1));
                // A tag of -1 never equals a task's id, because tasks are created only for ids of
                // 0 or more, so any pending task for this view discards its result.
                thumbnailView.setImageBitmap(null);
            }

            // Bitmask column. BIT_1 controls the wifi icon and BIT_2 the mobile icon. With both
            // bits set both icons are visible, and with neither set both are gone.
            int networkFlags = cursor.getInt(cursor.getColumnIndexOrThrow("network_flags"));

            if ((networkFlags & MediaContract.NetworkFlag.BIT_1) > 0) {
                wifiFlagsView.setVisibility(View.VISIBLE);
            } else {
                wifiFlagsView.setVisibility(View.GONE);
            }

            if ((networkFlags & MediaContract.NetworkFlag.BIT_2) > 0) {
                mobileFlagsView.setVisibility(View.VISIBLE);
            } else {
                mobileFlagsView.setVisibility(View.GONE);
            }

            // for debugging
            docId = cursor.getString(cursor.getColumnIndexOrThrow("doc_id"));
            revId = cursor.getString(cursor.getColumnIndexOrThrow("rev_id"));
            branchId = cursor.getString(cursor.getColumnIndexOrThrow("branch_id"));
            // The hex text is decoded into a ContentHash. A null column clears the field, so a
            // reused row cannot query with the previous record's hash.
            final String contentHashString = cursor.getString(cursor.getColumnIndexOrThrow("content_hash"));
            if (contentHashString != null) {
                contentHash = ContentHash.fromHexString(contentHashString);
            } else {
                contentHash = null;
            }

        }


        private boolean isUploadingStatus(int status) {
            return status == MediaContract.Status.STATUS_201;
        }

        /**
         * STATUS_401 and STATUS_402 are also listed in isPausedStatus, but bind never reaches that
         * check for them.
         */
        private boolean isPendingStatus(int status) {
            return status == MediaContract.Status.STATUS_101
                    || status == MediaContract.Status.STATUS_402
                    || status == MediaContract.Status.STATUS_401;
        }

        /**
         * Includes STATUS_502, the status bind also labels "Not found in home view".
         */
        private boolean isCompletedStatus(int status) {
            return status == MediaContract.Status.STATUS_501
             || status == MediaContract.Status.STATUS_502;
        }

        private boolean isPausedStatus(int status) {
            return status == MediaContract.Status.STATUS_301
                    || status == MediaContract.Status.STATUS_402
                    || status == MediaContract.Status.STATUS_401;
        }

        private boolean isVerifiedStatus(int status) {
            return status == MediaContract.Status.STATUS_550;
        }

        private boolean isHaltedStatus(int status) {
            return status == MediaContract.Status.STATUS_604;
        }

        private boolean isFailedStatus(int status) {
            return status == MediaContract.Status.STATUS_601
                    || status == MediaContract.Status.STATUS_602
                    || status == MediaContract.Status.STATUS_603;
        }
    }

    /**
     * Loads a micro-size media-store thumbnail for one image or video in the background, and
     * applies it only if the target view still wants that media id.
     */
    private static final class LoadThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

        private ImageView thumbnailView;
        private long mediaStoreId;
        private int mediaType;


        LoadThumbnailTask(ImageView imageView, long mid, int mtype) {
            thumbnailView = imageView;
            mediaStoreId = mid;
            mediaType = mtype;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap = null;
            // Any media type other than image or video returns null, which onPostExecute treats as
            // no thumbnail.
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(thumbnailView.getContext().getContentResolver(),
                        mediaStoreId,
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                        null);
            } else if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(thumbnailView.getContext().getContentResolver(),
                        mediaStoreId,
                        MediaStore.Video.Thumbnails.MICRO_KIND,
                        null);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // The tag is unboxed and compared numerically with the id, so it must be a
                // non-null Long; bind always sets one before starting a task.
                if ((Long) thumbnailView.getTag() == mediaStoreId) {
                    thumbnailView.setImageBitmap(bitmap);
                }
            } else if ((Long) thumbnailView.getTag() == mediaStoreId) {
                thumbnailView.setImageBitmap(null);
            }
        }
    }
}
