/*
 * Runs gallery scans as JobScheduler jobs: a one-shot priority job with a ten-second override
 * deadline and an hourly periodic job, both carrying extras whose type is SCAN. When either job
 * starts, onStartJob checks the auto-upload photos setting. If it is off, both jobs are cancelled.
 * Otherwise a SCAN job refreshes uploads on the background executor, and the periodic job is
 * scheduled if its ID is not already pending. Callers start the cycle with schedulePriorityScan,
 * and that first run then sets up the periodic job.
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
import android.os.PersistableBundle;

import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.UploadSettingsChangedManager;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.concurrent.TimeUnit;

/**
 * periodically scans for photo uploads. This class enables/disables scanning based on when auto upload photos is enabled or not.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScheduledGalleryScanService extends JobService {
    /**
     * Value stored under KEY_TYPE; only extras with this type trigger a refresh in onStartJob.
     */
    public static final String SCAN_TYPE = "SCAN";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    private static final String TAG = ScheduledGalleryScanService.class.getSimpleName();
    /**
     * Fixed job IDs; cancelScanJobs cancels both of them by these IDs.
     */
    private static final int PERIODIC_JOB_ID = 100;
    private static final int PRIORITY_JOB_ID = 101;
    /**
     * Repeat interval passed to setPeriodic: one hour, or 3,600,000 ms.
     */
    public static final long PERIODIC_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    /**
     * Passed to setOverrideDeadline, so the priority job runs within 10,000 ms even though it sets
     * no other constraints.
     */
    public static final long PRIORITY_DEADLINE_MILLIS = TimeUnit.SECONDS.toMillis(10);

    @Override
    public boolean onStartJob(JobParameters params) {
        // A job without the type extra gives null here; SCAN_TYPE.equals(null) is false, so no
        // refresh runs, but the periodic job is still scheduled below.
        final String type = params.getExtras().getString(KEY_TYPE);
        UpLog.verbose(TAG, "job triggered : " + type + " name : " + params.getExtras().getString(KEY_NAME));

        // Turning auto upload off is handled here: the next job that fires cancels both jobs and
        // stops, so nothing reschedules until schedulePriorityScan is called again.
        if (!SkydroidSettings.getInstance().isAutoUploadPhotosEnabled()) {
            cancelScanJobs();
            return false;
        }

        if (SCAN_TYPE.equals(type)) {
            // The refresh is handed to the executor, so onStartJob returns right away while the
            // refresh carries on outside the job.
            SkydroidExecutors.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    UploadSettingsChangedManager.refreshUploads();
                }
            });
        }
        // Runs for every job that gets past the settings check, so the first priority scan also
        // installs the hourly job.
        schedulePeriodicScan();

        // Returning false tells JobScheduler the job is already finished; it does not wait on the
        // executor work.
        return false;
    }

    private void schedulePeriodicScan() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling an existing ID replaces the pending job and restarts its hourly timing, so an
        // already pending periodic job is left alone.
        if (!isJobIdAvailable(jobScheduler, PERIODIC_JOB_ID)) {
            return;
        }

        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(KEY_NAME, "Periodic scan");
        bundle.putString(KEY_TYPE, SCAN_TYPE);

        JobInfo.Builder builder = new JobInfo.Builder(PERIODIC_JOB_ID, new ComponentName(getPackageName(), ScheduledGalleryScanService.class.getName()));
        builder.setExtras(bundle);
        builder.setPeriodic(PERIODIC_INTERVAL_MILLIS);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Returns false as soon as any pending job of this app has the given ID. With no pending jobs,
     * the loop does not run and the method returns true.
     */
    public static boolean isJobIdAvailable(JobScheduler jobScheduler, int id) {
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == id) {
                return false;
            }
        }
        return true;
    }

    private void cancelScanJobs() {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling an ID with nothing pending does nothing, so this can run whichever jobs
        // exist.
        jobScheduler.cancel(PERIODIC_JOB_ID);
        jobScheduler.cancel(PRIORITY_JOB_ID);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void schedulePriorityScan(Context context) {
        // The method is static and public, so it guards itself. On older releases it returns
        // without scheduling anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString(ScheduledGalleryScanService.KEY_NAME, "Priority scan");
        bundle.putString(ScheduledGalleryScanService.KEY_TYPE, ScheduledGalleryScanService.SCAN_TYPE);
        JobInfo.Builder builder = new JobInfo.Builder(PRIORITY_JOB_ID, new ComponentName(context.getPackageName(), ScheduledGalleryScanService.class.getName()));
        builder.setExtras(bundle);
        builder.setOverrideDeadline(PRIORITY_DEADLINE_MILLIS);
        // Uses the same ID each time, so repeated calls replace a still-pending priority job
        // instead of queueing more.
        jobScheduler.schedule(builder.build());
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks JobScheduler not to reschedule a job that was stopped early.
        return false;
    }
}
