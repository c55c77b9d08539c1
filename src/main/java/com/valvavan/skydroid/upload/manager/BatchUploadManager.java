package com.valvavan.skydroid.upload.manager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.fw.util.ContentHasher;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.SelectiveUploadAnalyticsEvent;
import com.valvavan.skydroid.analytics.UploadAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.manager.UpUploadManager;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.upload.LocalPhotoDatabase;
import com.valvavan.skydroid.upload.LocalVideoDatabase;
import com.valvavan.skydroid.upload.MetadataRecord;
import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.MediaStoreUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.ContentHash;
import valvavan.upload.ImportSourceType;
import valvavan.views.ViewId;

/**
 * Manages manual uploads of files and file revisions. All uploads submitted through this class belong to the
 * manual upload group.
 */
public class BatchUploadManager {
    public static final String IMAGE_MIME_PREFIX = "image/";
    public static final String VIDEO_MIME_PREFIX = "video/";
    public static final String AUDIO_MIME_PREFIX = "audio/";
    public static final String TEXT_MIME_PREFIX = "text/";
    public static final String ANY_MIME_TYPE = "*/*";

    private static final String LOG_TAG = BatchUploadManager.class.getSimpleName();

    private Context context;


    /**
     * Returns an instance of this singleton.
     *
     * @return instance
     */
    public static BatchUploadManager getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Private constructor intended for singleton use.
     */
    private BatchUploadManager() {
        // Binds to the application context. Creation fails fast if the application instance is not
        // available yet.
        super();

        this.context = SkydroidApplication.getInstance();

        Preconditions.checkNotNull(context);
    }


    /**
     * Upload the Uri as a revision to the supplied DocumentItem.
     *
     * @param sourceUri          Uri of the source file to upload.
     * @param existingItem       the existing DocumentItem that should be updated.
     * @param viewId             the ViewId of the view from where the file is uploaded
     * @param processStateListene callback for receiving state changes of the requested upload process
     */
    public void uploadNewRevision(final Uri sourceUri, final DocumentItem existingItem, final ViewId viewId, final BatchProcessingStateListener processStateListene) {
        // resolveMimeType is tried only when getMimeType yields null. If both fail, no task is
        // started and only a warning is logged.
        String mimeType = DocumentMetadataRecord.getMimeType(this.context, sourceUri);
        if (mimeType == null) {
            mimeType = DocumentMetadataRecord.resolveMimeType(this.context, sourceUri);
        }
        // Copied into a final local so the anonymous task can capture it.
        final String finalMimeType = mimeType;

        if (finalMimeType != null) {
            SkydroidAsyncTask enqueuer = new SkydroidAsyncTask() {

                @Override
                protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] args) {
                    return buildInfo(valvavan, (Void[]) args);
                }


                @Override
                protected void onPostExecute(Object uploadInfo) {
                    onUploaded((UploadInfo) uploadInfo);
                }


                @Override
                protected void onPreExecute() {
                    // This runs before the background work, so the listener always gets
                    // onUploadStarted before onUploadsQueued.
                    if (processStateListene != null) {
                        processStateListene.onUploadStarted();
                    }
                }


                protected UploadInfo buildInfo(SkydroidValvavan valvavan, Void... parms) {
                    // The mime type resolved above is used directly, so the per-uri re-resolution
                    // in createUploadInfo does not apply to revisions.
                    String uploadGroupId = String.valueOf(UploadGroupManager.getInstance().getUploadGroupId(ImportSourceType.MANUAL));
                    String uploadSourcePackageName = context.getPackageName() + "." + UploadInfo.Type.MANUAL;
                    String uploadContextId = viewId == null ? null : viewId.getHexString();
                    return createUploadInfoForMime(uploadContextId, sourceUri, finalMimeType, uploadSourcePackageName, uploadGroupId);
                }


                protected void onUploaded(UploadInfo uploadInfo) {
                    if (context != null) {
                        // uploadInfo is null when toUploadInfo refused or failed. The user then
                        // sees a toast and the listener receives null instead of a list.
                        if (uploadInfo != null) {
                            // The upload is marked as a revision even without existingItem.
                            // Parents are set only when existingItem is present.
                            uploadInfo.markAsUpdatedRevision();
                            if (existingItem != null) {
                                uploadInfo.setParents(
                                        existingItem.getDocumentIdAsHexString(),
                                        existingItem.getRevisionIdAsHexString(),
                                        existingItem.getBranchIdAsHexString());
                            }
                            UpUploadManager.getInstance().insertUploads(
                                    context,
                                    Lists.newArrayList(uploadInfo));
                            // This is the same call startUploads makes, keyed by
                            // "<package>.MANUAL". Every manual upload queued here goes through it
                            // right after insertion.
                            UpUploadManager.getInstance().resumeByApplication(
                                    context,
                                    BatchUploadManager.this.context.getPackageName() + "." + UploadInfo.Type.MANUAL);
                            if (processStateListene != null) {
                                processStateListene.onUploadsQueued(Lists.newArrayList(uploadInfo));
                            }
                        } else {
                            Toast.makeText(context,
                                    BatchUploadManager.this.context.getString(R.string.single_file_plaintext_error_text), Toast.LENGTH_SHORT)
                                    .show();
                            if (processStateListene != null) {
                                processStateListene.onUploadsQueued(null);
                            }
                        }
                    }
                }
            };
            // Uses the task's default execute(). uploadSharedFiles instead runs on the shared
            // background executor.
            enqueuer.execute(new Void[0]);
        } else {
            UpLog.warn(LOG_TAG, "Error occured while uploading from newRevisionAdded()");
        }
    }


    /**
     * Upload files optionally for the specified context or as a file revision if the target parent item is provided.
     *
     * @param parentItem         optional parent item for all the uploads
     * @param context            optional context for all the uploads
     * @param sourceUris         content uris of the list of sources to be uploaded
     * @param type               the mimetype of the file to be uploaded
     * @param source             upload source
     * @param origin             upload origin
     * @param processStateListener  callback for receiving state changes of the requested upload process
     * @param revisionUploadAddForItem indicate if the upload should be processed as a revision upload
     */
    public void uploadSharedFiles(@Nullable final DocumentItem parentItem, @Nullable final String context, final List<Uri> sourceUris,
                                  final String type, final UploadAnalyticsEvent.Source source, final AbstractAnalyticsEvent.Source origin,
                                  final BatchProcessingStateListener processStateListener, final boolean revisionUploadAddForItem) {
        // Computed once on the calling thread and shared by every item in the batch.
        final String uploadGroupId = String.valueOf(UploadGroupManager.getInstance().getUploadGroupId(ImportSourceType.MANUAL));
        final String uploadSourcePackageName = this.context.getPackageName() + "." + UploadInfo.Type.MANUAL;

        SkydroidAsyncTask enqueuer = new SkydroidAsyncTask() {

            @Override
            protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] args) {
                return enqueueFiles(valvavan, (Void[]) args);
            }

            @Override
            protected void onPostExecute(Object uploadInfo) {
                onEnqueued((List<UploadInfo>) uploadInfo);
            }


            @Override
            protected void onPreExecute() {
                if (processStateListener != null) {
                    processStateListener.onUploadStarted();
                }
            }


            // Uris are split in two. Those isUploadable accepts are inserted and recorded together
            // as one batch. The rest are handled one at a time.
            protected List<UploadInfo> enqueueFiles(SkydroidValvavan valvavan, Void... parms) {
                List<Uri> uploadDestinationUris = new ArrayList<>();
                List<Uri> reUploadDestinationUris = new ArrayList<>();

                List<UploadInfo> enqeuedUploadInfos = Lists.newArrayList();
                UploadInfo newInfo = null;
                if (sourceUris != null) {
                    for (Uri sourceFile : sourceUris) {
                        // type is the caller's mime type for the whole batch. When it is null,
                        // isUploadable resolves it per uri.
                        if (isUploadable(sourceFile, type)) {
                            uploadDestinationUris.add(sourceFile);
                        } else {
                            reUploadDestinationUris.add(sourceFile);
                        }
                    }
                    if (uploadDestinationUris.size() > 0) {
                        for (int i = 0; i < uploadDestinationUris.size(); i++) {
                            Uri aUri = uploadDestinationUris.get(i);
                            newInfo = createUploadInfo(context, aUri, type, uploadSourcePackageName, uploadGroupId);
                            if (newInfo != null) {
                                enqeuedUploadInfos.add(newInfo);
                            }
                        }

                        // Only the infos that were built form the batch; the list holds nothing else yet.
                        applyInfos(parentItem, valvavan, enqeuedUploadInfos.toArray(new UploadInfo[0]));
                    }

                    // Each remaining uri gets its own insert, its own pause call and its own
                    // analytics record.
                    for (Uri aUri : reUploadDestinationUris) {
                        newInfo = createUploadInfo(context, aUri, type, uploadSourcePackageName, uploadGroupId);
                        if (newInfo != null) {
                            enqeuedUploadInfos.add(newInfo);
                            applyInfos(parentItem, valvavan, newInfo);
                        }
                    }
                }

                // The list holds only infos that were actually built. It is empty when sourceUris
                // is null or nothing could be built, and onEnqueued treats that as a failure.
                return enqeuedUploadInfos;
            }


            private void applyInfos(@Nullable DocumentItem parentItem, SkydroidValvavan valvavan, UploadInfo... uploadInfos) {
                if (uploadInfos != null && uploadInfos.length > 0) {
                    for (UploadInfo uploadInfo : uploadInfos) {
                        // A parent item takes precedence. revisionUploadAddForItem only matters
                        // when no parent is given.
                        if (parentItem != null) {
                            uploadInfo.setParents(parentItem.getDocumentIdAsHexString(), parentItem.getRevisionIdAsHexString(), parentItem.getBranchIdAsHexString());
                        } else if (revisionUploadAddForItem) {
                            uploadInfo.markAsUpdatedRevision();
                        }
                    }
                    UpUploadManager.getInstance().insertUploads(BatchUploadManager.this.context, Lists.newArrayList(uploadInfos));
                    UpUploadManager.getInstance().resumeByApplication(
                            BatchUploadManager.this.context,
                            BatchUploadManager.this.context.getPackageName() + "." + UploadInfo.Type.MANUAL);

                    // The category comes from the record only for a single-item call. Multi-item
                    // batches are recorded as FILE.
                    ActivityContext.FileCategory fileCategory = ActivityContext.FileCategory.FILE;
                    if (uploadInfos.length == 1) {
                        MetadataRecord uploadRecord = uploadInfos[0].toMetadataRecord(BatchUploadManager.this.context);
                        fileCategory = uploadRecord.getFileCategory();
                    }
                    // One transaction is recorded per applyInfos call. A batch therefore counts
                    // once, while each remaining uri counts separately.
                    ActivityContext.Upload uploadAnalyticsTransaction = UploadGroupManager.getInstance().buildUploadForTransaction(valvavan,
                            uploadGroupId,
                            fileCategory,
                            ImportSourceType.MANUAL,
                            uploadInfos.length,
                            1000L,
                            false);
                    valvavan.getOperationsManager().createUploadGroup(uploadAnalyticsTransaction);
                }
            }


            protected void onEnqueued(List<UploadInfo> enqueuedUploadInfos) {
                // Null or empty counts as a failure. The user sees a toast, and analytics receive
                // -1 as the item count.
                if (enqueuedUploadInfos != null && !enqueuedUploadInfos.isEmpty()) {
                    UpLog.debug(LOG_TAG, "Found " + enqueuedUploadInfos.size() + " entries total to enqueue");
                    int numAddedItems = enqueuedUploadInfos.size();
                    SelectiveUploadAnalyticsEvent.selectiveUpload(numAddedItems, source, origin);
                } else {
                    Toast.makeText(BatchUploadManager.this.context, BatchUploadManager.this.context.getString(R.string.share_failed), Toast.LENGTH_SHORT).show();
                    SelectiveUploadAnalyticsEvent.selectiveUpload(-1, source, origin);
                }

                // The listener is called in both cases, so it must accept a null or empty list.
                if (processStateListener != null) {
                    processStateListener.onUploadsQueued(enqueuedUploadInfos);
                }
            }
        };
        // Runs on the shared background executor rather than the task's default one.
        enqueuer.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
    }


    /**
     * Pauses all currently running or queued uploads.
     */
    public void pauseUploads() {
        UpUploadManager.getInstance().pauseByApplication(context,
                context.getPackageName() + "." + UploadInfo.Type.MANUAL);
    }


    /**
     * Cancels all currently active and queued uploads.
     */
    public void cancelUploads() {
        UpUploadManager.getInstance().failByApplication(context,
                context.getPackageName() + "." + UploadInfo.Type.MANUAL);
    }


    /**
     * Starts / resumes the group of uploads.
     */
    public void startUploads() {
        UpUploadManager.getInstance().resumeByApplication(context,
                context.getPackageName() + "." + UploadInfo.Type.MANUAL);
    }


    /**
     * Return upload information for the given file, preferring the mime type resolved from the uri over the
     * supplied one.
     *
     * @param context         optional context value of the batch file being uploaded
     * @param uri             source uri
     * @param type            upload mimetype
     * @param packageName     target package for the upload
     * @param uploadGroupId   target group for the upload
     * @return UploadInfo that represents the source file.
     */
    private UploadInfo createUploadInfo(@Nullable String context, Uri uri, String type, String packageName, String uploadGroupId) {
        Preconditions.checkNotNull(uri);
        UpLog.debug(LOG_TAG, "handleSendFile :: type = " + type + ", Uri = " + uri);
        String finalMimeType = null;

        // The mime type resolved from the uri wins. The caller's type is used only when resolution
        // returns null.
        String guessMimeType = DocumentMetadataRecord.resolveMimeType(this.context, uri);
        if (guessMimeType != null) {
            UpLog.debug(LOG_TAG, "handleSendFile :: guessMimeType = " + guessMimeType + ", Uri = " + uri);
            finalMimeType = guessMimeType;
        } else {
            finalMimeType = type;
        }

        return createUploadInfoForMime(context, uri, finalMimeType, packageName, uploadGroupId);
    }


    /**
     * Return upload information on the given file based on the given mime type
     *
     * @param context         optional context of the upload item
     * @param uri             source uri
     * @param mimeType        mimetype of the given file
     * @param packageName     target package for the upload
     * @param uploadGroupId   target group for the upload
     * @return UploadInfo that represents the source file.
     */
    private UploadInfo createUploadInfoForMime(@Nullable String context, Uri uri, String mimeType, String packageName, String uploadGroupId) {
        Preconditions.checkNotNull(uri);
        // A null mime type throws here instead of falling into the "other" branch.
        Preconditions.checkNotNull(mimeType);
        // Type codes are image 1, video 3, audio 2 and anything else 0. toUploadInfo looks up
        // MediaStore records only for 1 and 3.
        if (mimeType.startsWith(IMAGE_MIME_PREFIX)) {
            return toUploadInfo(context, uri,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, packageName, uploadGroupId);
        } else if (mimeType.startsWith(VIDEO_MIME_PREFIX)) {
            return toUploadInfo(context, uri,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, packageName, uploadGroupId);
        } else if (mimeType.startsWith(AUDIO_MIME_PREFIX)) {
            return toUploadInfo(context, uri,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, packageName, uploadGroupId);
        } else {
            return toUploadInfo(context, uri,
                    MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, packageName, uploadGroupId);
        }
    }


    private UploadInfo toUploadInfo(@Nullable String context, Uri uri, int type, String packageName, String uploadGroupId) {
        if (uri != null) {
            UpLog.verbose(LOG_TAG, "-- toUploadInfo -- Uri = " + uri);
            // Only file and content schemes are handled. Any other scheme, or a file uri whose
            // file does not exist, returns null.
            if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                String filePath = uri.getPath();
                File file = new File(filePath);
                // Files under the app's data directory are never uploaded. This check runs before
                // the existence check.
                if (isInAppDataDir(file)) {
                    UpLog.warn(LOG_TAG, "Refusing to upload file from application data directory : " + uri);
                    return null;
                }
                if (file.exists()) {
                    return new FileUploadInfo(
                            file,
                            file.getName(),
                            file.getName(),
                            null,
                            type,
                            packageName,
                            3,
                            UploadInfo.Type.MANUAL.getPriority(),
                            uploadGroupId,
                            context);
                }
            } else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                // Gallery-exposed uris are referenced through their MediaStore record instead of
                // being copied. When no valid record is built, including for types other than 1
                // and 3, execution falls through to the copy path.
                if (LocalPhotoDatabase.hasUri(this.context, uri) ||
                        LocalVideoDatabase.hasUri(this.context, uri)) {
                    // This is a content URI pointing to publicly exposed Gallery content
                    UpLog.debug(LOG_TAG, "Content URI is publicly exposed " + uri);

                    MetadataRecord uploadRecord;
                    switch (type) {
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                            uploadRecord = LocalPhotoDatabase.fromUri(this.context, uri);
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                            uploadRecord = LocalVideoDatabase.fromUri(this.context, uri);
                            break;
                        default:
                            uploadRecord = null;
                    }
                    // An id of 0 or less is treated as no record.
                    if (uploadRecord != null && uploadRecord.getId() > 0) {
                        UpLog.debug(LOG_TAG, "Got MetadataRecord from cursor successfully for file " + uploadRecord.getDisplayName());
                        return new MediaStoreUploadInfo(uploadRecord.getId(),
                                uploadRecord.getDisplayName(),
                                uploadRecord.getTitle(),
                                uploadRecord.getDateTaken(),
                                uploadRecord.getContentHash(),
                                uploadRecord.getSize(),
                                false,
                                type,
                                packageName,
                                3,
                                UploadInfo.Type.MANUAL.getPriority(),
                                uploadGroupId,
                                context);
                    } else {
                        UpLog.debug(LOG_TAG, "Failed to create valid MetadataRecord from public content uri");
                    }
                }

                // Any other content uri is copied into the cache dir and hashed, so FileUploadInfo
                // gets a local file and a content hash.
                UpLog.debug(LOG_TAG, "Creating local copy of content provider URI " + uri);
                InputStream in = null;
                FileOutputStream fout = null;
                try {
                    in = this.context.getContentResolver().openInputStream(uri);

                    if (in == null) {
                        UpLog.error(LOG_TAG, "cannot access inputstream for Uri : " + uri);
                        return null;
                    }
                    // only the last path segment of the provider's display name is used, so the copy stays in the cache dir
                    File file = new File(
                            this.context.getCacheDir() +
                                    "/" +
                                    new File(String.valueOf(DocumentMetadataRecord.getDisplayName(this.context.getApplicationContext(), uri))).getName());

                    UpLog.debug(LOG_TAG, "Creating temp file " + file.getAbsolutePath());
                    // A copy with the same display name overwrites any earlier file of that name
                    // in the cache dir.
                    fout = new FileOutputStream(file);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        fout.write(buffer, 0, read);
                    }
                    ContentHash contentHash = ContentHasher.hashFile(file);
                    return new FileUploadInfo(
                            file,
                            file.getName(),
                            file.getName(),
                            contentHash,
                            type,
                            packageName,
                            3,
                            UploadInfo.Type.MANUAL.getPriority(),
                            uploadGroupId,
                            context);
                } catch (Exception e) {
                    // A failure while opening, copying or hashing returns null, so the item is not
                    // counted as enqueued.
                    UpLog.error(LOG_TAG, "Error reading input stream from Uri : " + uri, e);
                    return null;
                } finally {
                    // Close errors are only logged. They do not change the returned value.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (fout != null) {
                            fout.close();
                        }
                    } catch (IOException e) {
                        UpLog.error(LOG_TAG, "Error closing input/output stream from Uri : " + uri, e);
                    }
                }
            }
        }
        return null;
    }


    private boolean isInAppDataDir(File file) {
        try {
            // Both paths are canonicalised, so ".." segments and symlinks are resolved before
            // comparing. For example, "<dataDir>/../x" is outside the directory. The separator
            // suffix keeps "<dataDir>2/x" from matching as well.
            String dataDir = new File(this.context.getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            UpLog.error(LOG_TAG, "Error resolving path of file " + file, e);
            // If a path cannot be resolved, the file is treated as inside the data dir and the
            // upload is refused.
            return true;
        }
    }


    /**
     * Returns if the given Uri represents record which can be uploaded. Accepted schemes are : FILE and CONTENT.
     *
     * @param uri   the uri to be checked for upload ability
     * @param mimeType the mimetype of the the given uri - could be null
     * @return true if the uri is a file, or a content uri with an image, video or audio mime type.
     */
    private boolean isUploadable(Uri uri, String mimeType) {
        if (mimeType == null) {
            mimeType = DocumentMetadataRecord.resolveMimeType(this.context, uri) ;
        }

        // File uris pass regardless of mime type. Content uris pass only with an image, video or
        // audio prefix, so one of no known type does not.
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ||
                (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && mimeType != null &&
                        (mimeType.startsWith(IMAGE_MIME_PREFIX) || mimeType.startsWith(VIDEO_MIME_PREFIX) || mimeType.startsWith(AUDIO_MIME_PREFIX))
                );
    }


    /**
     * Callbacks invoked by the batch processor during individual steps of processing.
     */
    public interface BatchProcessingStateListener {
        /**
         * Called when upload request processing has started.
         */
        void onUploadStarted();


        /**
         * Called when upload request processing has completed.
         *
         * @param enqueuedUploadInfos the list of files that were added to the queue for uploading
         */
        void onUploadsQueued(List<UploadInfo> enqueuedUploadInfos);
    }


    /**
     * Singleton implementation idiom.
     */
    private static class InstanceHolder {
        /**
         * Created on the first getInstance() call. Class initialisation guarantees a single
         * instance across threads.
         */
        private static BatchUploadManager instance = new BatchUploadManager();
    }
}
