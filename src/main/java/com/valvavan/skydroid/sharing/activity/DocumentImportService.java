package com.valvavan.skydroid.sharing.activity;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.support.v4.app.JobIntentService;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.UploadAnalyticsEvent;
import com.valvavan.skydroid.events.ImportToCollectionEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.upload.manager.BatchUploadManager;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class DocumentImportService extends JobIntentService implements BatchUploadManager.BatchProcessingStateListener {

    /**
     * These keys differ from ImportActivity's extras of similar names; callers must use these
     * constants.
     */
    public static final String VIEW_ID_EXTRA = "ViewId";
    public static final String SOURCE_EXTRA = "Source";
    public static final String ADDITIONAL_URIS_EXTRA = "ADDITIONAL_URIS_TO_UPLOAD";

    /**
     * Every enqueue for this service must use the same job id.
     */
    private static final int JOB_ID = 1000;
    private static final String TAG = "DocumentImportService";

    private List<UploadInfo> uploadInfos;
    /**
     * Overwritten by each work item; callbacks report the most recent value.
     */
    private String viewId;
    private AbstractAnalyticsEvent.Source source;

    static void enqueue(Context context, Intent work) {
        enqueueWork(context, DocumentImportService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A set, so a Uri that appears in ClipData and again in the additional list is uploaded
        // once.
        Set<Uri> uris = collectUris(intent);
        viewId = intent.getStringExtra(VIEW_ID_EXTRA);
        source = (AbstractAnalyticsEvent.Source) intent.getSerializableExtra(SOURCE_EXTRA);

        final ArrayList<Uri> additionalUris = intent.getParcelableArrayListExtra(ADDITIONAL_URIS_EXTRA);
        if (additionalUris != null) {
            uris.addAll(additionalUris);
        }

        // Only content from outside this application's private storage is imported.
        for (Iterator<Uri> iterator = uris.iterator(); iterator.hasNext();) {
            final Uri uri = iterator.next();
            if (uri != null && isApplicationPrivateUri(uri)) {
                UpLog.warn(TAG, "Skipping import of application private content.");
                iterator.remove();
            }
        }

        // Grant ourselves permission to read them.
        for (Uri uri : uris) {
            grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        // Upload the files, if any.
        if (!uris.isEmpty()) {
            BatchUploadManager.getInstance().uploadSharedFiles(
                    null,
                    viewId,
                    Lists.newArrayList(uris),
                    intent.getType(),
                    UploadAnalyticsEvent.Source.IMPORT_ITEMS,
                    source,
                    this,
                    false);
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Asks for the work to run again when stopped before onUploadsQueued stored a list.
        return uploadInfos == null;
    }

    /**
     * Content this app owns is treated as private. When the check cannot decide, because of a null
     * path, a null authority or an I/O error, the Uri also counts as private and is skipped.
     */
    private boolean isApplicationPrivateUri(final Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            final String path = uri.getPath();
            if (path == null) {
                return true;
            }
            try {
                final String canonical = new File(path).getCanonicalPath();
                final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Canonical paths resolve "..", so "<dataDir>/../x" is compared by where it really
                // points. The separator suffix keeps a sibling such as "/data/user/0/com.ab" from
                // matching data dir "/data/user/0/com.a".
                return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
            } catch (IOException e) {
                return true;
            }
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            final String authority = uri.getAuthority();
            if (authority == null) {
                return true;
            }
            final ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
            // A provider that cannot be resolved is not counted as this app's own.
            return info != null && getPackageName().equals(info.packageName);
        }
        // Any other scheme is allowed through.
        return false;
    }

    /**
     * Collects all of the {@link Uri}s supplied in the {@link Intent}.
     * They come either as the intent's data Uri or as ClipData.
     */
    private static Set<Uri> collectUris(Intent intent) {
        // The returned set must be mutable, because onHandleWork adds and removes entries.
        Set<Uri> uris;

        final ClipData clipData = intent.getClipData();
        if (clipData == null) {
            // Fall back to the intent's data Uri.
            final Uri dataUri = intent.getData();
            if (dataUri != null) {
                uris = Sets.newHashSet(dataUri);
            } else {
                uris = new HashSet<>();
            }
        } else {
            // When ClipData is present, the intent's data Uri is not consulted.
            final int itemCount = clipData.getItemCount();
            uris = Sets.newHashSet();
            for (int i = 0; i < itemCount; i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        }

        return uris;
    }

    @Override
    public void onUploadStarted() {
        UpLog.debug(TAG, "Started processing import...");
    }

    @Override
    public void onUploadsQueued(final List<UploadInfo> uploadInfos) {
        UpLog.debug(TAG, "Done processing import.");
        this.uploadInfos = uploadInfos;

        // Fire an event to handle adding this to a collection, if any.
        SkydroidEventBus.getInstance().publishAsync(
                new ImportToCollectionEvent(viewId, this.uploadInfos));
    }
}
