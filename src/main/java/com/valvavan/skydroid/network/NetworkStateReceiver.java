/*
 * Listens for connectivity broadcasts, logs the active network, and publishes events on
 * SkydroidEventBus: a NetworkConnectivityEvent on every connectivity broadcast and a
 * NetworkOfflineEvent only when the connected or disconnected state differs from the last one
 * seen. The receiver remembers that last state in a field seeded when the instance is created,
 * using the application-wide context, so SkydroidApplication.getInstance must already be usable
 * then. The static helpers wrap ConnectivityManager.getActiveNetworkInfo and can be called without
 * a receiver instance.
 */
package com.valvavan.skydroid.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.events.NetworkConnectivityEvent;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.util.UpLog;

/** Broadcast receiver for network state changes. */
public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    private enum NetworkState {
        UNKNOWN, CONNECTED, DISCONNECTED
    }

    private static final int INVALID_TYPE = -1;

    /**
     * Baseline for change detection; onReceive compares each new state against it and then
     * overwrites it.
     */
    private NetworkState state = getNetworkState();
    private int type = getActiveNetworkType();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions delivered to this receiver are ignored and leave the remembered state
        // untouched.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            //noinspection deprecation
            NetworkInfo networkInfo = getActiveNetworkInfo(context);

            logActiveNetwork(networkInfo);
            logNetworkState(networkInfo);

            // A null NetworkInfo maps to DISCONNECTED and to INVALID_TYPE, so losing every network
            // is reported as offline rather than skipped.
            NetworkState currentState = toNetworkState(networkInfo);
            int networkInfoType = getNetworkType(networkInfo);
            UpLog.debug(TAG, "Connectivity state changed. Posting event. Current state: " + currentState.toString());

            // Publish both the connectivity event and, on a state change, the offline event.
            boolean isWifi  =
                    currentState == NetworkState.CONNECTED &&
                    isWifiAvailable(context);
            // isWifi comes from a second active-network lookup through isWifiAvailable, which also
            // requires the network to be available, while isMobile uses the type read at the start
            // of this broadcast. Both are false whenever the state is not CONNECTED.
            boolean isMobile =
                    currentState == NetworkState.CONNECTED &&
                    networkInfoType == ConnectivityManager.TYPE_MOBILE;
            NetworkConnectivityEvent connectivityEvent =
                    new NetworkConnectivityEvent(isMobile, isWifi);

            SkydroidEventBus.getInstance().publish(connectivityEvent);

            // Example: the remembered state is CONNECTED and a broadcast arrives with no active
            // network, so NetworkOfflineEvent(true) is posted; a second such broadcast finds
            // DISCONNECTED on both sides and posts only the connectivity event. toNetworkState
            // never yields UNKNOWN, so one of the two branches runs on every change.
            if (currentState != state) {
               if (currentState == NetworkState.CONNECTED) {
                   SkydroidEventBus.getInstance().publishAsync(new NetworkOfflineEvent(false));
               } else if (currentState == NetworkState.DISCONNECTED) {
                   SkydroidEventBus.getInstance().publishAsync(new NetworkOfflineEvent(true));
               }
            }

            state = currentState;
            type = networkInfoType;
        }
    }

    /** @return whether the active network type is wifi */
    public static boolean isWifiAvailable(Context context) {
        //noinspection deprecation
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** @return whether the active network is connected. */
    public static boolean isNetworkConnected(Context context) {
        //noinspection deprecation
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** @return the active network information */
    @SuppressWarnings("deprecation")
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        // A null context yields null, which the callers here treat as no network.
        if (context == null) return null;
        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /** @return the active network type. One of the ConnectivityManager.TYPE_* constants */
    @SuppressWarnings("deprecation")
    public static int getActiveNetworkType() {
        NetworkInfo netinfo = getActiveNetworkInfo(SkydroidApplication.getInstance());
        return getNetworkType(netinfo);
    }

    public static int getNetworkType(NetworkInfo info) {
        // INVALID_TYPE marks the no-network case, so callers comparing the result against
        // TYPE_MOBILE or TYPE_WIFI get false.
        return info != null ? info.getType() : INVALID_TYPE;
    }

    public static NetworkState getNetworkState() {
        //noinspection deprecation
        NetworkInfo info = getActiveNetworkInfo(SkydroidApplication.getInstance());
        return toNetworkState(info);
    }

    private static NetworkState toNetworkState(NetworkInfo info) {
        if (info != null) {
            // Anything short of connected, such as still connecting, counts as DISCONNECTED.
            return info.isConnected() ? NetworkState.CONNECTED : NetworkState.DISCONNECTED;
        }
        return NetworkState.DISCONNECTED;
    }

    private static void logActiveNetwork(NetworkInfo info) {
        if (null == info) {
            UpLog.warn(TAG, "Dump Network Type: unknown");
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            UpLog.info(TAG, "Active network=MOBILE");
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            UpLog.info(TAG, "Active network=WIFI");
        } else {
            UpLog.info(TAG, "Active network=OTHER");
        }
    }

    private static void logNetworkState(NetworkInfo info) {
        if (null == info) {
            UpLog.warn(TAG, "Dump Network State: unknown");
        } else if (info.isConnected()) {
            UpLog.info(TAG, "Dump Network State: Connected");
        } else if (info.isAvailable()) {
            UpLog.info(TAG, "Dump Network State: Available");
        } else if (info.isFailover()) {
            UpLog.info(TAG, "Dump Network State: Failover");
        } else if (info.isConnectedOrConnecting()) {
            UpLog.info(TAG, "Dump Network State: Connected or Connecting");
        } else if (info.isRoaming()) {
            UpLog.info(TAG, "Dump Network State: Roaming");
        } else {
            UpLog.info(TAG, "Dump Network State: Unknown");
        }
    }
}
