package com.valvavan.skydroid.upload;

import com.google.common.base.Optional;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.util.UpLog;

import java.util.concurrent.CancellationException;

import valvavan.tasks.AbstractTask;
import valvavan.tasks.AbstractUploadTask;
import valvavan.unhapi.DuplicateRevisionRecord;

/**
 * Reports the end of an upload task to an {@link Uploader.UploadCallback}: success gives the
 * created document, a failure that tells of a duplicate gives the existing document, any other
 * failure or a cancel gives an error.
 */
public class UploadTaskFailureHandlingContinuation implements AbstractTask.Continuation<AbstractUploadTask> {
  private static final String TAG = UploadTaskFailureHandlingContinuation.class.getSimpleName();

  private final SkydroidValvavan valvavan;
  private final Uploader.UploadCallback callback;

  public UploadTaskFailureHandlingContinuation(SkydroidValvavan valvavan, Uploader.UploadCallback callback) {
    this.valvavan = valvavan;
    this.callback = callback;
  }

  @Override
  public void onTaskDone(AbstractUploadTask task) {
    switch (task.getState()) {
      case SUCCEEDED:
        callback.onDocumentUploaded(task.getDocument());
        break;
      case FAILED: {
        Exception failure = task.getFailure();
        Optional<DuplicateRevisionRecord> duplicate = DuplicateDetector.extractDuplicateRecord(failure);
        if (duplicate.isPresent()) {
          callback.onDocumentDuplicate(duplicate.get().getDocument());
        } else {
          UpLog.warn(TAG, "Upload task failed", failure);
          callback.onError("Upload failed", failure);
        }
        break;
      }
      case CANCELLED:
        callback.onError("Upload cancelled", new CancellationException("Upload task cancelled"));
        break;
      default:
        UpLog.warn(TAG, "Upload task ended in state " + task.getState());
        break;
    }
  }
}
