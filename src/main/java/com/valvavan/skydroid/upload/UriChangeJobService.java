/*
 * Watches the MediaStore external image and video collections and passes changes to
 * GalleryUploadManager while photo auto-upload is enabled. A content-trigger job fires once, so
 * each run schedules the job again before handling the changed URIs.
 */
package com.valvavan.skydroid.upload;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.provider.MediaStore;

import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.GalleryUploadManager;
import com.valvavan.util.UpLog;

/**
 * Runs whenever a media content URI changes.
 */
@TargetApi(Build.VERSION_CODES.N)
public class UriChangeJobService extends JobService {
  private static final String logTag = UriChangeJobService.class.getSimpleName();
  /**
   * Shared by schedule and cancel, so scheduling again replaces the pending job rather than adding
   * another.
   */
  private static final int JOB_ID = 102;

  @Override
  public boolean onStartJob(JobParameters params) {
    UpLog.info(logTag, "Media URI change detected");

    SkydroidSettings settings = SkydroidSettings.getInstance();
    // Returning here without rescheduling stops the watching until scheduleContentUriJob is called
    // again.
    if (!settings.isAutoUploadPhotosEnabled()) {
      // Auto-upload was disabled - don't bother doing any more work.
      return false;
    }

    scheduleContentUriJob(this);

    // When the changed URIs are known, no full scan is needed.
    if (params.getTriggeredContentAuthorities() != null) {
      // The system gives null URIs when too many changed at once, so a full media scan is started
      // instead.
      if (params.getTriggeredContentUris() != null) {
        GalleryUploadManager.getInstance().enqueueUriChanges(params.getTriggeredContentUris());
      } else {
        UpLog.debug(logTag, "lots of URI changes, need to scan");
        GalleryUploadManager.getInstance().startMediaScan();
      }
    }
    // False tells the scheduler this job's work is done; processing continues in
    // GalleryUploadManager.
    return false;
  }

  /**
   * Schedules a job to detect Content URI changes.
   */
  public static void scheduleContentUriJob(Context context) {
    UpLog.info(logTag, "Scheduling Content URI change job");
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    JobInfo.Builder uriChangeInfo
        = new JobInfo.Builder(JOB_ID, new ComponentName(context, UriChangeJobService.class));
    uriChangeInfo.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
    uriChangeInfo.addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
    // Changes are batched for at most 1000 ms before the job runs.
    uriChangeInfo.setTriggerContentMaxDelay(1000);

    // A failed schedule is only logged, and no retry is made.
    if (scheduler.schedule(uriChangeInfo.build()) == JobScheduler.RESULT_FAILURE) {
      UpLog.warn(logTag, "Failed to schedule UriChangeJobService");
    }
  }

  /**
   * Cancels the job started by {@link #scheduleContentUriJob(Context)}.
   */
  public static void cancelContentUriJob(Context context) {
    UpLog.info(logTag, "Cancelling Content URI change job");
    JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    scheduler.cancel(JOB_ID);
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // False asks the scheduler not to reschedule a stopped run.
    return false;
  }
}
