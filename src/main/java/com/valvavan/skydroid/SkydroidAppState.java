package com.valvavan.skydroid;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.valvavan.skydroid.analytics.Analytics;
import com.valvavan.skydroid.analytics.AppBackgroundedAnalyticsEvent;
import com.valvavan.skydroid.analytics.AppForegroundedAnalyticsEvent;
import com.valvavan.skydroid.events.AppStateEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.notification.NotificationType;
import com.valvavan.skydroid.util.UrlSchemeHandler;

import java.util.concurrent.TimeUnit;

/**
 * Captures the Skydroid's application state.
 * <p>
 * This class broadcasts events when the AppState changes. Analytics and user activity updates are scheduled on a
 * delay.
 * </p>
 */
public final class SkydroidAppState implements Application.ActivityLifecycleCallbacks
{
    /**
     * The user-activity check runs 30 s (30,000 ms) after the latest pause or resume.
     */
    private static final long userActivityDelayMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * The analytics check runs 1 s (1,000 ms) after the latest pause or resume.
     */
    private static final long analyticsDelayMillis = TimeUnit.SECONDS.toMillis(1);
    private final PostUserActivityChanged userActivityTask;
    private final PostAnalyticsEvent analyticsTask;
    private final Handler handler;
    /**
     * Starts true so the first resume of the process counts as a change to the foreground.
     */
    private volatile boolean backgrounded = true;
    /**
     * Started minus stopped activities. Zero means nothing is visible. Lifecycle callbacks arrive
     * on the main thread, so this field has no locking.
     */
    private int startedActivityCount;
    private Activity currentActivity;
    private NotificationType notificationType = NotificationType.NONE;
    private UrlSchemeHandler.UtmValues utmValues;

    private SkydroidAppState()
    {
        userActivityTask = new SkydroidAppState.PostUserActivityChanged();
        analyticsTask = new SkydroidAppState.PostAnalyticsEvent();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Obtains an instance of this class.
     */
    public static SkydroidAppState getInstance()
    {
        // The Holder class is initialised on the first call, so the JVM's class initialisation
        // makes creation lazy and thread-safe.
        return SkydroidAppState.Holder.instance;
    }

    /**
     * Gets the activity that is currently visible in the user interface of this process.
     */
    public Activity getCurrentActivity()
    {
        return currentActivity;
    }

    /**
     * Returns true iff there are no Activities being shown to the user.
     */
    public boolean isBackgrounded()
    {
        return backgrounded;
    }

    /**
     * Gets the notification type used in displaying a notification for this user interface flow.
     */
    @NonNull
    public NotificationType getNotificationType()
    {
        return notificationType;
    }

    /**
     * Clears the notification type used in displaying a notification for this user interface flow.
     */
    private void resetNotificationType()
    {
        notificationType = NotificationType.NONE;
    }

    /**
     * Sets the UTM values of the url with which the user interface of this process was launched.
     *
     * @param utmValues if null then it clears the cached value.
     */
    public void setUtmValues(UrlSchemeHandler.UtmValues utmValues)
    {
        this.utmValues = utmValues;
    }

    /**
     * Clears the utm values.
     */
    public void clearUtmValues()
    {
        utmValues = null;
    }

    /**
     * Gets an {@link com.google.common.base.Optional} of the cached {@link UrlSchemeHandler.UtmValues}.
     */
    public Optional<UrlSchemeHandler.UtmValues> getUtmValues()
    {
        return Optional.fromNullable(utmValues);
    }

    /**
     * Records creation of new activities.
     */
    @Override
    public void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
    {
        currentActivity = activity;
    }

    /**
     * Records starting of new activities.
     */
    @Override
    public void onActivityStarted(final Activity activity)
    {
        // Only the first started activity publishes the foreground event (false means not
        // backgrounded). When switching activities, the next one starts before the previous one
        // stops, so the count stays above zero.
        if (startedActivityCount == 0) {
            SkydroidEventBus.getInstance().publishAsync(new AppStateEvent(false));
        }

        startedActivityCount += 1;
    }

    public static enum App
    {
        UPSHOT("Upshot"),
        VALVAVAN("Valvavan");
        private String appName;

        App(String appName)
        {
            this.appName = appName;
        }

        public String getAppName()
        {
            return appName;
        }
    }

    /**
     * Always returns VALVAVAN; UPSHOT is never returned here.
     */
    public App getApp()
    {
        return App.VALVAVAN;
    }

    /**
     * Records resuming of activities.
     */
    @Override
    public void onActivityResumed(final Activity activity)
    {
        currentActivity = activity;
        // Taken from the resuming activity's intent. A missing extra resolves to NONE.
        notificationType = this.resolveNotificationType(activity);
        // Both tasks are scheduled before backgrounded changes, so they capture the state from
        // before this callback.
        this.scheduleAnalyticsUpdate();
        this.scheduleUserActivityUpdate();
        backgrounded = false;

        SkydroidIdleController.getInstance().setDataLoadingEnabled();
    }

    @NonNull
    private NotificationType resolveNotificationType(final Activity activity)
    {
        // When the extra is absent, the default NONE value is used.
        final int notificationTypeIntExtra = activity.getIntent().getIntExtra("gcm_notif_type",
                NotificationType.NONE.getValue());
        return NotificationType.fromValue(notificationTypeIntExtra);
    }

    /**
     * Records pausing of activities.
     */
    @Override
    public void onActivityPaused(final Activity activity)
    {
        // Cleared so getCurrentActivity returns null while no activity is resumed.
        currentActivity = null;
        this.scheduleAnalyticsUpdate();
        this.scheduleUserActivityUpdate();
        backgrounded = true;

        SkydroidIdleController.getInstance().setDataLoadingDisabled();
    }

    /**
     * Records stopping of activities.
     */
    @Override
    public void onActivityStopped(final Activity activity)
    {
        // Each stop is paired with an earlier start, so the count returns to zero only when the
        // last visible activity stops.
        startedActivityCount -= 1;

        if (startedActivityCount == 0) {
            SkydroidEventBus.getInstance().publishAsync(new AppStateEvent(true));
        }
    }

    /**
     * Ignored.
     */
    @Override
    public void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
    {
    }

    /**
     * Ignored.
     */
    @Override
    public void onActivityDestroyed(final Activity activity)
    {
    }

    private void scheduleUserActivityUpdate()
    {
        // Removing the pending run keeps at most one run queued. Each pause or resume restarts the
        // full delay; the state is captured only when no run is pending.
        handler.removeCallbacks(userActivityTask);
        if (!userActivityTask.pending) {
            userActivityTask.lastBackgrounded = backgrounded;
            userActivityTask.pending = true;
        }
        handler.postDelayed(userActivityTask, userActivityDelayMillis);
    }

    private void scheduleAnalyticsUpdate()
    {
        handler.removeCallbacks(analyticsTask);
        if (!analyticsTask.pending) {
            analyticsTask.lastBackgrounded = backgrounded;
            analyticsTask.pending = true;
        }
        handler.postDelayed(analyticsTask, analyticsDelayMillis);
    }

    private void onUserActivityChanged()
    {
    }

    private static final class PostAnalyticsEvent implements Runnable
    {
        public boolean lastBackgrounded;
        public boolean pending;

        @Override
        public void run()
        {
            pending = false;
            final boolean updatedBackgrounded = SkydroidAppState.getInstance().isBackgrounded();
            // The state now equals the state captured before the last change, so there is nothing
            // to report.
            if (lastBackgrounded == updatedBackgrounded) {
                return;
            }
            if (!updatedBackgrounded) {
                // send event that we are no longer in the background and have gone to the foreground
                final NotificationType notificationType = SkydroidAppState.getInstance().getNotificationType();
                // The start time is recorded before the foreground event is tracked. The
                // notification type is reset afterwards, so it applies to one foreground event
                // only.
                AppBackgroundedAnalyticsEvent.recordStartTime();
                if (SkydroidAppState.getInstance().getUtmValues().isPresent()) {
                    final UrlSchemeHandler.UtmValues utmValues = SkydroidAppState.getInstance().getUtmValues().get();
                    Analytics.getInstance().registerUtmValues(utmValues);
                }
                AppForegroundedAnalyticsEvent.trackForegroundFromNotification(notificationType);
                SkydroidAppState.getInstance().resetNotificationType();
            } else {
                // send event that we have gone into the background
                AppBackgroundedAnalyticsEvent.recordEndTime();
                // UTM values are dropped on backgrounding, so the next foreground reports only
                // values set after this point.
                Analytics.getInstance().clearUtmValues();
                SkydroidAppState.getInstance().clearUtmValues();
                AppBackgroundedAnalyticsEvent.trackUsage();
            }
        }
    }

    private static final class PostUserActivityChanged implements Runnable
    {
        public boolean lastBackgrounded;
        public boolean pending;

        @Override
        public void run()
        {
            pending = false;
            // No need to synchronize to lastBackgrounded since the access is done via handler
            // and all runnables are removed when schedule*() methods are called.
            if (lastBackgrounded != SkydroidAppState.getInstance().isBackgrounded()) {
                SkydroidAppState.getInstance().onUserActivityChanged();
            }
        }
    }

    private static final class Holder
    {
        private static final SkydroidAppState instance = new SkydroidAppState();
    }
}
