package com.valvavan.skydroid;

import android.content.IntentFilter;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.util.UpLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pauses the core's session and task queue when no subsystem needs it or the network is offline,
 * and resumes them when work appears while online.
 */
public final class SkydroidIdleController
{

    private static String LOG_TAG = "SkydroidIdleController";
    private static volatile SkydroidIdleController instance;
    /**
     * Starts true (asleep). tryWake and trySleep hold the controller's lock while they claim a
     * transition and apply it, so a wake and a sleep can't interleave their effects.
     */
    private AtomicBoolean sleeping = new AtomicBoolean(true);
    private volatile boolean notificationTasksEnabled = false;
    private volatile boolean dataLoadingEnabled = false;
    private volatile boolean taskProcessorIdle = true;
    private volatile boolean upFsIdle = true;
    /**
     * Sign-in and user service start busy, so the core cannot count as idle until both have
     * reported idle once.
     */
    private volatile boolean signInIdle = false;
    private volatile boolean userServiceIdle = false;
    private final SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener = new SkydroidEventListener()
    {
        @Override
        public void onEvent(final SkydroidEvent event)
        {
            handleNetworkOffline((NetworkOfflineEvent) event);
        }

        public void handleNetworkOffline(final NetworkOfflineEvent event)
        {
            if (event.getOffline()) {
                setOffline();
            } else {
                setOnline();
            }
        }
    };
    private final NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver();
    private final IntentFilter connectivityIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    private volatile boolean offline;
    private boolean receiverRegistered = false;

    private SkydroidIdleController()
    {
        // The listener lives in a field of this controller, so it stays reachable for as long as
        // the controller does.
        SkydroidEventBus.getInstance().registerWeak(networkOfflineListener, NetworkOfflineEvent.class);
        offline = isNetworkUnavailable();
    }

    public static SkydroidIdleController getInstance()
    {
        // Double-checked locking on a volatile field. The local copy avoids a second volatile read
        // once the instance exists.
        SkydroidIdleController skydroidIdleController = instance;
        if (skydroidIdleController == null) {
            synchronized (SkydroidIdleController.class) {
                if (instance == null) {
                    instance = new SkydroidIdleController();
                }
                skydroidIdleController = instance;
            }
        }
        return skydroidIdleController;
    }

    /**
     * Destroys this instance so that a new one is later created when getInstance() is called.
     */
    public void destroyInstance()
    {
        UpLog.debug(LOG_TAG, "destroyInstance");
        synchronized (SkydroidIdleController.class) {
            if (null == instance) {
                return;
            }
            // The receiver is unregistered before the instance is dropped, so no registration
            // outlives it.
            setNetworkReceiverEnabled(false);
            instance = null;
        }
    }

    /**
     * Wake the valvavan core so we can continue processing user actions and data
     * loading requests.
     */
    private synchronized void tryWake()
    {
        UpLog.debug(LOG_TAG,
                "trying to wake - taskProcessorIdle:" + taskProcessorIdle + ", upFsIdle:" + upFsIdle + " appDataLoadingDisabled:"
                        + !dataLoadingEnabled + ", notificationTasksDisabled:" + !notificationTasksEnabled + ", offline:" + offline);
        // so we'll get woken up if we get network connectivity
        setNetworkReceiverEnabled(true);
        // Registering the receiver above refreshes offline when it was not already registered, so
        // this check uses a current value.
        if (offline) {
            return;
        }

        if (isIdle()) {
            // nothing needs the core, stay asleep
            return;
        }

        // Without stored credentials the core is left in its current paused state.
        if (!SkydroidValvavan.hasStoredCredentials()) {
            return;
        }

        // Resumes the session and then the task queue. trySleep suspends them in the reverse
        // order.
        final boolean paused = sleeping.compareAndSet(true, false);
        UpLog.debug(LOG_TAG, "trying to wake paused: " + paused);
        if (paused) {
            UpLog.debug(LOG_TAG, "about to wake");
            SkydroidValvavan.doWithSession((valvavan, args) -> {
                valvavan.setOffline(false);
                valvavan.getSession().getTaskQueueManager().resume();
                UpLog.debug(LOG_TAG, "woken up");
                return null;
            }, new Object[0]);
        }
    }

    /**
     * @return <code>true</code> if the process may power down and it's idle, otherwise <code>false</code>
     */
    private boolean isIdle()
    {
        // True only when every subsystem is idle and neither data loading nor notification tasks
        // are requested.
        return taskProcessorIdle && upFsIdle && signInIdle && userServiceIdle && !dataLoadingEnabled && !notificationTasksEnabled;
    }

    /**
     * Lets the valvavan core sleep. Call when you are done processing user actions.
     */
    private synchronized void trySleep()
    {
        UpLog.debug(LOG_TAG,
                "trying to sleep - taskProcessorIdle:" + taskProcessorIdle + ", upFsIdle:" + upFsIdle + " appDataLoadingDisabled:"
                        + !dataLoadingEnabled + ", notificationTasksDisabled:" + !notificationTasksEnabled + ", offline:" + offline);
        // Sleeps when idle, and also when offline even if work is pending.
        if (!isIdle() && !offline) {
            // something still needs the core while we are online, keep running
            return;
        }
        if (SkydroidValvavan.hasStoredCredentials()) {
            final boolean running = sleeping.compareAndSet(false, true);
            UpLog.debug(LOG_TAG, "trying to sleep running:" + running);
            if (running) {
                UpLog.debug(LOG_TAG, "about to sleep");
                SkydroidValvavan.doWithSession((valvavan, args) -> {
                    valvavan.getSession().getTaskQueueManager().pause();
                    valvavan.setOffline(true);
                    UpLog.debug(LOG_TAG, "sleeping");
                    return null;
                }, new Object[0]);
                // Work that arrived while the core was going to sleep found it still awake, so its
                // wake did nothing: check again now that it sleeps.
                tryWake();
            }
        }

        // so we won't get woken up if we get network connectivity and wouldn't sleep
        if (isIdle()) {
            setNetworkReceiverEnabled(false);
        }
    }

    /**
     * Lets the core know it has work to do for notification tasks.
     */
    public void setNotificationTasksEnabled()
    {
        UpLog.debug(LOG_TAG, "setNotificationTasksEnabled()");

        this.notificationTasksEnabled = true;
        this.tryWake();
    }

    /**
     * Tells the core it can sleep as long as it doesn't need to do anything for
     * notification tasks.
     */
    public void setNotificationTasksDisabled()
    {
        UpLog.debug(LOG_TAG, "setNotificationTasksDisabled()");

        this.notificationTasksEnabled = false;
        this.trySleep();
    }

    /**
     * Lets the core know that it has to work for data loading.
     */
    public void setDataLoadingEnabled()
    {
        UpLog.debug(LOG_TAG, "setDataLoadingEnabled()");

        dataLoadingEnabled = true;
        tryWake();
    }

    /**
     * Lets the core know that it does not need to work for data loading.
     */
    public void setDataLoadingDisabled()
    {
        UpLog.debug(LOG_TAG, "setDataLoadingDisabled()");

        dataLoadingEnabled = false;
        trySleep();
    }

    /**
     * Lets the core know that it is not currently processing tasks.
     */
    public void setTaskProcessorIdle()
    {
        UpLog.debug(LOG_TAG, "setTaskProcessorIdle()");
        taskProcessorIdle = true;
        trySleep();
    }

    /**
     * Lets the core know that it is processing tasks.
     */
    public void setTaskProcessorBusy()
    {
        UpLog.debug(LOG_TAG, "setTaskProcessorBusy()");
        taskProcessorIdle = false;
        tryWake();
    }

    /**
     * Lets the core know that it is not currently doing any upfs work.
     */
    public void setUpFsIdle()
    {
        UpLog.debug(LOG_TAG, "upFsIdle()");
        upFsIdle = true;
        trySleep();
    }

    /**
     * Lets the core know that it is doing some upfs work.
     */
    public void setUpFsBusy()
    {
        UpLog.debug(LOG_TAG, "setUpFsBusy()");
        upFsIdle = false;
        tryWake();
    }

    /**
     * Lets the core know that it is not currently doing any sign-in work.
     */
    public void setSignInIdle()
    {
        UpLog.debug(LOG_TAG, "setSignInIdle()");
        signInIdle = true;
        trySleep();
    }

    /**
     * Lets the core know that it is doing some sign-in work.
     */
    public void setSignInBusy()
    {
        UpLog.debug(LOG_TAG, "setSignInBusy()");
        signInIdle = false;
        tryWake();
    }

    /**
     * Lets the core know that it is not currently doing any user service work.
     */
    public void setUserServiceIdle()
    {
        UpLog.debug(LOG_TAG, "setUserServiceIdle()");
        userServiceIdle = true;
        trySleep();
    }

    /**
     * Lets the core know that it is doing some user service work.
     */
    public void setUserServiceBusy()
    {
        UpLog.debug(LOG_TAG, "setUserServiceBusy()");
        userServiceIdle = false;
        tryWake();
    }

    private void setOffline()
    {
        UpLog.debug(LOG_TAG, "setOffline()");
        offline = true;
        trySleep();
    }

    private void setOnline()
    {
        UpLog.debug(LOG_TAG, "setOnline()");
        offline = false;
        tryWake();
    }

    /**
     * Test if network is unavailable.
     */
    private static boolean isNetworkUnavailable()
    {
        // Depends on the application instance, so this must not run before SkydroidApplication is
        // constructed.
        return !NetworkStateReceiver.isNetworkConnected(SkydroidApplication.getInstance());
    }

    /**
     * Update whether network receiver should be enabled.
     */
    private void setNetworkReceiverEnabled(boolean enabled)
    {
        // Locks on the receiver so register, unregister and receiverRegistered change together.
        // The flag prevents double registration and unregistering a receiver that is not
        // registered, which Android rejects with an exception.
        synchronized (networkStateReceiver) {
            if (receiverRegistered != enabled) {
                if (enabled) {
                    UpLog.debug(LOG_TAG, "networkStateReceiver - Enabled");
                    SkydroidApplication.getInstance().registerReceiver(
                            networkStateReceiver, connectivityIntentFilter);
                    // Broadcasts are missed while unregistered, so the offline state is re-read on
                    // registration.
                    offline = isNetworkUnavailable();
                } else {
                    UpLog.debug(LOG_TAG, "networkStateReceiver - Disabled");
                    SkydroidApplication.getInstance().unregisterReceiver(networkStateReceiver);
                }
                receiverRegistered = enabled;
            }
        }
    }


}
