/*
 * Indeterminate progress bar whose visibility follows whether there are pending tasks. On attach
 * it registers for TasksBusyChangedEvent and checks the current state once, to cover the time
 * before it was registered. After that, each event shows or hides the bar while autoVisibility is
 * set. setEnabled switches this automatic behaviour, and with it off the bar stays gone.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.events.TasksBusyChangedEvent;
import com.valvavan.util.UpLog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

/**
 * A progress bar which will only be visible when there
 * are running tasks.
 */
public class UpSmoothProgressBar extends SmoothProgressBar {

    /**
     * Only show UpSmoothProgressBar if true, otherwise keep it always hidden. Handled via
     * {@link #setEnabled(boolean)}.
     */
    private boolean autoVisibility = true;

    /**
     * Raw-typed listener that casts each event. Changes are ignored while autoVisibility is false,
     * leaving the bar as setEnabled left it.
     */
    private SkydroidEventListener<TasksBusyChangedEvent> tasksBusyListener = new SkydroidEventListener() {

        @Override
        public void onEvent(SkydroidEvent event) {
            onTasksBusyChanged((TasksBusyChangedEvent) event);
        }

        public void onTasksBusyChanged(TasksBusyChangedEvent event) {
            if (autoVisibility) {
                if (event.getBusy()) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            }
        }
    };

    public UpSmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UpSmoothProgressBar(Context context) {
        this(context, null);
    }

    public UpSmoothProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SkydroidEventBus.getInstance().register(tasksBusyListener, TasksBusyChangedEvent.class);
        // check if tasks currently busy and show up or gone
        if (autoVisibility) {
            if (isBusy()) {
                setVisibility(VISIBLE);
            } else {
                setVisibility(GONE);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistered when the view leaves the window; the bar registers again on the next
        // attach.
        SkydroidEventBus.getInstance().unregister(tasksBusyListener, TasksBusyChangedEvent.class);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Repurposes enabled as the autoVisibility switch and does not call the superclass, so the
        // view's own enabled state is unchanged. Disabling hides the bar at once; enabling shows
        // it only if tasks are pending right now.
        this.autoVisibility = enabled;
        if (enabled && isBusy()) {
            setVisibility(VISIBLE);
        } else {
            setVisibility(GONE);
        }
    }

    public void setStyle(boolean lightColor) {
        // A true lightColor selects the Dark style, and false selects the plain one.
        if (lightColor) {
            applyStyle(R.style.UpProgressIndeterminateHorizontalDark);
        } else {
            applyStyle(R.style.UpProgressIndeterminateHorizontal);
        }
    }

    /**
     * Will return busy false in case we can't get a session
     */
    private boolean isBusy() {
        // The error lambda only logs, so the result can be null; the check below turns that into
        // false instead of unboxing null.
        Boolean busy = SkydroidValvavan.doWithSession(
                (valvavan, args) -> valvavan.hasPendingTasks(),
                throwable -> UpLog.error(SkydroidValvavan.class.getSimpleName(), "Failed to get valvavan", throwable),
                new Object[0]);
        return busy != null && busy;
    }

    /**
     * Visibility is forced to GONE after setEnabled, so a new bar starts hidden even when tasks
     * are pending. It becomes visible on attach or on the next busy event, provided autoVisibility
     * is true.
     */
    public static UpSmoothProgressBar createProgressBar(Context context, boolean autoVisibility, boolean lightColor) {
        UpSmoothProgressBar bar = new UpSmoothProgressBar(context);
        bar.setStyle(lightColor);
        bar.setIndeterminate(true);
        bar.setEnabled(autoVisibility);
        bar.setVisibility(GONE);
        return bar;
    }
}
