// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.venmo.android.pin.view.PinKeyboardView;
import com.venmo.android.pin.view.PinputView;

/**
 * A PIN pad screen: creates a PIN (typed twice) or verifies one. Subclasses give the layout, which
 * holds one {@link PinputView} and one {@link PinKeyboardView}.
 */
public abstract class PinFragment extends Fragment {
    public static final String DISPLAY_TYPE_KEY = "com.venmo.input_fragment_view_type";

    public enum PinDisplayType {
        VERIFY,
        CREATE
    }

    public interface Listener {
        void onValidated();

        void onPinCreated();
    }

    private PinFragmentConfiguration config;
    private Listener listener;
    private BaseViewController viewController;
    private PinputView pinputView;

    public void setConfig(PinFragmentConfiguration config) {
        this.config = config;
    }

    public PinFragmentConfiguration getConfig() {
        return config;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public Listener getListener() {
        return listener;
    }

    public PinDisplayType getDisplayType() {
        Bundle args = getArguments();
        Object type = args == null ? null : args.getSerializable(DISPLAY_TYPE_KEY);
        return type instanceof PinDisplayType ? (PinDisplayType) type : PinDisplayType.VERIFY;
    }

    /** The layout holding the input and the keyboard. */
    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (config == null) {
            config = new PinFragmentConfiguration(getActivity()).useDefaultPinStore(true);
        }
        if (listener == null && getActivity() instanceof Listener) {
            listener = (Listener) getActivity();
        }
        View view = inflater.inflate(getLayoutResId(), container, false);
        pinputView = find(view, PinputView.class);
        PinKeyboardView keyboardView = find(view, PinKeyboardView.class);
        if (keyboardView != null) {
            keyboardView.setOnKeyboardActionListener(new KeyListener());
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BaseViewController controller = getDisplayType() == PinDisplayType.CREATE
                ? new CreatePinViewController(this, config)
                : new VerifyPinViewController(this, config);
        onViewControllerSet(controller);
    }

    /** A new controller takes the input. */
    protected void onViewControllerSet(BaseViewController viewController) {
        this.viewController = viewController;
        clearInput();
    }

    /** Types a digit, as the keyboard does; a full PIN goes to the controller. */
    public void enterDigit(char digit) {
        if (pinputView == null) {
            return;
        }
        pinputView.append(String.valueOf(digit));
        String text = pinputView.getText().toString();
        if (text.length() >= config.getPinLength()) {
            clearInput();
            viewController.onPinEntered(text);
        }
    }

    private void deleteDigit() {
        if (pinputView != null && pinputView.length() > 0) {
            pinputView.getText().delete(pinputView.length() - 1, pinputView.length());
        }
    }

    private void clearInput() {
        if (pinputView != null) {
            pinputView.setText("");
        }
    }

    /** Creation: the first PIN was typed, the confirmation comes next. */
    protected void onPinCreationEntered(String pin) {
    }

    /** Creation: the confirmation did not match; creation starts again. */
    public void onPinMismatch() {
    }

    /** Verification: a wrong PIN. */
    public void onPinRejected(int triesRemaining) {
    }

    void notifyValidated() {
        if (listener != null) {
            listener.onValidated();
        }
    }

    void notifyPinCreated() {
        if (listener != null) {
            listener.onPinCreated();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private class KeyListener implements KeyboardView.OnKeyboardActionListener {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (primaryCode == Keyboard.KEYCODE_DELETE) {
                deleteDigit();
            } else if (primaryCode >= '0' && primaryCode <= '9') {
                enterDigit((char) primaryCode);
            }
        }

        @Override public void onPress(int primaryCode) { }
        @Override public void onRelease(int primaryCode) { }
        @Override public void onText(CharSequence text) { }
        @Override public void swipeLeft() { }
        @Override public void swipeRight() { }
        @Override public void swipeDown() { }
        @Override public void swipeUp() { }
    }
}
