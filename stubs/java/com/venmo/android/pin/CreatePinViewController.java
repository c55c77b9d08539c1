// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

import com.venmo.android.pin.util.PinHelper;

/** Creation: the PIN is typed twice; when both match it is saved and the listener told. */
public class CreatePinViewController extends BaseViewController {
    private String firstPin;

    public CreatePinViewController(PinFragment fragment, PinFragmentConfiguration config) {
        super(fragment, config);
    }

    @Override
    public void onPinEntered(String pin) {
        if (firstPin == null) {
            firstPin = pin;
            fragment.onPinCreationEntered(pin);
            return;
        }
        if (firstPin.equals(pin)) {
            if (config.usesDefaultPinStore()) {
                PinHelper.saveDefaultPin(config.getContext(), pin);
            }
            fragment.notifyPinCreated();
        } else {
            firstPin = null;
            fragment.onPinMismatch();
        }
    }
}
