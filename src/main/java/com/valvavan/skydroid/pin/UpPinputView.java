/*
 * A PIN input view whose one- and two-argument constructors chain into the three-argument one, so
 * each construction path ends by applying the outline background.
 */
package com.valvavan.skydroid.pin;

import android.content.Context;
import android.util.AttributeSet;

import com.valvavan.skydroid.R;
import com.venmo.android.pin.view.PinputView;

public class UpPinputView extends PinputView {

    public UpPinputView(Context context) {

        this(context, null);
    }

    public UpPinputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpPinputView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        // Runs after the base constructor, so it replaces any background set there.
        setBackgroundResource(R.drawable.rounded_rect_outline_medium_gray);
    }

}
