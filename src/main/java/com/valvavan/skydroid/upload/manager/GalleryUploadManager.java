/*
 * Scans the device's local photo and video records, or the records behind specific content URIs,
 * and turns each file into an upload entry under the AUTO application key. Both background tasks
 * feed records into enqueueRecords, which first loads the recorded uploads keyed by absolute file
 * path. For a file that already has an upload-ready entry, the file is rehashed and marked as an
 * updated revision when its modification check passes. A file with no recorded entry is hashed and
 * collected into batches of BATCH_SIZE. Each batch goes to a DuplicateDetector, whose callback
 * builds one MediaStoreUploadInfo per hash, links it to an existing document when the detector
 * reports one, and inserts it through UpUploadManager.
 */
package com.valvavan.skydroid.upload.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.valvavan.fw.util.ContentHasher;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.settings.SettingChangedEvent;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.DuplicateDetector;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MediaMetadataRecord;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.UploadService;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.MediaStoreUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfoFactory;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Measure;
import com.valvavan.util.UpLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvavan.core.UpException;
import valvavan.document.UpDocument;
import valvavan.hapi.ContentHash;
import valvavan.unhapi.DuplicateRevisionRecord;
import valvavan.upload.ImportSourceType;

/**
 * Class responsible for pushing gallery photos to server.
 */
public final class GalleryUploadManager extends AbstractCameraUploadManager {
    private static final String TAG = "GalleryUploadManager";

    private static final boolean DEBUG = false;

    public static final String IMAGE_MIME_PREFIX = "image/";

    public static final String VIDEO_MIME_PREFIX = "video/";

    /**
     * Number of newly hashed records gathered before a duplicate check is sent; with 60 new files,
     * checks run after the 25th and the 50th, and the last 10 are checked after the loop.
     */
    private static final int BATCH_SIZE = 25;

    /**
     * The singleton instance.
     */

    private static class InstanceHolder {

        /**
         * The holder-class idiom creates the instance on the first getInstance call, and JVM class
         * initialisation makes that creation thread-safe.
         */
        private static GalleryUploadManager INSTANCE = new GalleryUploadManager();

    }

    public static GalleryUploadManager getInstance() {
        return GalleryUploadManager.InstanceHolder.INSTANCE;
    }

    private GalleryUploadManager() {
        super();
    }

    @Override
    public void start() {
        // Application keys are the package name, a dot and the type's string form, the same format
        // used by stop, pause and the entries created in DuplicateRecordCheckCallback.
        UpUploadManager.getInstance().resumeByApplication(getContext(), getContext().getPackageName() + "." +
                UploadInfo.Type.CAMERA);

        UpUploadManager.getInstance().resumeByApplication(getContext(), getContext().getPackageName() + "." +
                UploadInfo.Type.AUTO);

    }

    @Override
    public void stop() {

        // Mirrors start(): pauses the same two application keys that start() resumed.
        UpUploadManager.getInstance().pauseByApplication(getContext(), getContext().getPackageName() + "." +
                UploadInfo.Type.CAMERA);

        UpUploadManager.getInstance().pauseByApplication(
                getContext(),
                getContext().getPackageName() + "." + UploadInfo.Type.AUTO);

        // After both keys are paused, UploadService is sent an action string that asks it to
        // cancel its notification.
        UploadService.dispatchAction(getContext(),
                "com.valvavan.skydroid.upload.UploadService.ACTION_CANCEL_NOTIFICATION");

    }

    /**
     * Delegates to pause, so cancelling calls failByApplication on the CAMERA and AUTO keys rather
     * than pausing them.
     */
    public void cancelAll() {
        pause();
    }

    @Override
    public void pause() {

        UpUploadManager.getInstance().failByApplication(getContext(),
                getContext().getPackageName() + "." + UploadInfo.Type.CAMERA);

        UpUploadManager.getInstance().failByApplication(getContext(),
                getContext().getPackageName() + "." + UploadInfo.Type.AUTO);

    }

    /**
     * Enqueue a URI to be uploaded.
     *
     * @param uri photo uri to enqueue
     */
    public void enqueueUri(Uri uri) {
        // Hands the URI to the inherited uploadMedia with the AUTO type; it does not pass through
        // enqueueRecords or the duplicate check.
        uploadMedia(uri, UploadInfo.Type.AUTO);
    }

    public void startMediaScan() {
        UpLog.debug(TAG, "***************** media scanner for upload process started");

        final GalleryUploadManager.GalleryScanAndEnqueueTask task = new GalleryUploadManager.GalleryScanAndEnqueueTask();
        // Runs on the shared background executor, so the scan does not run on the calling thread.
        task.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());

        // Cancel the scan when the auto upload setting is turned off.
        SkydroidEventBus.getInstance().registerWeak(new SkydroidEventListener() {
            @Override
            public void onEvent(@NonNull SkydroidEvent event) {
                // The listener is registered only for AutoUploadPhotos events, which is what makes
                // this cast hold.
                handleSettingChanged((SettingChangedEvent.AutoUploadPhotos) event);
            }

            /**
             * Cancels the running scan once auto upload of photos has been turned off.
             *
             * @param event the changed setting
             */
            public void handleSettingChanged(@NonNull SettingChangedEvent.AutoUploadPhotos event) {
                // Only a false value cancels the task; turning the setting back on does not
                // restart it, and a new startMediaScan call is needed for that.
                if (!event.getValue()) {
                    task.cancel(true);
                }
            }
        }, SettingChangedEvent.AutoUploadPhotos.class);

    }

    public void enqueueUriChanges(Uri... uris) {
        // Each call starts a new task, and the URIs become that task's params array.
        new UriChangeEnqueueTask().executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), uris);
    }

    /**
     * Runs the whole pass inside SkydroidValvavan.doWithSession, and errors sent to the second
     * lambda are only logged. The delegate's isCancelled is polled once per record, so
     * cancellation takes effect at the next record and also skips the final partial batch.
     */
    private void enqueueRecords(
            @NonNull final String groupId,
            @NonNull final List<? extends MetadataRecord> records,
            @NonNull final GalleryUploadManager.AsyncTaskDelegate delegate) throws UpException {

        if (records.isEmpty()) {
            return;
        }

        SkydroidValvavan.doWithSession(
                (valvavan, params) -> {
                    // Loaded once per call, so each record lookup is a map hit by absolute path
                    // instead of a provider query.
                    HashMap<String, MediaStoreUploadInfo> pathToUploadInfoMap = loadUploadInfoByPath();

                    // Keyed by content hash, so two files with identical bytes in one batch
                    // collapse into one entry and only the later record is checked.
                    final Map<ContentHash, MetadataRecord> hashToRecordMap = new HashMap<>();

                    // One detector is shared by every batch in this pass.
                    final DuplicateDetector dupDetector = new DuplicateDetector(valvavan.getUpFs());

                    for (MetadataRecord r : records) {

                        if (delegate.isCancelled()) {
                            UpLog.warn(TAG, "scan cancelled");
                            break;
                        }

                        String name = r.getFile().getName();

                        String path = r.getFile().getAbsolutePath();

                        r.getFileSize();

                        MediaStoreUploadInfo upInfo = pathToUploadInfoMap.get(path);

                        if (upInfo != null) {

                            // We already have a record of file upload. Therefore we only need to check for file updates.
                            if (upInfo.isUploadReady()) {

                                // The file is rehashed only when isModifiedBefore returns true for
                                // the entry's recorded last-updated time.
                                if (r.isModifiedBefore(upInfo.getLastUpdated())) {

                                    // We have a distinct update of the file.
                                    try {

                                        ContentHash contentHash = ContentHasher.hashFile(r.getFile());

                                        upInfo.setContentHash(contentHash.getAsHexString());
                                        // The entry is reset to STATUS_101 and flagged as an
                                        // updated revision before it is written back.
                                        upInfo.setStatus(MediaContract.Status.STATUS_101);
                                        upInfo.markAsUpdatedRevision();

                                        // All three ids must be present; if any is null,
                                        // setParents is not called and the parents stay as they
                                        // were.
                                        if (upInfo.getDocId() != null && upInfo.getRevId() != null
                                                && upInfo.getBranchId() != null) {
                                            upInfo.setParents(upInfo.getDocId(), upInfo.getRevId(), upInfo.getBranchId());
                                        }

                                        // Persists the changes through the provider using the
                                        // entry's own content values.
                                        upInfo.update(getContext(), upInfo.toContentValues());
                                    } catch (IOException e) {
                                        // A failed hash leaves the entry unchanged, and the loop
                                        // moves on to the next record.
                                        UpLog.warn(TAG, "computing content hash failed for :" + name, e);
                                    }
                                }
                            }

                        } else {

                            // We will batch the upload hash check process to do so in bulk.
                            Optional<ContentHash> hashOption = computeContentHash(r, null);

                            // Records whose hash fails are dropped from this pass and nothing is
                            // stored for them, so a later scan treats them as new again.
                            if (hashOption.isPresent()) {
                                r.setContentHash(hashOption.get());

                                hashToRecordMap.put(hashOption.get(), r);

                                // The check fires when the map reaches 25 entries, and the map is
                                // cleared right after, so its size never passes 25. A repeated
                                // hash replaces an entry without growing the map, which delays the
                                // flush.
                                if (hashToRecordMap.size() % BATCH_SIZE == 0) {
                                    // Batch limit has reached, perform upload check.
                                    checkDuplicates(getContext(), hashToRecordMap, dupDetector, groupId);
                                    // Clearing does not touch the pending check, because
                                    // checkDuplicates hands the detector its own copy.
                                    hashToRecordMap.clear();
                                }
                            }
                        }
                    }

                    // If any pending media in the batch then process them now.
                    if (hashToRecordMap.size() > 0 && !delegate.isCancelled()) {
                        // Flushes the final partial batch, unless the task was cancelled.
                        checkDuplicates(getContext(), hashToRecordMap, dupDetector, groupId);

                        hashToRecordMap.clear();
                    }
                    return null;

                },

                ex -> {
                    UpLog.warn(TAG, "Error enqueuing files for upload.", ex);

                },
                new Object[0]);
    }

    /**
     * Copies the batch into a new HashMap, because the caller clears the shared map right after
     * this returns while the callback still looks records up by hash.
     */
    private void checkDuplicates(
            Context context,
            Map<ContentHash, MetadataRecord> map,
            DuplicateDetector dupDetector,
            String groupId) {
        HashMap<ContentHash, MetadataRecord> records = new HashMap<>(map.size());
        records.putAll(map);

        dupDetector.checkDuplicates(
                records.keySet(),
                new DuplicateRecordCheckCallback(context, groupId, records));
    }

    /**
     * Wraps ContentHasher.hashFile and turns an IOException into an absent Optional after logging
     * it. The measure argument is optional and only records timing laps; enqueueRecords passes
     * null, so no laps are taken there.
     */
    private Optional<ContentHash> computeContentHash(
            MetadataRecord r, Measure measure
    ) {
        String name = r.getFile().getName();

        ContentHash contentHash = null;

        try {

            if (measure != null) {
                measure.lap("starting content hash compute");
            }

            contentHash = ContentHasher.hashFile(r.getFile());

            if (measure != null) {
                measure.lap("content hash computed: "
                        + contentHash.getAsHexString());
            }

        } catch (IOException e) {

            UpLog.warn(TAG, "computing content hash failed for :" + name, e);

        }

        return Optional.fromNullable(contentHash);
    }

    @NonNull
    private HashMap<String, MediaStoreUploadInfo> loadUploadInfoByPath() {
        List<UploadInfo> infoList = loadRecordedUploads(getContext());

        HashMap<String, MediaStoreUploadInfo> pathToUploadInfoMap = new HashMap<>();

        for (UploadInfo info : infoList) {
            if (info instanceof MediaStoreUploadInfo) {
                MediaStoreUploadInfo mediaStoreInfo = (MediaStoreUploadInfo) info;
                if (info.getContentHash() != null) {
                    try {
                        // Entries whose file can no longer be resolved are left out, so a file
                        // that reappears at that path is treated as new.
                        pathToUploadInfoMap.put(mediaStoreInfo.getFile(getContext()).getAbsolutePath(), mediaStoreInfo);
                    } catch (FileNotFoundException e) {
                        // Ignore since the file is no more available.
                    }
                }
            }
        }

        return pathToUploadInfoMap;
    }

    /**
     * Load information about the recorded uploads.
     *
     * @param context Context used to query the uploads provider.
     * @return Metadata about the recorded uploads.
     */
    private List<UploadInfo> loadRecordedUploads(Context context) {

        // Keeps every provider row except those in STATUS_604 and STATUS_603. Any exception,
        // including one from UploadInfoFactory, is logged and the rows collected so far are
        // returned, so the list can be partial; a null cursor gives an empty list.
        List<UploadInfo> uploadInfos = Lists.newArrayList();

        ContentResolver cr = context.getContentResolver();

        Cursor infoCursor = null;

        try {
            infoCursor = cr.query(MediaContract.Uploads.UPLOADS_URI, null, null, null, null);

            if (infoCursor != null) {
                infoCursor.moveToFirst();

                // Loops by row count and advances the cursor one row per pass; an empty cursor
                // skips the loop.
                for (int i = 0; i < infoCursor.getCount(); i++) {
                    UploadInfo info = UploadInfoFactory.create(infoCursor);

                    if (info.getStatus() != MediaContract.Status.STATUS_604 &&
                            info.getStatus() != MediaContract.Status.STATUS_603) {
                        uploadInfos.add(info);
                    }

                    infoCursor.moveToNext();
                }
            }
        } catch (Exception e) {
            UpLog.warn(TAG, "failed to get all recorded upload infos", e);
        } finally {
            if (infoCursor != null) {
                infoCursor.close();
            }
        }

        return uploadInfos;
    }

    /**
     * Full scan: photos are handled before videos under the same gallery group id, and each runs
     * in its own enqueueRecords session. An UpException from photos skips videos as well. The
     * inherited isCancelled satisfies AsyncTaskDelegate.
     */
    private class GalleryScanAndEnqueueTask extends SkydroidAsyncTask<Void, Void, Void>
            implements GalleryUploadManager.AsyncTaskDelegate {

        @Override
        @Nullable
        protected Void doInBackgroundWithValvavan(@NonNull SkydroidValvavan valvavan, @NonNull Void... params) {
            try {
                // Turned into a string because it becomes the tag of every entry created for this
                // scan.
                final String groupId = String.valueOf(
                        UploadGroupManager.getInstance().getUploadGroupId(ImportSourceType.ANDROID_GALLERY));

                // enqueue photos and videos
                enqueuePhotos(GalleryUploadManager.this.getContext(), groupId);
                enqueueVideos(GalleryUploadManager.this.getContext(), groupId);
            } catch (UpException e) {
                UpLog.logWarn(this, "There was a problem with communication with the cloud", e);
            }

            return null;
        }

        private void enqueuePhotos(Context context, @NonNull final String groupId) throws UpException {
            // Every record from the local photo database is passed on; filtering against existing
            // uploads happens in enqueueRecords.
            LocalPhotoDatabase photoDatabase = new LocalPhotoDatabase(context);

            enqueueRecords(groupId, photoDatabase.getAllRecords(), this);
        }

        private void enqueueVideos(Context context, @NonNull final String groupId) throws UpException {
            LocalVideoDatabase videoDatabase = new LocalVideoDatabase(context);

            enqueueRecords(groupId, videoDatabase.getAllRecords(), this);
        }
    }

    /**
     * Lets enqueueRecords poll for cancellation from either task without depending on the task's
     * type.
     */
    private interface AsyncTaskDelegate {
        boolean isCancelled();
    }

    /**
     * Builds records only for the given URIs. A URI is skipped when it has no mime type, its query
     * returns no row, or its type is neither image nor video. All remaining records go through one
     * enqueueRecords call.
     */
    private class UriChangeEnqueueTask extends SkydroidAsyncTask<Uri, Void, Void>
            implements GalleryUploadManager.AsyncTaskDelegate {

        @Override
        @Nullable
        protected Void doInBackgroundWithValvavan(@NonNull SkydroidValvavan valvavan, @NonNull Uri... params) {

            final String groupId =
                    String.valueOf(UploadGroupManager.getInstance().getUploadGroupId(ImportSourceType.ANDROID_GALLERY));

            List<MediaMetadataRecord> records = Lists.newArrayListWithExpectedSize(params.length);
            for (Uri uri : params) {
                // The mime type is resolved first, so a URI without one is never queried.
                String mimeType = DocumentMetadataRecord.getMimeType(GalleryUploadManager.this.getContext(), uri);
                if (mimeType == null) {
                    continue;
                }

                Cursor cursor = GalleryUploadManager.this.getContext().getContentResolver()
                        .query(uri, null, null, null, null);

                if (cursor != null) {
                    try {

                        // Only the first row of each cursor is turned into a record.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            if (mimeType.startsWith(IMAGE_MIME_PREFIX)) {

                                records.add(LocalPhotoDatabase.readRecord(cursor,
                                        LocalPhotoDatabase.getColumnIndices(cursor)));

                            } else if (mimeType.startsWith(VIDEO_MIME_PREFIX)) {

                                records.add(LocalVideoDatabase.readRecord(cursor,
                                        LocalVideoDatabase.getColumnIndices(cursor)));

                            }
                        }

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }

                    }
                }
            }

            try {
                // An empty list returns at once inside enqueueRecords, without opening a session.
                enqueueRecords(groupId, records, this);
            } catch (UpException e) {
                UpLog.error(TAG, "Error in enqueuing uri change records.", e);
            }
            return null;
        }

    }

    /**
     * Receives the results of {@link DuplicateDetector#checkDuplicates} for a batch of content hashes and enqueues an
     * upload for each record, attaching it to the existing document when a duplicate was found.
     */
    private static final class DuplicateRecordCheckCallback implements DuplicateDetector.DuplicateCheckCallback {

        private final Context context;

        /**
         * Upload group id from enqueueRecords, passed as the tag argument of each new entry.
         */
        private final String tag;

        /**
         * Mapping of every local media file based on their local hash.
         */
        private final Map<ContentHash, MetadataRecord> records;

        /**
         * Captured once at construction for the cellular check; the auto-upload check in onResult
         * reads SkydroidSettings.getInstance() again.
         */
        private final SkydroidSettings settings;

        public DuplicateRecordCheckCallback(
                Context context,
                String tag,
                Map<ContentHash, MetadataRecord> records) {

            this.context = context;

            this.tag = tag;

            this.records = records;

            this.settings = SkydroidSettings.getInstance();
        }

        @Override
        public void onResult(@NonNull ContentHash contentHash, @NonNull Optional<DuplicateRevisionRecord> entry) {
            // Looked up by the hash the detector reports, and the map holds exactly the hashes
            // that were submitted for this batch.
            MetadataRecord r = records.get(contentHash);

            // Network flags: 3 (wifi and mobile) when cellular uploads are enabled, 1 (wifi) otherwise.
            int networkFlags = settings.isCellularUploadsEnabled() ? 3 : 1;

            // Every entry is created under the AUTO application key and AUTO priority, the same
            // key that start, stop and pause act on, with the batch's group id as its tag.
            UploadInfo upload = new MediaStoreUploadInfo(
                    r.getId(),
                    r.getDisplayName(),
                    r.getTitle(),
                    r.getDateTaken(),
                    contentHash,
                    r.getSize(),
                    entry.isPresent(),
                    getMediaType(r),
                    context.getApplicationContext().getPackageName() + "." + UploadInfo.Type.AUTO,
                    networkFlags,
                    UploadInfo.Type.AUTO.getPriority(),
                    tag,
                    null
            );

            // Timestamped now; a later enqueueRecords pass hands this value to isModifiedBefore
            // when deciding whether to rehash.
            upload.setLastUpdated(System.currentTimeMillis());

            // When the detector found a matching revision, that document's id, revision id and
            // branch id are stored on the entry.
            if (entry.isPresent()) {
                // We have a parent node to attach this to.
                UpDocument document = entry.get().getDocument();

                upload.setDocId(document.getDocumentId().getHexString());
                upload.setRevId(document.getRevisionId().getHexString());
                upload.setBranchId(document.getBranchId().getHexString());
            }

            // Nothing is inserted if auto upload was switched off in the meantime or the file no
            // longer exists, so results that arrive after the setting changes are dropped.
            if (SkydroidSettings.getInstance().isAutoUploadPhotosEnabled() && upload.fileExists(context)) {

                UpUploadManager.getInstance().insertUploads(
                        context.getApplicationContext(), Lists.newArrayList(upload));
            }
        }

        /**
         * Maps the record's class to a MediaStore media type; a record of any other class gets
         * MEDIA_TYPE_NONE.
         */
        private int getMediaType(MetadataRecord record) {
            return record instanceof LocalPhotoDatabase.PhotoMetadataRecord
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                    : record instanceof LocalVideoDatabase.VideoMetadataRecord
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                    : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        }

        @Override
        public void onError(@NonNull String contentHash, @Nullable Exception ex) {
            UpLog.logWarn("Duplicate check failed");
        }
    }
}
