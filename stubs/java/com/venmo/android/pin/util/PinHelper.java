// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Keeps the PIN's hash in the app's private preferences. */
public class PinHelper {
    private static final String PREFS = "com.venmo.pin.prefs";
    private static final String KEY = "pin_hash";

    protected PinHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean hasDefaultPinSaved(Context context) {
        return prefs(context).contains(KEY);
    }

    public static void resetDefaultSavedPin(Context context) {
        prefs(context).edit().remove(KEY).commit();
    }

    public static void saveDefaultPin(Context context, String pin) {
        prefs(context).edit().putString(KEY, hash(pin)).commit();
    }

    public static boolean doesMatchDefaultPin(Context context, String pin) {
        String saved = prefs(context).getString(KEY, null);
        return saved != null && saved.equals(hash(pin));
    }

    private static String hash(String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(pin.getBytes(Charset.forName("UTF-8"))), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
