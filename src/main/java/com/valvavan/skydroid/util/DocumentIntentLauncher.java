package com.valvavan.skydroid.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.SendToExternalAppAnalyticsEvent;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.edit.DocumentEditTracker;
import com.valvavan.skydroid.edit.EditInfo;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.upload.DocumentMetadataRecord;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import io.reactivex.functions.Action;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorSaveSettings;
import ly.img.android.sdk.models.state.manager.SettingsList;
import ly.img.android.ui.activities.PhotoEditorBuilder;

import valvavan.fodos.TypeCategory;
import valvavan.views.ViewId;

/**
 * Set of utils related to starting an intent for a document. Includes downloading necessary payload
 * and gracefully handling missing or cancelled async tasks.
 * <p/>
 */
public class DocumentIntentLauncher {
    static String TAG = "DocumentIntentLauncher";

    private static final Set<String> UPLOADER_PACKAGES = Sets.newHashSet("com.google.android.apps.uploader");

    private static final Set<String> EXCLUDED_EDITOR_PACKAGES = Sets.newHashSet(
            "com.aviary.android.feather",
            "com.sec.android.app.vepreload",
            "com.sec.android.mimage.photoretouching",
            "com.pixlr.express",
            "com.lyrebirdstudio.colorizer.lite",
            "com.lyrebirdstudio.colorme",
            "com.picsart.studio");

    private static DocumentIntentLauncher instance;

    private DownloadPayloadTask downloadPayloadTask;
    private DownloadPayloadsTask downloadPayloadsTask;
    private DownloadPreviewTask downloadPreviewTask;

    private DocumentIntentLauncher() {

    }

    /**
     * Lazily created and not synchronized, so it is meant to be called from one thread. The single
     * instance holds one task per kind, so a new download of a kind cancels the previous one.
     */
    public static DocumentIntentLauncher getInstance() {
        if (instance == null) {
            instance = new DocumentIntentLauncher();
        }
        return instance;
    }

    public void editDocument(final AbstractSkydroidActivity activity, final DocumentItem item, final ViewId id, final AbstractAnalyticsEvent.Source source, boolean fromViewer, final Action action) {
        UpLog.debug(TAG, "Opening file for fodo - EDIT: " + item);
        final EditInfo.Builder builder = new EditInfo.Builder();
        // Upload flag 1 for the in-app editor path and 2 for the external editor path. These
        // values are stored in EditInfo and passed to DocumentEditTracker.
        builder.setUploadFlags(fromViewer ? 1 : 2);
        builder.setEditFlags(1);
        builder.setEditorFlags(1);
        // Only the viewer path can change the edit and editor flags. The checks are exclusive and
        // run in order, so a HEIC item never reaches the conversion or resize checks.
        if (fromViewer) {
            if (PhotoEditorHelper.isHeic(item)) {
                builder.setEditFlags(2);
                builder.setEditorFlags(2);
            }
            else if (PhotoEditorHelper.needsConversion(item)) {
                builder.setEditFlags(2);
                builder.setEditorFlags(4);
            }
            else if (PhotoEditorHelper.needsResize(item)) {
                builder.setEditFlags(4);
                builder.setEditorFlags(4);
            }
        }
        final EditInfo info = builder.build();
        DownloadCallback callback = new DownloadCallback() {
            @Override
            public void onSuccess(DocumentItem item, Uri fileUri) {
                if (fromViewer) {
                    // false means the editor was not started and no result listener will run the
                    // action, so it is run here instead.
                    if (!startEditor(activity, item, fileUri, id, source, action, info)) {
                        runAction();
                    }
                }
                else {

                    // Set only once the chooser has been started. From then on, runAction comes
                    // from the result listener. Every other outcome (no targets, or an exception)
                    // runs it once below.
                    boolean running = false;
                    try {
                        // Offer the other apps that can edit this mime type.
                        Intent intent = new Intent(Intent.ACTION_EDIT);
                        intent.setDataAndType(fileUri, item.getMimeType());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        List<Intent> targets = buildEditIntents(intent, activity.getPackageManager(), activity.getPackageName());
                        for (Intent editIntent : targets) {
                            // EXTRA_OUTPUT goes on each per-app copy, not on the base intent.
                            // Tracking below still uses the base intent's data uri.
                            editIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getDestinationFile(activity, item)));
                        }
                        if (targets.size() > 0) {
                            if (!(activity instanceof AbstractSkydroidActivity)) {
                                UpLog.warn(TAG, "Could not open activity for edit");
                                throw new IllegalStateException("Edit not supported outside " + AbstractSkydroidActivity.class.getSimpleName());
                            }
                            final int editRequestCode = activity.getResources().getInteger(R.integer.ACTIVITY_EDIT_RESULT_CODE);
                            AbstractSkydroidActivity editActivity = (AbstractSkydroidActivity) activity;

                            // Tracking starts before the chooser opens, so the result listener's
                            // onEditSaved or cancelTracking always has an edit in progress.
                            DocumentEditTracker.getInstance().startTracking(item, intent.getData(), id, source, info);
                            // use first target as default, additionally hand added initial intents
                            Intent chooser = Intent.createChooser(targets.remove(0), activity.getString(R.string.menu_open_for_edit_with));
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new Parcelable[0]));

                            editActivity.setActivityResultListener(new AbstractSkydroidActivity.ActivityResultListener() {

                                @Override
                                public void onResult(int requestCode, int resultCode, Intent intent) {
                                    UpLog.debug(TAG, "onActivityResult, requestCode [" + requestCode + "], resultCode [" + resultCode + "], intent [" + intent + "]");
                                    if (requestCode == editRequestCode) {
                                        if (resultCode == Activity.RESULT_OK) {
                                            Uri data = intent.getData();
                                            if (data == null && intent.getAction() != null) {
                                                // some apps return the result uri as the action
                                                data = Uri.parse(intent.getAction());
                                            }
                                            UpLog.logDebug(this, "Got RESULT_OK for ACTIVITY_EDIT_RESULT_CODE :: Re-Uploading new version :: " + data);
                                            DocumentEditTracker.getInstance().onEditSaved(data, intent.getType());
                                        }
                                        else {
                                            DocumentEditTracker.getInstance().cancelTracking();
                                        }

                                        runAction();
                                    }
                                }
                            });

                            editActivity.startActivityForResult(chooser, editRequestCode);
                            running = true;
                        }
                        else {
                            showErrorDialog(activity, activity.getResources().getString(R.string.error_open_filetype));
                        }
                    }
                    catch (Exception ex) {
                        UpLog.error(TAG, "Failure to open for edit", ex);
                        showDownloadError(activity);
                    }
                    if (!running) {
                        runAction();
                    }
                }
            }

            @Override
            public void onFailed(DocumentItem item) {
                UpLog.warn(TAG, "editDocument, on download failed for [" + item + "]");
                showDownloadError(activity);
                runAction();
            }

            @Override
            public void onCancelled(DocumentItem item) {
                UpLog.info(TAG, "download cancelled");
                runAction();
            }

            void runAction() {
                if (action != null) {
                    try {
                        action.run();
                    }
                    catch (Exception ex) {
                        UpLog.warn(TAG, "download failed", ex);
                    }
                }
            }

            @Override
            public void onProgress(DocumentItem item, int percent, boolean isIndeterminate) {
                // No-op here.
            }
        };

        // The viewer path needs a FILE uri because startEditor takes the filesystem path and
        // parent directory from it. Document items also get FILE, and everything else gets
        // CONTENT.
        PayloadDownloader.UriType uriType = fromViewer || item.isDocument() ? PayloadDownloader.UriType.FILE : PayloadDownloader.UriType.CONTENT;

        // The edit flag chosen above decides whether the full payload or a scaled preview is
        // fetched before editing.
        if (info.hasEditFlag(1)) {
            // conversion not needed
            startDownload(activity, item, uriType, callback);
        }
        else {
            // need to make a preview
            Pair<Integer, Integer> scaledSize = PhotoEditorHelper.getScaledImageSize(item.getImageWidth(), item.getImageHeight());
            UpLog.debug(TAG, "we have converted document resolution to width [" + scaledSize.first + "], height [" + scaledSize.second + "]");
            startPreview(activity, item, uriType, callback, scaledSize.first, scaledSize.second);
        }
    }

    final boolean startEditor(final AbstractSkydroidActivity activity, final DocumentItem item, final Uri payloadUri, final ViewId viewId, final AbstractAnalyticsEvent.Source source, final Action action, final EditInfo info) {

        UpLog.debug(TAG, "startEditor, activity [" + activity + "], item [" + item + "], payloadUri [" + payloadUri + "], viewId [" + viewId + "]");

        // A null item or activity returns false, so the caller runs the action itself.
        if (activity == null || item == null) {
            Toast.makeText(activity, activity.getResources().getString(R.string.single_file_plaintext_error_text), Toast.LENGTH_SHORT).show();
            return false;
        }

        final int editorRequestCode = activity.getResources().getInteger(R.integer.ACTIVITY_INTERNAL_EDIT_RESULT_CODE);
        String path = payloadUri.getPath();
        // Keeps the trailing separator: "/a/b/c.jpg" gives "/a/b/". A path without a separator
        // gives "", because lastIndexOf returns -1.
        String directory = path.substring(0, path.lastIndexOf(File.separator) + 1);
        UpLog.debug(TAG, "startEditor for [" + path + "], outputDirectory [" + directory + "]");
        // Tracking starts before the listener is registered and the editor launched, so a returned
        // result always finds an edit in progress.
        DocumentEditTracker.getInstance().startTracking(item, payloadUri, viewId, source, info);

        activity.setActivityResultListener(new AbstractSkydroidActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent intent) {
                UpLog.debug(TAG, "onActivityResult, requestCode [" + requestCode + "], resultCode [" + resultCode + "], intent [" + intent + "]");

                if (requestCode == editorRequestCode) {

                    if (resultCode == Activity.RESULT_OK) {
                        String resultPath = intent.getStringExtra("RESULT_IMAGE_PATH");
                        UpLog.debug(TAG, "resultPath [" + resultPath + "]");
                        if (resultPath != null) {
                            Uri contentUri = Uri.fromFile(new File(resultPath));
                            UpLog.debug(TAG, "contentUri [" + contentUri + "]");
                            // The metadata lookup comes first; resolveMimeType is used only when
                            // it yields null.
                            String mime = DocumentMetadataRecord.getMimeType(activity, contentUri);
                            if (mime == null) {
                                mime = DocumentMetadataRecord.resolveMimeType(activity, contentUri);
                            }
                            UpLog.debug(TAG, "mime [" + mime + "]");
                            DocumentEditTracker.getInstance().onEditSaved(contentUri, mime);
                        }
                    }
                    else {
                        DocumentEditTracker.getInstance().cancelTracking();
                    }

                    // The action runs on every result for this request code, whether the edit was
                    // saved or cancelled.
                    if (action != null) {
                        try {
                            action.run();
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });

        final SettingsList imageSourceOptions = new SettingsList();
        imageSourceOptions
                .getSettingsModel(EditorLoadSettings.class)
                .setImageSourcePath(path, true)
                .getSettingsModel(EditorSaveSettings.class)
                .setExportDir(directory)
                .setExportPrefix("result_")
                .setSavePolicy(EditorSaveSettings.SavePolicy.KEEP_SOURCE_AND_CREATE_ALWAYS_OUTPUT);

        PhotoEditorBuilder photoEditor = new PhotoEditorBuilder(activity);
        photoEditor
                .setSettingsList(imageSourceOptions)
                .startActivityForResult(activity, editorRequestCode);

        return true;
    }

    /**
     * Downloads and opens the content payload for the requested {@link DocumentItem document}.
     *
     * @param context  the context to use
     * @param document the document to open
     */
    public void openDocument(final Context context, final DocumentItem document) {
        startContentDownload(context, document, new DownloadCallback() {
            @Override
            public void onSuccess(DocumentItem item, Uri fileUri) {
                try {
                    String mimeType = getMimeTypeForItem(item);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, mimeType);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    if (canHandleIntent(intent, context)) {
                        context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_open_with)));
                    }
                    else {
                        showErrorDialog(context, context.getResources().getString(R.string.error_open_filetype));
                    }
                }
                catch (Exception ex) {
                    UpLog.error(TAG, "Failure to open for viewing", ex);
                    showDownloadError(context);
                }
            }

            @Override
            public void onFailed(DocumentItem item) {
                UpLog.warn(TAG, "openDocument, onFailed [" + item + "]");
                showDownloadError(context);
            }

            @Override
            public void onCancelled(DocumentItem item) {
                UpLog.info(TAG, "openDocument, onCancelled [" + item + "]");
            }

            @Override
            public void onProgress(DocumentItem item, int percent, boolean isIndeterminate) {
                // no-op for now
            }
        });
    }

    /**
     * Downloads payload for the requested {@link DocumentItem document}.
     *
     * @param context   the context to use
     * @param document  the document to open
     * @param callback  callback with the download result, called on the background thread
     * @param resultCallback callback when the whole operation is finished
     */
    public SkydroidAsyncTask downloadPayload(final Context context, final DocumentItem document, @Nullable DownloadCallback callback, @Nullable DownloadCallback resultCallback) {
        DownloadPayloadTask downloadTask = new DownloadPayloadTask(context, document, PayloadDownloader.UriType.CONTENT, callback, resultCallback, false);
        downloadTask.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
        return downloadTask;
    }

    /**
     * Finds the destination files for the requested {@link DocumentItem documents}.
     *
     * @param context      the context to use
     * @param documentList the list of documents
     * @return list of files
     */
    @NonNull
    public List<File> downloadToFiles(final Context context, final List<DocumentItem> documentList) {
        List<File> files = Lists.newArrayList();
        for (DocumentItem document : documentList) {
            files.add(getDestinationFile(context, document));
        }
        return files;
    }

    /**
     * Finds a free location on the filesystem for the document based on the file type.
     *
     * @param context  the context to use
     * @param document the document to save
     * @return file object which points to where document should be saved
     */
    @NonNull
    final File getDestinationFile(final Context context, final DocumentItem document) {
        File downloadsDir;
        // Images and movies go to a folder named after the app under public Pictures; everything
        // else goes to public Downloads.
        if (isImageOrMovie(document)) {
            File dateStampedDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
            downloadsDir = dateStampedDir;
        }
        else {
            downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // The directory is created if missing so that uniqueFile's existence checks and later
        // writes have a parent.
        if (!downloadsDir.exists()) {
            downloadsDir.mkdirs();
        }
        return uniqueFile(downloadsDir.getAbsolutePath(), document.getFilenameNoExtension(), document.getExtension());
    }

    /**
     * Checks whether the document should be considered "photo", "image", "movie" or "video".
     *
     * @param item document to verify
     * @return true if the document is fodoType of "photo", false if not for example "document".
     */
    private boolean isImageOrMovie(final DocumentItem item) {
        return item.getTypeCategory().matchesAny(TypeCategory.IMAGE, TypeCategory.MOVIE);
    }

    /**
     * ext is expected to include its dot, since the name is concatenated without one. Example:
     * "photo", ".jpg" gives "photo.jpg", then "photo (1).jpg", "photo (2).jpg" and so on. Nothing
     * is created here, so the name stays free only until something else writes that path.
     */
    private File uniqueFile(String parentDir, String name, String ext) {
        int i = 0;
        File file = new File(parentDir, String.format("%s%s", name, ext));
        if (!file.exists()) {
            return file;
        }
        // Pre-increment starts the suffixes at 1. The exception is reached only if every suffix up
        // to Integer.MAX_VALUE - 1 exists.
        while (++i < Integer.MAX_VALUE) {
            file = new File(parentDir, String.format("%s (%d)%s", name, i, ext));
            if (!file.exists()) {
                return file;
            }
        }
        throw new IllegalStateException("File copy could not be created : " + name + ext);
    }

    /**
     * Cancels payload task, rather than cancelling the task itself it will invoke callback and
     * ensure that central place for handling cancellation actions kicks in.
     *
     * @param downloadTask the task to cancel
     */
    private void cancelPayloadTask(final DownloadPayloadTask downloadTask) {
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancelWithCallback();
        }
    }

    private void cancelPayloadsTask(final DownloadPayloadsTask downloadTask) {
        if (downloadTask != null && !downloadTask.isCancelled()) {
            downloadTask.cancelWithCallback();
        }
    }

    /**
     * Cancels a running preview download and starts a new one.
     *
     * @param context      the context to use
     * @param document     the document to download
     * @param callback     a callback with result - uri of file downloaded or null, then returns the file downloaded or not
     * @param scaledWidth  downloaded preview width
     * @param scaledHeight downloaded preview height
     */
    private void startPreview(final Context context, final DocumentItem document, final PayloadDownloader.UriType uriType, final DownloadCallback callback, final int scaledWidth, final int scaledHeight) {
        // The preview and payload slots are separate, so starting a preview does not cancel a
        // running full download, and the reverse also holds.
        cancelPayloadTask(downloadPreviewTask);
        downloadPreviewTask = new DownloadPreviewTask(context, document, uriType, null, callback, true, scaledWidth, scaledHeight);
        downloadPreviewTask.executeOnExecutor(SkydroidExecutors.getForegroundExecutor(), new Void[0]);
    }

    /**
     * Cancels a running download and starts a new one.
     *
     * @param document  the document to download
     * @param callback  a callback with result - uri of file downloaded or null, then returns the file downloaded or not
     */
    private void startDownload(final Context context, final DocumentItem document, final PayloadDownloader.UriType uriType, final DownloadCallback callback) {
        // Only one foreground payload download at a time. Any earlier one is cancelled through its
        // cancel path before the field is replaced.
        cancelPayloadTask(downloadPayloadTask);
        downloadPayloadTask = new DownloadPayloadTask(context, document, uriType, null, callback, true);
        downloadPayloadTask.executeOnExecutor(SkydroidExecutors.getForegroundExecutor(), new Void[0]);
    }

    /**
     * Cancels a running download and starts a new content download.
     *
     * @param context  the context to use
     * @param document the document to download
     * @param callback a callback with result - uri of file downloaded or null, then returns the file downloaded or not
     */
    private void startContentDownload(final Context context, final DocumentItem document, final DownloadCallback callback) {
        startDownload(context, document, PayloadDownloader.UriType.CONTENT, callback);
    }

    /**
     * Asynchronously downloads payloads for specified documents and shares them.
     *
     * @param context  the context to use
     * @param items    the documents to share
     * @param intent   the intent to use, usually we get this from {@link #getExternalShareTargets(Context, Intent)}
     * @param category the category to report analytics to
     * @param fromLightbox reported with the analytics event
     */
    public void downloadPayloadsAndShare(final Context context, final List<DocumentItem> items, final Intent intent, final CategoryGroup category, boolean fromLightbox) {
        startDownloadsTask(context, items, null, new DownloadsCallback() {

            @Override
            public void onPreparing() {
                // Reached only when the batch ended by cancellation, and recorded as a share
                // aborted at the preparing step.
                ShareButtonAnalyticsEvent.abortShare(AbstractAnalyticsEvent.Source.fromCategoryGroup(category),
                        ShareButtonAnalyticsEvent.AbortShareStep.PREPARING_DOWNLOAD);
            }

            @Override
            public void onFailed() {
                UpLog.warn(TAG, "downloadPayloadsAndShare, onFailed to download all payloads");
                showNetworkOrDownloadError(context, items.size() > 1);
            }

            @Override
            public void onComplete(List<DocumentItem> items, List<Uri> uris) {
                // The uris are copied into an ArrayList because launchExport may put them into the
                // intent as a parcelable list extra.
                launchExport(context, Lists.newArrayList(uris), intent);
                SendToExternalAppAnalyticsEvent.sendToExternalApp(intent.getPackage(), items, fromLightbox, AbstractAnalyticsEvent.Source.fromCategoryGroup(category));
            }
        });
    }

    private void startDownloadsTask(final Context context, final List<DocumentItem> items, @Nullable DownloadCallback callback, @Nullable DownloadsCallback callbacks) {
        // Only one batch download at a time. A running batch is cancelled before the field is
        // replaced.
        cancelPayloadsTask(downloadPayloadsTask);
        downloadPayloadsTask = new DownloadPayloadsTask(context, items, callback, callbacks);
        downloadPayloadsTask.executeOnExecutor(SkydroidExecutors.getForegroundExecutor(), new Void[0]);
    }

    /**
     * Used before startActivity, because starting an intent that nothing resolves throws
     * ActivityNotFoundException.
     */
    public static boolean canHandleIntent(Intent intent, Context context) {
        List<ResolveInfo> handlers = context.getPackageManager().queryIntentActivities(intent, 0);
        return handlers.size() > 0;
    }

    /**
     * Builds intent or list of intents targeting editors based on the base intent.
     *
     * @param baseIntent the base intent for the editor
     * @param pm         package manager to find packages
     * @param ourPackage our package name to exclude from the set
     * @return intent targeting editors or empty list
     */
    private List<Intent> buildEditIntents(Intent baseIntent, PackageManager pm, String ourPackage) {
        List<Intent> targetIntents = new ArrayList<>();
        List<ResolveInfo> targets = pm.queryIntentActivities(baseIntent, 0);
        if (targets.size() > 0) {
            for (ResolveInfo resolveInfo : targets) {
                String packageName = resolveInfo.activityInfo.packageName;

                // Exclude our own app.
                if (packageName.equals(ourPackage)) {
                    continue;
                }

                // Exclude the listed editor apps.
                if (EXCLUDED_EDITOR_PACKAGES.contains(packageName)) {
                    continue;
                }

                // An explicit component per app makes the chooser list each editor separately. The
                // flags are copied so that the URI permission grants still apply.
                Intent targetIntent = new Intent(baseIntent.getAction())
                        .setPackage(packageName)
                        .setDataAndType(baseIntent.getData(), baseIntent.getType())
                        .addFlags(baseIntent.getFlags())
                        .setClassName(packageName, resolveInfo.activityInfo.name);

                targetIntents.add(targetIntent);
            }
        }

        return targetIntents;
    }

    /**
     * Creates an intent to share document. All documents will have local payloads available.
     * Shared documents to same mime types or proper mime type if they match.
     *
     * @param activity the activity to use
     * @param items    the documents to share
     * @return intent to use
     */
    public Intent getIntentForShare(final Activity activity, final List<DocumentItem> items) {
        ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from(activity);
        List<String> usedMimeTypes = Lists.newArrayList();
        String sharedMimeType = "*/*";

        for (DocumentItem item : items) {
            Uri imageUri = Uri.fromFile(getDestinationFile(activity, item));
            UpLog.debug(TAG, "getIntentForShare, adding Stream [" + imageUri + "]");
            shareIntentBuilder.addStream(imageUri);

            String mimeType = getMimeTypeForItem(item);
            if (!usedMimeTypes.contains(mimeType)) {
                usedMimeTypes.add(mimeType);
            }
        }

        if (usedMimeTypes.size() == 1) {
            sharedMimeType = usedMimeTypes.get(0);
            if (sharedMimeType != null && sharedMimeType.contains("/")) {
                sharedMimeType = sharedMimeType.substring(0, sharedMimeType.indexOf("/") + 1) + "*";
            }
        }
        shareIntentBuilder.setType(sharedMimeType);
        return shareIntentBuilder.getIntent();
    }

    /**
     * Based on the base Share Intent this method will gather all the external share targets.
     *
     * @param context    the context to use
     * @param baseIntent base intent to determine external share targets. It could be any intent,
     *                   if it has stream uris, etc, they will be propagated to generated intent.
     * @return list of resolve infos, never null
     */
    public List<ResolveInfo> getExternalShareTargets(final Context context, final Intent baseIntent) {
        List<ResolveInfo> shareIntentTargets = new ArrayList<>();
        List<ResolveInfo> resolveInfoList;

        UpLog.debug(TAG, "getExternalShareTargetsForSelection, baseIntent [" + baseIntent + "]");
        resolveInfoList = context.getPackageManager().queryIntentActivities(baseIntent, 0);

        boolean hasTargets = resolveInfoList.size() > 0;
        if (hasTargets) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;

                // Exclude our own app.
                if (packageName.equals(context.getPackageName())) {
                    continue;
                }

                // Exclude Auto Upload app.
                if (UPLOADER_PACKAGES.contains(packageName)) {
                    continue;
                }

                shareIntentTargets.add(resolveInfo);
            }
        }

        return shareIntentTargets;
    }

    /**
     * Generates and starts an intent with downloaded files for Export.
     *
     * @param context the context to use
     * @param uris    list of uris to export
     * @param intent  the intent to use
     */
    private void launchExport(final Context context, final ArrayList<Uri> uris, Intent intent) {
        // Null or empty input returns without starting anything.
        if (uris == null || uris.size() == 0) {
            return;
        }

        UpLog.debug(TAG, "Initial Export Intent [" + intent + "]");

        String mimeType = intent.getType();
        // A single uri also goes into data. Several uris are passed only as a stream list.
        if (uris.size() == 1) {
            Uri uri = uris.get(0);
            intent.setData(uri);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // setData clears the type, so restore it
        intent.setDataAndType(intent.getData(), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        UpLog.debug(TAG, "Export Intent [" + intent + "]");
        // If no activity resolves, nothing is started and no error is shown.
        if (canHandleIntent(intent, context)) {
            context.startActivity(intent);
        }
    }

    /**
     * Downloads the payload (or a copy) of the document and invokes intent with ATTACH_DATA action
     * so device system or any app can modify wallpapers or ring tones, etc.
     *
     * @param context  the context to use
     * @param document the document to use
     */
    public void exportDocumentForSetAs(Context context, DocumentItem document) {
        startContentDownload(context, document, new DownloadCallback() {
            @Override
            public void onSuccess(DocumentItem item, Uri fileUri) {
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(fileUri, item.getMimeType());
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.menu_use_as)));
            }

            @Override
            public void onFailed(DocumentItem item) {
                UpLog.warn(TAG, "exportDocumentForSetAsIntent, onFailed for [" + item + "]");
                showDownloadError(context);
            }

            @Override
            public void onCancelled(DocumentItem item) {
                UpLog.warn(TAG, "exportDocumentForSetAsIntent, onCancelled for [" + item + "]");
            }

            @Override
            public void onProgress(DocumentItem item, int percent, boolean isIndeterminate) {
                // no-op for now
            }
        });
    }

    private static String getMimeTypeForItem(DocumentItem item) {
        String mime = item.getMimeType();
        // The extension includes the dot and is compared case-insensitively. An .apk is given the
        // package archive type whatever the item's stored type is.
        if (".apk".equalsIgnoreCase(item.getExtension())) {
            mime = "application/vnd.android.package-archive";
        }
        return mime;
    }

    private void showDownloadError(Context context) {
        showNetworkOrDownloadError(context, false);
    }

    /**
     * Shows a no network error if there's no network, otherwise a generic download error.
     *
     * @param context  the context to use
     * @param isPlural to indicate if plural form is needed
     */
    private void showNetworkOrDownloadError(Context context, boolean isPlural) {
        if (NetworkStateReceiver.isNetworkConnected(context)) {
            // Quantity 2 or 1 only selects the plural or singular form of the message.
            String description = context.getResources().getQuantityString(R.plurals.error_download_failed, isPlural ? 2 : 1);
            showErrorDialog(context, description);
        }
        else {
            showErrorDialog(context, context.getResources().getString(R.string.error_download_failed_no_network));
        }
    }

    private void showErrorDialog(final Context context, final String description) {
        Resources resources = context.getResources();
        AlertHelper.showAlert(
                context,
                resources.getString(R.string.error),
                description,
                resources.getString(android.R.string.ok));
    }

    public interface DownloadCallback {
        /**
         * Called when file has been successfully downloaded from Valvavan.
         *
         * @param item the document downloaded
         * @param uri  where the file is located for local processing
         */
        void onSuccess(DocumentItem item, Uri uri);

        /**
         * Called when file could not be downloaded from Valvavan.
         *
         * @param item the document failed to download
         */
        void onFailed(DocumentItem item);

        /**
         * Called when a download is cancelled.
         *
         * @param item the document which requested download cancellation
         */
        void onCancelled(DocumentItem item);

        /**
         * Callback when download progress changed.
         *
         * @param item              the document which is downloading
         * @param percent           current download progress percent
         * @param isIndeterminate   indicates whether progress is determinate (false), or indeterminate (true);
         */
        void onProgress(DocumentItem item, int percent, boolean isIndeterminate);
    }

    private interface DownloadsCallback {
        /**
         * Called when the downloads have been cancelled.
         */
        void onPreparing();

        /**
         * Called when files of document has been successfully downloaded from Valvavan.
         *
         * @param items the documents downloaded
         * @param uris  where the files are located for local processing
         */
        void onComplete(List<DocumentItem> items, List<Uri> uris);

        /**
         * Called when a requested documents could not be downloaded.
         */
        void onFailed();
    }

    abstract static class PayloadDownloadController implements PayloadDownloader.DownloadController {
        /**
         * volatile, because markCancelled is called from the cancelling thread while the
         * downloader polls isCancelled from the worker thread.
         */
        private volatile boolean cancelled = false;

        /**
         * Indicates this controller is no longer used and if actual download is
         * in progress it should be stopped immediately.
         */
        public void markCancelled() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * A task that downloads the payload for a document and then delivers Uri to it on UI thread.
     * Executed outside the application's UI thread.
     */
    private class DownloadPayloadTask extends SkydroidAsyncTask {

        private final Context context;
        protected final DocumentItem item;
        protected final PayloadDownloader.UriType uriType;
        protected final PayloadDownloadController payloadController;
        private final boolean showProgress;

        @Nullable
        private final DownloadCallback callback;

        private final DownloadCallback resultCallback;
        private final ProgressDialog progressDialog;

        /**
         * Creates new task.
         *
         * @param item         the document to download
         * @param uriType      download capability to determine what type of uri is generated
         * @param callback     to get download result as early as possible
         * @param showProgress indicates whether or not the progress dialog should be displayed
         * @param resultCallback callback for progress, cancellation and the final result
         */
        public DownloadPayloadTask(final Context context, final DocumentItem item, final PayloadDownloader.UriType uriType, @Nullable DownloadCallback callback, DownloadCallback resultCallback, final boolean showProgress) {
            this.context = context;
            this.item = item;
            this.uriType = uriType;
            this.callback = callback;
            this.resultCallback = resultCallback;
            this.showProgress = showProgress;
            payloadController = new PayloadDownloadController() {
                @Override
                public void onProgress(int percent, boolean indeterminate) {
                    publishProgress(new Integer[]{percent});
                    if (resultCallback != null) {
                        resultCallback.onProgress(item, percent, indeterminate);
                    }
                }
            };

            // Set up the progress dialog only if progress is shown and the context is an activity.
            if (showProgress && context instanceof Activity) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.open_file_progress, item.getName()));
                progressDialog.setCancelable(true);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Guards against running the cancel path twice when the dialog is
                        // cancelled after the task has already been cancelled.
                        if (!isCancelled()) {
                            cancelWithCallback();
                        }
                    }
                });
            }
            else {
                progressDialog = null;
            }
        }

        protected Context getContext() {
            return context;
        }

        @Override
        protected void onPreExecute() {
            // No dialog or toast when progress is hidden or the task was cancelled before
            // starting.
            if (isCancelled() || !showProgress) {
                return;
            }

            if (progressDialog != null) {
                progressDialog.show();
            } else if (getContext() != null) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.open_file_progress, item.getName()), Toast.LENGTH_LONG).show();
            } else {
                cancelWithCallback();
            }
        }

        @Override
        protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) {
            return doBackgroundWithValvavan(valvavan, (Void[]) params);
        }

        protected Uri doBackgroundWithValvavan(final SkydroidValvavan valvavan, Void... params) {
            if (isCancelled()) {
                return null;
            }

            Uri result = downloadToFile(valvavan);

            // The early callback runs here on the worker thread, before onPostExecute. resultCallback
            // gets its result later in doPostExecute.
            if (callback != null) {
                if (result == null) {
                    callback.onFailed(item);
                }
                else {
                    callback.onSuccess(item, result);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        protected void updateProgress(Integer... values) {
            if (progressDialog != null) {
                progressDialog.setProgress(values[0]);
            }
        }

        @Override
        public void skydroidCancel() {
            super.skydroidCancel();
            payloadController.markCancelled();
            // Cancellation reaches resultCallback through onCancelled, because doPostExecute returns
            // early once the task is cancelled. resultCallback therefore gets exactly one of success,
            // failure or cancellation.
            dismissDialogIfNeeded();
            if (resultCallback != null) {
                resultCallback.onCancelled(item);
            }
        }

        protected Uri downloadToFile(SkydroidValvavan valvavan) {
            Uri result;
            try {
                // Progress is published through the payload controller.
                result = new PayloadDownloader(getContext(), item).downloadPayloadToFile(valvavan, uriType, payloadController);
            }
            catch (Exception e) {
                UpLog.warn(TAG, "DownloadPayloadTask, Exception while generating intent for Open/Share", e);
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            doPostExecute((Uri) result);
        }

        protected void doPostExecute(Uri result) {
            // After a cancel, neither onFailed nor onSuccess is delivered, and the dialog is left
            // to the cancel path.
            if (isCancelled()) {
                return;
            }

            dismissDialogIfNeeded();
            if (resultCallback == null) {
                return;
            }
            if (result == null) {
                resultCallback.onFailed(item);
            }
            else {
                resultCallback.onSuccess(item, result);
            }
        }

        private void dismissDialogIfNeeded() {
            // Dismissing a dialog whose activity window is already gone can throw, so a destroyed
            // activity is skipped.
            if (context instanceof AbstractSkydroidActivity) {
                // Dismiss only while the activity is not destroyed.
                if (((AbstractSkydroidActivity) context).isDestroyed()) {
                    return;
                }
                dismissDialog();
            }
            else {
                dismissDialog();
            }
        }

        private void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * A task that downloads a preview image for the document and then delivers Uri to it on UI thread.
     * Executed outside the application's UI thread.
     */
    private class DownloadPreviewTask extends DownloadPayloadTask {

        private final int previewWidth;
        private final int previewHeight;

        /**
         * Creates new task
         *
         * @param item          The document to download
         * @param uriType       Download capability to determine what type of uri is generated
         * @param callback      To get download result as early as possible
         * @param resultCallback callback for progress, cancellation and the final result
         * @param showProgress  indicates whether or not the progress dialog should be displayed
         */
        public DownloadPreviewTask(final Context context, final DocumentItem item, final PayloadDownloader.UriType uriType, @Nullable DownloadCallback callback, DownloadCallback resultCallback, final boolean showProgress, final int previewWidth, final int previewHeight) {
            super(context, item, uriType, callback, resultCallback, showProgress);
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
        }

        /**
         * Only the fetch differs from the parent class: a preview of the given size is requested.
         * Dialog, progress and callbacks are inherited.
         */
        @Override
        protected Uri downloadToFile(SkydroidValvavan valvavan) {
            Uri result;
            try {
                // Progress is published through the payload controller.
                result = new PayloadDownloader(getContext(), item).downloadPreviewToFile(valvavan, uriType, payloadController, previewWidth, previewHeight);
            }
            catch (Exception e) {
                UpLog.warn(TAG, "DownloadOriginalSizePreviewTask, Exception while generating intent for Open/Share", e);
                result = null;
            }
            return result;
        }
    }

    /**
     * A task that downloads the payloads for documents and then delivers Uris to them on UI thread.
     * Executed outside the application's UI thread.
     */
    private class DownloadPayloadsTask extends SkydroidAsyncTask {

        private final Context context;
        private final List<DocumentItem> items;
        private final ProgressDialog progressDialog;
        private final PayloadDownloadController payloadController;
        private final DownloadsCallback callbacks;
        private int progressTotal = 0;
        private DocumentItem currentItem;

        @Nullable
        private final DownloadCallback callback;

        /**
         * Creates new task.
         *
         * @param context   the context to use
         * @param items     the documents to download
         * @param callback  callback for each downloaded document
         * @param callbacks callback methods for when the downloads are finished
         */
        public DownloadPayloadsTask(final Context context, final List<DocumentItem> items, @Nullable DownloadCallback callback, DownloadsCallback callbacks) {
            this.context = context;
            this.items = items;

            this.callback = callback;
            this.callbacks = callbacks;
            payloadController = new PayloadDownloadController() {
                @Override
                public void onProgress(int percent, boolean indeterminate) {
                    int totalDownloaded = 0;
                    for (DocumentItem item : items) {
                        // Matches by reference, not equals, so the item must be the same object
                        // that downloadAll stored in currentItem.
                        if (item == currentItem) {
                            break;
                        }
                        totalDownloaded += item.getPayloadSize();
                    }

                    // Overall percent across all items, weighted by payload size: the sizes of
                    // items before currentItem are summed, then the current item's share is added.
                    // For example, with sizes 100 and 300 and the second item at 50%: (100 + 300 *
                    // 50 / 100) * 100 / 400 = 62. The long constants keep the products in long
                    // arithmetic before the cast back to int.
                    publishProgress(new Integer[]{(int) ((totalDownloaded + currentItem.getPayloadSize() * percent / 100L) * 100L / progressTotal)});
                }
            };

            // Setup the progress dialog.
            progressDialog = new ProgressDialog(context);
            // The items list must not be empty: get(0) throws IndexOutOfBoundsException before any
            // download starts. The first item's name is shown until downloadAll moves on.
            currentItem = items.get(0);
            progressDialog.setMessage(context.getString(R.string.open_file_progress, currentItem.getName()));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Guards against running the cancel path twice when the dialog is cancelled
                    // after the task has already been cancelled.
                    if (!isCancelled()) {
                        UpLog.debug(TAG, "trying to cancel");
                        cancelWithCallback();
                    }
                }
            });

            for (DocumentItem item : items) {
                progressTotal += item.getPayloadSize();
            }
        }

        private Context getContext() {
            return context;
        }

        @Override
        protected void onPreExecute() {
            if (isCancelled()) {
                return;
            }
            // The dialog is built for every context but shown only for an Activity. Other contexts
            // get a toast, and a null context cancels the task.
            if (getContext() instanceof Activity) {
                progressDialog.show();
            }
            else if (getContext() != null) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.open_file_progress, currentItem.getName()), Toast.LENGTH_LONG).show();
            }
            else {
                cancelWithCallback();
            }
        }

        @Override
        protected Object doInBackgroundWithValvavan(final SkydroidValvavan valvavan, Object[] params) {
            return downloadAll(valvavan, (Void[]) params);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }

        protected void updateProgress(Integer... values) {
            progressDialog.setProgress(values[0]);
            // The message follows currentItem, so it names the item being downloaded as the batch
            // advances.
            progressDialog.setMessage(context.getString(R.string.open_file_progress, currentItem.getName()));
        }

        @Override
        public void skydroidCancel() {
            super.skydroidCancel();
            payloadController.markCancelled();
        }

        protected List<Uri> downloadAll(SkydroidValvavan valvavan, Void... params) {
            List<Uri> result = Lists.newArrayList();
            UpLog.debug(TAG, "Trying to download [" + (items == null ? "-1" : items.size()) + "] items");
            for (DocumentItem item : items) {
                // Checked before each item, so a cancel takes effect at the next item boundary.
                // The download in progress is stopped through payloadController.
                if (isCancelled()) {
                    return null;
                }
                currentItem = item;
                try {
                    UpLog.debug(TAG, "Downloading [" + item + "]");
                    Uri fileUri = new PayloadDownloader(getContext(), item).downloadPayloadToFile(valvavan, payloadController);

                    if (callback != null) {
                        if (fileUri == null) {
                            callback.onFailed(item);
                            UpLog.debug(TAG, "failed to download document, therefore interrupting other requested downloads [" + item + "]");
                            // Returns the Uris gathered so far. The list is shorter than items, so
                            // doPostExecute reports onFailed.
                            return result;
                        }
                        else {
                            callback.onSuccess(item, fileUri);
                        }
                    }
                    if (fileUri != null) {
                        result.add(fileUri);
                    }
                }
                catch (Exception e) {
                    UpLog.warn(TAG, "Exception while downloading document for Open/Share", e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            doPostExecute((List<Uri>) result);
        }

        protected void doPostExecute(List<Uri> uris) {
            // Checked before the list is used, because downloadAll returns null when it stops on
            // cancellation. A cancelled batch reports onPreparing instead of onFailed or
            // onComplete.
            if (isCancelled()) {
                callbacks.onPreparing();
                return;
            }

            dismissDialogIfNeeded();
            // A size mismatch is what reports failure: an item whose download throws is skipped
            // without adding a Uri, and a failed item stops the loop early when a per-item
            // callback is set.
            if (items.size() != uris.size()) {
                callbacks.onFailed();
            }
            else {
                callbacks.onComplete(items, uris);
            }
        }

        private void dismissDialogIfNeeded() {
            // Dismissing a dialog whose activity window is already gone can throw, so a destroyed
            // activity is skipped.
            if (context instanceof AbstractSkydroidActivity) {
                // Dismiss only while the activity is not destroyed.
                if (((AbstractSkydroidActivity) context).isDestroyed()) {
                    return;
                }
                dismissDialog();
            }
            else {
                dismissDialog();
            }
        }

        private void dismissDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }
}
