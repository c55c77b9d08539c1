/*
 * Queues writes to the uploads table of a content provider and runs them one at a time on a
 * dedicated background thread, so the callers' threads do no provider writes except the delete in
 * setSuspended. Each public method packs its arguments into an UploadWorkerEntry and sends it to a
 * Handler as a Message tagged with an operation code. The Handler's callback then does a bulk
 * insert, or updates status or network_flags, targeting item URIs by id, an application_id
 * selection, a transaction_id selection (resume only) or no selection. The stopped flag, changed
 * only by setSuspended, makes every enqueue method return early, while queryUploads ignores it.
 * Connectivity events trigger a retry action on UploadService.
 */
package com.valvavan.skydroid.manager;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.events.NetworkConnectivityEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.upload.UploadService;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.UploadInfo;

import java.util.List;

/**
 * Process-wide singleton reached through getInstance; all enqueue methods are synchronized on this
 * instance, so the stopped check and the message removal and send happen atomically with respect
 * to each other.
 */
public class UpUploadManager
{
    /**
     * Operation codes for Message.what; the callback switches on them, and removeMessages uses
     * them to drop still-queued requests of the same kind.
     */
    private static final int MSG_INSERT = 1;
    private static final int MSG_PAUSE = 2;
    private static final int MSG_RESUME = 3;
    private static final int MSG_FAIL = 4;
    private static final int MSG_NETWORK_FLAGS = 5;

    /**
     * Both belong to the worker thread started in the constructor; every queued operation runs on
     * this looper.
     */
    private Looper looper;
    private Handler handler;

    /**
     * Read by the enqueue methods under the instance lock; when true, new requests are dropped
     * silently.
     */
    private boolean stopped;

    /**
     * Runs once, from Holder's class initialisation. The callback and networkListener field
     * initializers have already run before this body, so neither is null when passed in. getLooper
     * waits until the started thread has prepared its looper.
     */
    private UpUploadManager()
    {
        HandlerThread workerThread = new HandlerThread("UploadManager[UploadWorker]");
        workerThread.start();
        looper = workerThread.getLooper();
        handler = new Handler(looper, callback);

        SkydroidEventBus.getInstance().register(networkListener, NetworkConnectivityEvent.class);
    }

    /**
     * Runs on the worker thread, in the order messages were sent; returning true marks each
     * message as handled.
     */
    private Handler.Callback callback = new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            int what = msg.what;

            // Every message sent by this class carries an entry, so the cast does not fail for
            // these operation codes.
            UploadWorkerEntry entry = (UploadWorkerEntry)msg.obj;

            Context context;
            ContentResolver cr;
            long[] ids;
            String applicationId;
            Uri uri;

            ContentValues values;
            int status;

            switch (what)
            {
                case MSG_INSERT:
                    context = entry.context;
                    List<UploadInfo> uploads = entry.uploadInfos;

                    uri = MediaContract.Uploads.UPLOADS_URI;

                    // The batch has exactly one slot per list element, and index i of the list
                    // fills slot i.
                    final int NUM_INFOS = uploads.size();
                    ContentValues[] batch = new ContentValues[NUM_INFOS];
                    for (int i = 0; i < NUM_INFOS; i++) {
                        final UploadInfo uploadInfo = uploads.get(i);
                        if (uploadInfo != null) {
                            batch[i] = uploadInfo.toContentValues();
                        }
                    }

                    // All rows go to the provider in one bulkInsert call; the returned row count
                    // is not used.
                    context.getContentResolver().bulkInsert(uri, batch);
                    break;
                case MSG_PAUSE:
                    context = entry.context;
                    ids = entry.ids;
                    applicationId = entry.applicationId;

                    // Updates that are not by id go to the "in_progress" sub-path of the uploads URI.
                    // Per-id updates use the item URI built from UPLOADS_URI.
                    uri = Uri.withAppendedPath(MediaContract.Uploads.UPLOADS_URI, "in_progress");
                    // One ContentValues instance is reused for every per-id update below.
                    values = new ContentValues();
                    status = MediaContract.Status.STATUS_301;
                    values.put("status", status);

                    cr = context.getContentResolver();
                    // Target precedence: ids first, then applicationId, then every row under the
                    // in_progress path. For example, pauseByIds(ctx, 4, 7) issues two updates, on
                    // UPLOADS_URI with /4 and then /7 appended.
                    if (ids != null && ids.length > 0)
                    {
                        for (long id : ids)
                        {
                            cr.update(ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, id), values, null, null);
                        }
                    }
                    else if (applicationId != null && applicationId.length() > 0)
                    {
                        cr.update(uri, values, "application_id=?", new String[] {applicationId});
                    }
                    else
                    {
                        // pauseAll arrives here, because its entry carries neither ids nor an
                        // applicationId.
                        cr.update(uri, values, null, null);
                    }
                    break;
                case MSG_RESUME:
                    context = entry.context;
                    ids = entry.ids;
                    applicationId = entry.applicationId;
                    // Only resume reads transactionId; the other operations never set or use it.
                    String transactionId = entry.transactionId;

                    // Updates that are not by id go to the "paused" sub-path of the uploads URI.
                    uri = Uri.withAppendedPath(MediaContract.Uploads.UPLOADS_URI, "paused");
                    values = new ContentValues();
                    status = MediaContract.Status.STATUS_101;
                    values.put("status", status);

                    cr = context.getContentResolver();
                    // Precedence here is ids, then applicationId, then transactionId, then every
                    // row under the paused path; only the first non-empty target is used.
                    if (ids != null && ids.length > 0)
                    {
                        for (long id : ids)
                        {
                            cr.update(ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, id), values, null, null);
                        }
                    }
                    else if (applicationId != null && applicationId.length() > 0)
                    {
                        cr.update(uri, values, "application_id=?", new String[] {applicationId});
                    }
                    else if (transactionId != null && transactionId.length() > 0)
                    {
                        cr.update(uri, values, "transaction_id=?", new String[] {transactionId});
                    }
                    else
                    {
                        cr.update(uri, values, null, null);
                    }
                    break;
                case MSG_FAIL:
                    context = entry.context;
                    ids = entry.ids;
                    applicationId = entry.applicationId;

                    // Fail targets the same in_progress sub-path as pause, but writes STATUS_604.
                    uri = Uri.withAppendedPath(MediaContract.Uploads.UPLOADS_URI, "in_progress");
                    values = new ContentValues();
                    status = MediaContract.Status.STATUS_604;
                    values.put("status", status);

                    cr = context.getContentResolver();
                    if (ids != null && ids.length > 0)
                    {
                        for (long id : ids)
                        {
                            cr.update(ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, id), values, null, null);
                        }
                    }
                    else if (applicationId != null && applicationId.length() > 0)
                    {
                        cr.update(uri, values, "application_id=?", new String[] {applicationId});
                    }
                    else
                    {
                        cr.update(uri, values, null, null);
                    }
                    break;
                case MSG_NETWORK_FLAGS:
                    context = entry.context;
                    ids = entry.ids;
                    applicationId = entry.applicationId;
                    // networkFlags defaults to 0 in the Builder, but every setNetworkFlags variant
                    // sets it explicitly.
                    int flags = entry.networkFlags;

                    // Unlike the status updates, network flag updates without ids go to the base
                    // uploads URI, not to a sub-path.
                    uri = MediaContract.Uploads.UPLOADS_URI;
                    values = new ContentValues();
                    values.put("network_flags", flags);

                    cr = context.getContentResolver();
                    // Same precedence as the pause and fail updates: ids, then applicationId, then
                    // every row.
                    if (ids != null && ids.length > 0)
                    {
                        for (long id : ids)
                        {
                            cr.update(ContentUris.withAppendedId(MediaContract.Uploads.UPLOADS_URI, id), values, null, null);
                        }
                    }
                    else if (applicationId != null && applicationId.length() > 0)
                    {
                        cr.update(uri, values, "application_id=?", new String[] {applicationId});
                    }
                    else
                    {
                        cr.update(uri, values, null, null);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Dispatches the retry action with the application instance as context whenever the event
     * reports a connection or a connection change.
     */
    private final SkydroidEventListener<NetworkConnectivityEvent> networkListener = event -> {
        if (event.isConnected() || event.isConnectionChanged()) {
            UploadService.dispatchAction(
                    SkydroidApplication.getInstance(),
                    "com.valvavan.skydroid.upload.UploadService.ACTION_RETRY_UPLOAD");
        }
    };

    /**
     * The instance is created on the first call, when Holder is initialised; the JVM's class
     * initialisation makes that creation happen once, even across threads.
     */
    public static UpUploadManager getInstance()
    {
        return Holder.instance;
    }

    private static final class Holder
    {
        private static final UpUploadManager instance = new UpUploadManager();
    }

    /**
     * The list is stored by reference and read later on the worker thread, so the caller should
     * not change it until the insert has run. A null or empty list is ignored.
     */
    public synchronized void insertUploads(Context context, List<UploadInfo> uploadInfos)
    {
        if (uploadInfos == null || uploadInfos.size() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .uploads(uploadInfos)
                .build();
        handler.obtainMessage(MSG_INSERT, entry).sendToTarget();
    }

    public synchronized void pauseAll(Context context)
    {
        if (stopped) return;

        // Clears every still-queued pause and resume request, including by-id and by-application
        // ones, before queuing this one. For example, if resumeByIds(ctx, 5) is still pending when
        // pauseAll is called, that resume never runs.
        handler.removeMessages(MSG_RESUME);
        handler.removeMessages(MSG_PAUSE);
        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .build();
        handler.obtainMessage(MSG_PAUSE, entry).sendToTarget();
    }

    /**
     * Unlike pauseAll, this cancels nothing, so successive by-id requests each run in order.
     */
    public synchronized void pauseByIds(Context context, long... ids)
    {
        if (ids == null || ids.length == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .ids(ids)
                .build();
        handler.obtainMessage(MSG_PAUSE, entry).sendToTarget();
    }

    public synchronized void pauseByApplication(Context context, String applicationId)
    {
        if (applicationId == null || applicationId.length() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .applicationId(applicationId)
                .build();
        handler.obtainMessage(MSG_PAUSE, entry).sendToTarget();
    }

    public synchronized void resumeAll(Context context)
    {
        if (stopped) return;

        // Mirrors pauseAll: pending pause and resume requests of every scope are dropped, so this
        // resume runs after anything already executing.
        handler.removeMessages(MSG_RESUME);
        handler.removeMessages(MSG_PAUSE);
        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .build();
        handler.obtainMessage(MSG_RESUME, entry).sendToTarget();
    }

    public synchronized void resumeByIds(Context context, long... ids)
    {
        if (ids == null || ids.length == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .ids(ids)
                .build();
        handler.obtainMessage(MSG_RESUME, entry).sendToTarget();
    }

    public synchronized void resumeByApplication(Context context, String applicationId)
    {
        if (applicationId == null || applicationId.length() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .applicationId(applicationId)
                .build();
        handler.obtainMessage(MSG_RESUME, entry).sendToTarget();
    }

    /**
     * The only enqueue method that sets transactionId; the callback applies it only when the entry
     * has no ids and no applicationId.
     */
    public synchronized void resumeByTransaction(Context context, String transactionId)
    {
        if (transactionId == null || transactionId.length() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .transactionId(transactionId)
                .build();
        handler.obtainMessage(MSG_RESUME, entry).sendToTarget();
    }

    public synchronized void failAll(Context context)
    {
        if (stopped) return;

        // Drops only pending fail requests; queued pause and resume messages still run.
        handler.removeMessages(MSG_FAIL);
        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .build();
        handler.obtainMessage(MSG_FAIL, entry).sendToTarget();
    }

    public synchronized void failByIds(Context context, long... ids)
    {
        if (ids == null || ids.length == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .ids(ids)
                .build();
        handler.obtainMessage(MSG_FAIL, entry).sendToTarget();
    }

    public synchronized void failByApplication(Context context, String applicationId)
    {
        if (applicationId == null || applicationId.length() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .applicationId(applicationId)
                .build();
        handler.obtainMessage(MSG_FAIL, entry).sendToTarget();
    }

    public synchronized void setNetworkFlags(Context context, int networkFlags)
    {
        if (stopped) return;

        // Also drops pending by-id and by-application network-flag updates, leaving only this
        // all-rows update queued.
        handler.removeMessages(MSG_NETWORK_FLAGS);
        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .networkFlags(networkFlags)
                .build();
        handler.obtainMessage(MSG_NETWORK_FLAGS, entry).sendToTarget();
    }

    public synchronized void setNetworkFlagsByIds(Context context, int networkFlags, long...ids)
    {
        if (ids == null || ids.length == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .networkFlags(networkFlags)
                .ids(ids)
                .build();
        handler.obtainMessage(MSG_NETWORK_FLAGS, entry).sendToTarget();
    }

    public synchronized void setNetworkFlagsByApplication(Context context,
                                                          int networkFlags,
                                                          String applicationId)
    {
        if (applicationId == null || applicationId.length() == 0 || stopped) return;

        UploadWorkerEntry entry = new UploadWorkerEntry.Builder(context)
                .networkFlags(networkFlags)
                .applicationId(applicationId)
                .build();
        handler.obtainMessage(MSG_NETWORK_FLAGS, entry).sendToTarget();
    }

    /**
     * Sets the flag in either direction, so passing false lets enqueue methods accept requests
     * again. Every queued message is removed, but an operation already running on the worker still
     * finishes. The delete of all rows at UPLOADS_URI runs on the caller's thread, whatever the
     * value of suspend.
     */
    public synchronized void setSuspended(Context context, boolean suspend)
    {
        stopped = suspend;
        handler.removeMessages(MSG_INSERT);
        handler.removeMessages(MSG_PAUSE);
        handler.removeMessages(MSG_RESUME);
        handler.removeMessages(MSG_FAIL);
        handler.removeMessages(MSG_NETWORK_FLAGS);

        ContentResolver cr = context.getContentResolver();
        cr.delete(MediaContract.Uploads.UPLOADS_URI, null, null);
    }

    /**
     * Not gated by stopped and runs on the caller's thread. Rows come back in ascending status
     * order, and the caller owns the returned Cursor and must close it.
     */
    public synchronized Cursor queryUploads(Context context)
    {
        ContentResolver cr = context.getContentResolver();
        return cr.query(MediaContract.Uploads.UPLOADS_URI,
                        null,
                        null,
                        null,
                        "status ASC");
    }

    /**
     * Holds the arguments of one queued operation; fields the caller does not set keep their
     * defaults (null, or 0 for networkFlags), which the callback treats as "not given".
     */
    private static final class UploadWorkerEntry
    {
        private Context context;
        private List<UploadInfo> uploadInfos;
        private long[] ids;
        private int networkFlags;
        private String applicationId;
        private String transactionId;

        private UploadWorkerEntry(Builder builder)
        {
            context = builder.context;
            uploadInfos = builder.uploadInfos;
            ids = builder.ids;
            networkFlags = builder.networkFlags;
            applicationId = builder.applicationId;
            transactionId = builder.transactionId;
        }

        static class Builder
        {
            private Context context;
            private List<UploadInfo> uploadInfos;
            private long[] ids;
            private int networkFlags;
            private String applicationId;
            private String transactionId;

            /**
             * Only the application context is kept, so an entry waiting in the queue does not hold
             * a shorter-lived context such as an Activity.
             */
            Builder(Context context)
            {
                this.context = context.getApplicationContext();
            }

            Builder uploads(List<UploadInfo> uploadInfos)
            {
                this.uploadInfos = uploadInfos;
                return this;
            }

            Builder ids(long... ids)
            {
                this.ids = ids;
                return this;
            }

            Builder applicationId(String applicationId)
            {
                this.applicationId = applicationId;
                return this;
            }

            Builder transactionId(String transactionId)
            {
                this.transactionId = transactionId;
                return this;
            }

            Builder networkFlags(int networkFlags)
            {
                this.networkFlags = networkFlags;
                return this;
            }

            UploadWorkerEntry build()
            {
                return new UploadWorkerEntry(this);
            }
        }
    }
}
