// Stand-in for the unserved com.venmo.android.pin library (PIN screen): written from the app's callers.
package com.venmo.android.pin.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/** The field that shows the typed PIN as dots; typing goes through the PIN keyboard. */
public class PinputView extends EditText {
    public PinputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setCursorVisible(false);
        setFocusable(false);
    }
}
