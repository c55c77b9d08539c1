/*
 * Uploads an edited file and tracks it until the upload finishes. scheduleCopyDetection polls the
 * gallery for a saved copy of the edited document. When a copy is found, it records that copy's
 * URI and calls startUpload. startUpload registers a local broadcast receiver and queues the
 * upload through BatchUploadManager. A matching upload-completed broadcast leads to
 * handleUploadComplete, and an empty queue result goes to the processing listener; both discard
 * the shared editItem and unregister the receiver.
 */
package com.valvavan.skydroid.edit;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.analytics.FileEditActionsAnalyticsEvent;
import com.valvavan.skydroid.analytics.UploadAnalyticsEvent;
import com.valvavan.skydroid.events.HideSIVEvent;
import com.valvavan.skydroid.events.ShowFlowEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.upload.manager.BatchUploadManager;
import com.valvavan.skydroid.upload.provider.FileUploadInfo;
import com.valvavan.skydroid.upload.provider.MediaStoreUploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import valvavan.views.ViewId;

/**
 * Helper class for processing {@link EditItem} objects.
 */
class RevisionProcessor  {

  private static final String LOG_TAG = "RevisionProcessor";

  private final Context context;
  /**
   * Seconds between copy-detection polls; the first poll runs with no initial delay.
   */
  private final int pollIntervalSeconds = 5;
  private final BatchUploadManager.BatchProcessingStateListener processingListener;
  /**
   * Not final: clearEditItem sets it to null, so code that runs after completion or failure must
   * check it for null first.
   */
  private EditItem editItem;
  /**
   * Registered by startUpload; unregistered after a matching upload completes or when no uploads
   * were queued.
   */
  private BroadcastReceiver uploadCompletedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      UpLog.info(LOG_TAG, "UPLOAD_COMPLETED received :: " + action);
      if ("com.valvavan.skydroid.upload.UploadService.ACTION_UPLOAD_COMPLETED".equals(action)) {
        UploadInfo info = intent.getParcelableExtra("com.valvavan.skydroid.upload.UploadService.EXTRA_UPLOAD_INFO");
        // Turns the upload into a local file or MediaStore URI for matching against the edit item;
        // the upload-database URI is passed separately so that row can be deleted.
        Uri editPayloadUri = resolveUploadUri(info);
        handleUploadComplete(context, editPayloadUri, info.getUploadUri());
      }
    }
  };

  public RevisionProcessor(Context context, EditItem editItem) {
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(editItem);
    UpLog.debug(LOG_TAG, "constructor for [" + editItem + "]");
    this.context = context;
    this.editItem = editItem;

    // The upload-started callback ignores the event. If the queue reports null or an empty list,
    // the upload never started, so the item is discarded and the receiver removed right away.
    processingListener = new BatchUploadManager.BatchProcessingStateListener() {
      @Override
      public void onUploadStarted() {
        // nop
      }

      @Override
      public void onUploadsQueued(List<UploadInfo> uploadInfos) {
        UpLog.debug(LOG_TAG, "onProcessingFinished, uploadInfos [" + uploadInfos + "]");
        if (uploadInfos == null || uploadInfos.isEmpty()) {
          clearEditItem();
          unregisterReceiver();
        }
      }
    };
  }

  void startUpload() {
    // The status moves from RECEIVED_EDITED_VERSION to UPLOAD_IN_PROGRESS once the upload has been
    // queued.
    editItem.setStatus(EditStatus.RECEIVED_EDITED_VERSION);
    // Registered before the upload is queued so that a completion broadcast is not sent before
    // anyone listens for it.
    registerReceiver();
    ViewId viewId = editItem.getViewId();
    // Items that need processing are uploaded as a new shared file, with the view id as hex or
    // null. Other items are uploaded as a new revision of the existing document.
    if (editItem.needsProcessing()) {
      String viewIdAsHex = (viewId == null) ? null : viewId.getHexString();
      BatchUploadManager.getInstance().uploadSharedFiles(editItem.getDocumentItem(), viewIdAsHex,
        Lists.newArrayList(editItem.getCurrentUri()),
        editItem.getMimeType(), UploadAnalyticsEvent.Source.OTHER, editItem.getSource(),
        processingListener, true);
    } else {
      BatchUploadManager.getInstance().uploadNewRevision(editItem.getCurrentUri(), editItem.getDocumentItem(),
              viewId, processingListener);
    }
    // handleUploadComplete acts only while the item is uploading, so a broadcast that arrives
    // before this status is set is ignored.
    editItem.setStatus(EditStatus.UPLOAD_IN_PROGRESS);
  }

  /**
   * setRemoveOnCancelPolicy is only available from Lollipop on.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void scheduleCopyDetection() {
    ScheduledThreadPoolExecutor scheduledExecutor = SkydroidExecutors.newScheduledExecutor();
    // Removes a cancelled periodic task from the executor's queue at once instead of leaving it
    // until its next run time.
    scheduledExecutor.setRemoveOnCancelPolicy(true);
    // The runnable keeps its own future so that run() can cancel further polls and shut down the
    // executor.
    new Runnable() {
      private ScheduledFuture<?> scheduledFuture;
      private final AtomicInteger runCount = new AtomicInteger();
      private final int maxRunCount = 3;

      @Override
      public void run() {
        CopyDetector detector = new CopyDetector();
        // Looks for a gallery image matching the document and the edit start time.
        Optional<Uri> detectedUri = detector.findMatchingImage(context, editItem.getDocumentItem(), editItem.getEditStartedSeconds());
        if (detectedUri.isPresent()) {
          UpLog.info(LOG_TAG, "Copy detected in gallery" + detectedUri.get());
          // Stops polling before the upload starts, so a later poll cannot find the same copy and
          // upload it a second time.
          cancelAndShutdown();
          editItem.setProcessingUri(detectedUri.get());
          startUpload();
          return;
        }
        // Only failed polls are counted. For example, with a 5-second period the polls run at 0, 5
        // and 10 seconds, and the third miss reaches 3, stops polling and discards the item.
        if (runCount.incrementAndGet() == maxRunCount) {
          cancelAndShutdown();
          // Detection failed
          clearEditItem();
        }
      }

      private void cancelAndShutdown() {
        if (scheduledFuture != null) {
          // false lets the poll that is running, which is the caller itself, finish instead of
          // being interrupted.
          scheduledFuture.cancel(false);
        }
        scheduledExecutor.shutdown();
      }

      public void schedule(ScheduledExecutorService scheduledExecutor, long period, TimeUnit unit) {
        // The initial delay is 0, so the first detection runs at once.
        scheduledFuture = scheduledExecutor.scheduleAtFixedRate(this, 0, period, unit);
      }
    }.schedule(scheduledExecutor, pollIntervalSeconds, TimeUnit.SECONDS);
  }

  private void registerReceiver() {
    LocalBroadcastManager
        .getInstance(context.getApplicationContext())
        .registerReceiver(uploadCompletedReceiver, new IntentFilter("com.valvavan.skydroid.upload.UploadService.ACTION_UPLOAD_COMPLETED"));
  }

  private Uri resolveUploadUri(UploadInfo uploadInfo) {
    Uri uri = null;
    if (uploadInfo instanceof MediaStoreUploadInfo) {
      uri = ((MediaStoreUploadInfo) uploadInfo).getMediaStoreUri();
    } else if (uploadInfo instanceof FileUploadInfo) {
      try {
        uri = Uri.fromFile(uploadInfo.getFile(context));
      } catch (FileNotFoundException e) {
        UpLog.warn(LOG_TAG, "Could not find file, returning incorrect UPLOAD_DB uri instead", e);
        uri = uploadInfo.getUploadUri();
      }
    }
    return uri;
  }

  private void handleUploadComplete(Context context, final Uri editPayloadUri, Uri uploadDbUri) {
    UpLog.info(LOG_TAG, "onUploadComplete, editPayloadUri [" + editPayloadUri + "], uploadDbUri [" + uploadDbUri + "]");
    UpLog.info(LOG_TAG, "onUploadComplete for [" + editItem + "]");
    // The completion is handled only if an item is still held, it is uploading, and its URI
    // matches the finished payload; a broadcast for any other upload is logged and ignored.
    if (editItem != null && !editItem.isNotUploading() && editItem.matchesUri(editPayloadUri)) {
      // The SIV is hidden and the flow shown only for items that went through the shared-file
      // path.
      if (editItem.needsProcessing()) {
        SkydroidEventBus.getInstance().publishAsync(new HideSIVEvent());
        SkydroidEventBus.getInstance().publishAsync(new ShowFlowEvent());
      }
      FileEditActionsAnalyticsEvent.logFileSaved(editItem.getDocumentItem());
      editItem.setStatus(EditStatus.UPLOAD_COMPLETED);
      // Once the item is cleared, editItem is null, so any later broadcasts take the ignore
      // branch.
      clearEditItem();
      // Deletes the upload-database row named by the broadcast's UploadInfo.
      context.getContentResolver().delete(uploadDbUri, null, null);
      unregisterReceiver();
    } else {
      UpLog.info(LOG_TAG, "No matching edited item. Ignore");
    }
  }

  /**
   * Discards the item and drops the reference; a second call only sets the field to null again.
   */
  private void clearEditItem() {
    if (editItem != null) {
      editItem.discard();
    }
    editItem = null;
  }

  private void unregisterReceiver() {
    LocalBroadcastManager
        .getInstance(context.getApplicationContext())
        .unregisterReceiver(uploadCompletedReceiver);
  }
}
