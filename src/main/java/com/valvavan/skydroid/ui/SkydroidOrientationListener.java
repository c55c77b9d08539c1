/*
 * Turns raw sensor orientation events into display-rotation callbacks for registered listeners,
 * through one process-wide instance. The first addListener creates a weak-keyed map and starts an
 * OrientationEventListener; removing the last listener drops the map and disables the sensor
 * listener. On each sensor event the current display rotation is compared with the last one seen.
 * Any change goes to FullOrientationListener implementations, while OrientationListener
 * implementations hear only a direct flip between the two landscape rotations. Dispatch picks
 * listeners by the interface their runtime class implements.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.util.UpLog;

import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Manages a map of orientation listeners and notifies them when the
 * display rotation changes.
 */
public class SkydroidOrientationListener {

    private static String logTag = "SkydroidOrientationListener";

    /**
     * Only serves as the value stored against every listener key; the map's keys are what matter.
     */
    private Object lock = new Object();

    private Context context;

    /**
     * Null whenever no listener is registered; being non-null means startListening has already
     * run.
     */
    private Map<OrientationListenerInternal, Object> listeners;

    private OrientationEventListener orientationListener;

    private SkydroidOrientationListener() {
        context = SkydroidApplication.getInstance();
    }

    /**
     * Lazily holds the single instance.
     */
    static class Holder {
        /**
         * Created once, when getInstance first touches Holder and the JVM initializes that class.
         */
        private static SkydroidOrientationListener instance = new SkydroidOrientationListener();
    }

    /**
     * Returns the single instance.
     */
    public static SkydroidOrientationListener getInstance() {
        return Holder.instance;
    }

    public interface OrientationListenerInternal {
        void onOrientationChanged(int rotation);
    }

    public interface OrientationListener extends OrientationListenerInternal {}

    public interface FullOrientationListener extends OrientationListenerInternal {}

    /**
     * Only the map creation and the start of listening run inside the block synchronized on this;
     * the put runs after it. A listener added twice stays a single key.
     */
    public void addListener(OrientationListenerInternal listener) {
        synchronized (this) {
            if (this.listeners == null) {
                // created lazily; weak keys so that we don't hold on to
                // listeners that are not used anymore
                this.listeners = new WeakHashMap<>();
                startListening();
            }
        }
        this.listeners.put(listener, lock);
    }

    public void removeListener(OrientationListenerInternal listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
        // Once the last key is gone, the map is dropped and the sensor listener disabled, so the
        // next addListener starts from scratch.
        if (listeners != null && listeners.size() == 0) {
            listeners = null;
            stopListening();
        }
    }

    private void startListening() {
        orientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

            // Seeded with the rotation at start, so the first sensor event at that rotation does
            // not count as a change.
            private int lastRotation = DisplayHelper.getInstance().getRotation(context);

            @Override
            public void onOrientationChanged(int orientation) {
                // see OrientationEventListener for explanation of orientation
                if (orientation < 0) {
                    // Negative values are OrientationEventListener.ORIENTATION_UNKNOWN, reported
                    // when the device lies too flat to give an angle, so such events are ignored.
                    return;
                }

                // only fire if our rotation has acutally changed...
                int rotation = DisplayHelper.getInstance().getRotation(context);
                // The sensor angle itself is unused; only the display rotation decides. Example:
                // going from ROTATION_0 to ROTATION_90 reaches full listeners only, while
                // ROTATION_90 to ROTATION_270 reaches both kinds.
                if (rotation != lastRotation) {

                    // OrientationListener only hears about a direct flip between the two landscape rotations
                    if (((lastRotation == Surface.ROTATION_90) && (rotation == Surface.ROTATION_270))
                            || ((lastRotation == Surface.ROTATION_270) && (rotation == Surface.ROTATION_90))) {
                        notifyOrientationListeners(rotation);
                    }
                    notifyFullOrientationListeners(rotation);
                    // Changed only when the rotation differs, so repeated events at the same
                    // rotation are dropped.
                    lastRotation = rotation;
                }
            }
        };
        // let's check if we can start this thing...
        if (orientationListener.canDetectOrientation()) {
            UpLog.debug(logTag, "Can detect orientation");
            orientationListener.enable();
        } else {
            UpLog.debug(logTag, "Cannot detect orientation");
            // Without a usable sensor the listener is cleared and never enabled, yet the map
            // stays, so listeners are stored but get no callbacks.
            stopListening();
        }
    }

    private void stopListening() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
    }

    private void notifyOrientationListeners(int rotation) {
        dispatchOrientationChanged(rotation, OrientationListener.class);
    }

    private void notifyFullOrientationListeners(int rotation) {
        dispatchOrientationChanged(rotation, FullOrientationListener.class);
    }

    /**
     * A listener implementing both interfaces is called once by each of the two notify methods.
     */
    private void dispatchOrientationChanged(final int rotation, Class listenerClass) {
        UpLog.debug(logTag, "internalCallOnOrientationChanged [" + rotation
                + "], class [" + listenerClass + "]");

        dispatchToListeners(new FireOperation<OrientationListenerInternal>() {
            @Override
            public void apply(OrientationListenerInternal listener) {
                listener.onOrientationChanged(rotation);
            }
        }, listenerClass);
    }

    private interface FireOperation<T> {
        void apply(T listener);
    }

    @SuppressWarnings({"unchecked"})
    private void dispatchToListeners(FireOperation<OrientationListenerInternal> op, Class listenerClass) {
        if (this.listeners != null) {
            // work on a copy of the observers so we don't get a concurrent mod
            // exception on the set itself
            for (OrientationListenerInternal listener : new HashSet<>(this.listeners.keySet())) {
                // Checks the listener's runtime class against the chosen interface, so a listener
                // implementing only OrientationListenerInternal matches neither and is never
                // called.
                if (listenerClass.isAssignableFrom(listener.getClass())) {
                    op.apply(listener);
                }
            }
        }
    }
}
