// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

import com.venmo.android.pin.util.PinHelper;

/** Verification against the saved PIN, counting wrong tries. */
public class VerifyPinViewController extends BaseViewController {
    private int triesRemaining;

    public VerifyPinViewController(PinFragment fragment, PinFragmentConfiguration config) {
        super(fragment, config);
        triesRemaining = config.getMaxTries();
    }

    @Override
    public void onPinEntered(String pin) {
        if (PinHelper.doesMatchDefaultPin(config.getContext(), pin)) {
            fragment.notifyValidated();
            return;
        }
        if (triesRemaining != Integer.MAX_VALUE) {
            triesRemaining--;
        }
        TryDepletionListener listener = config.getTryDepletionListener();
        if (listener != null) {
            listener.onTryFailed(triesRemaining);
        }
        fragment.onPinRejected(triesRemaining);
        if (triesRemaining <= 0 && listener != null) {
            listener.onTriesDepleted();
        }
    }
}
