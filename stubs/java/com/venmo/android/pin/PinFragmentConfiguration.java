// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

import android.content.Context;

/** Options of a {@link PinFragment}: where the PIN is kept and how many tries verification allows. */
public class PinFragmentConfiguration {
    public static final int PIN_LENGTH = 4;

    private final Context context;
    private boolean defaultPinStore;
    private int maxTries = Integer.MAX_VALUE;
    private TryDepletionListener tryDepletionListener;

    public PinFragmentConfiguration(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** With true the PIN is saved to and checked against {@link com.venmo.android.pin.util.PinHelper}'s store. */
    public PinFragmentConfiguration useDefaultPinStore(boolean use) {
        this.defaultPinStore = use;
        return this;
    }

    /** Verification allows {@code maxTries} wrong entries, then tells the listener. */
    public PinFragmentConfiguration withTryLimit(int maxTries, TryDepletionListener listener) {
        this.maxTries = maxTries;
        this.tryDepletionListener = listener;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public boolean usesDefaultPinStore() {
        return defaultPinStore;
    }

    public int getMaxTries() {
        return maxTries;
    }

    public TryDepletionListener getTryDepletionListener() {
        return tryDepletionListener;
    }

    public int getPinLength() {
        return PIN_LENGTH;
    }
}
