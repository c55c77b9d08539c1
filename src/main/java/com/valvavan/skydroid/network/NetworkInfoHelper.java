/*
 * Reads the active network from the system ConnectivityManager and turns it into forms callers can
 * use: a connected flag, a debug string, a coarse ConnectionType, or keys added to a JSONObject.
 * getNetworkInfo is the shared lookup behind the description, type and JSON helpers, and each of
 * them treats a null active network as its own empty case.
 */
package com.valvavan.skydroid.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A set of helper functions for working with network connectivity information.
 *
 */
public final class NetworkInfoHelper {

  /**
   * An enum for the different types of connections.
   */
  public enum ConnectionType {
    WIFI("Wifi"),
    ETHERNET("Ethernet"),
    LTE("LTE"),
    THREE_G("3G "),
    TWO_G("2G"),
    UNKNOWN("Unknown");

    /**
     * Display label returned by toString, kept apart from the constant name so WIFI prints as Wifi
     * rather than WIFI.
     */
    private final String typeName;

    private ConnectionType(String typeName) {
      this.typeName = typeName;
    }

    @Override
    public String toString() {
      return this.typeName;
    }
  }

  /** Returns the active NetworkInfo. */
  public static NetworkInfo getNetworkInfo(Context context) {
    Preconditions.checkNotNull(context);

    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);

    // Returns null when the system reports no active network; callers below check for that.
    return connectivityManager.getActiveNetworkInfo();
  }

  /** Returns true if the network is connected. */
  public static boolean isConnected(Context context) {

    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
        Context.CONNECTIVITY_SERVICE);

    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
    // A null active network counts as not connected, so having no network yields false rather than
    // an exception.
    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
  }

  /** Gets a debug description of the current network state. */
  public static String getNetworkDescription(Context context) {
    NetworkInfo networkInfo = NetworkInfoHelper.getNetworkInfo(context);
    if (networkInfo == null) {
      return "no active network";
    }

    // Joins the platform's type and subtype names with the extra info; any of them that is null is
    // printed as the text null by string concatenation.
    return "type: " + networkInfo.getTypeName()
        + ", subtype: " + networkInfo.getSubtypeName()
        + ", extra info: " + networkInfo.getExtraInfo();

  }

  /**
   * Returns an enum representing the type of connection being used.
   * Does not provide much granularity at this time.
   */
  public static ConnectionType getConnectionType(Context context) {
    Preconditions.checkNotNull(context);

    NetworkInfo nInfo = getNetworkInfo(context);
    if (nInfo == null) {
      return ConnectionType.UNKNOWN;
    }
    // Wifi and ethernet map straight to an enum value; only mobile needs a second lookup, and any
    // other transport falls to UNKNOWN.
    switch(nInfo.getType()) {
      case ConnectivityManager.TYPE_MOBILE:
        TelephonyManager tm =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The mobile generation comes from TelephonyManager's current network type, not from the
        // NetworkInfo subtype; for example NETWORK_TYPE_HSPA returns THREE_G, NETWORK_TYPE_LTE
        // returns LTE, and a type not listed here returns UNKNOWN.
        switch (tm.getNetworkType()) {
          case TelephonyManager.NETWORK_TYPE_1xRTT:
          case TelephonyManager.NETWORK_TYPE_CDMA:
          case TelephonyManager.NETWORK_TYPE_EDGE:
          case TelephonyManager.NETWORK_TYPE_GPRS:
          case TelephonyManager.NETWORK_TYPE_IDEN:
            return ConnectionType.TWO_G;
          case TelephonyManager.NETWORK_TYPE_UMTS:
          case TelephonyManager.NETWORK_TYPE_EHRPD:
          case TelephonyManager.NETWORK_TYPE_EVDO_0:
          case TelephonyManager.NETWORK_TYPE_EVDO_A:
          case TelephonyManager.NETWORK_TYPE_EVDO_B:
          case TelephonyManager.NETWORK_TYPE_HSDPA:
          case TelephonyManager.NETWORK_TYPE_HSPA:
          case TelephonyManager.NETWORK_TYPE_HSPAP:
          case TelephonyManager.NETWORK_TYPE_HSUPA:
            return ConnectionType.THREE_G;
          case TelephonyManager.NETWORK_TYPE_LTE:
            return ConnectionType.LTE;
          default:
            return ConnectionType.UNKNOWN;
        }
      case ConnectivityManager.TYPE_WIFI:
        return ConnectionType.WIFI;
      case ConnectivityManager.TYPE_ETHERNET:
        return ConnectionType.ETHERNET;
      default:
        return ConnectionType.UNKNOWN;
    }
  }

  public static final String TYPE_KEY = "type";
  public static final String SUB_TYPE_KEY = "subType";
  public static final String EXTRA_INFO_KEY = "extraInfo";

  /**
   * Adds network info to a JSON object, creating a new object if none is given.
   */
  public static JSONObject addNetworkInfoToJson(Context context, JSONObject json) {
    // A null argument gets a fresh object, so the caller always receives a non-null JSONObject,
    // empty when there is also no active network.
    if (json == null) {
      json = new JSONObject();
    }

    NetworkInfo info = getNetworkInfo(context);
    if (info == null) {
      return json;
    }

    try {
      json.put(TYPE_KEY, info.getTypeName());
      // Stores the numeric subtype, unlike getNetworkDescription, which prints the subtype name.
      json.put(SUB_TYPE_KEY, info.getSubtype());
      // JSONObject.put with a null value removes the key, so a network without extra info leaves
      // no extraInfo entry.
      json.put(EXTRA_INFO_KEY, info.getExtraInfo());
    } catch (JSONException e) {
      // A failing put is logged and swallowed; keys put before it stay in the returned object.
      UpLog.logWarn(NetworkInfoHelper.class, "caught exception when putting network info to JSON", e);
    }

    return json;
  }

}
