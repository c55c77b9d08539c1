// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

/** Handles a complete PIN typed into a {@link PinFragment}. */
public abstract class BaseViewController {
    protected final PinFragment fragment;
    protected final PinFragmentConfiguration config;

    protected BaseViewController(PinFragment fragment, PinFragmentConfiguration config) {
        this.fragment = fragment;
        this.config = config;
    }

    public abstract void onPinEntered(String pin);
}
