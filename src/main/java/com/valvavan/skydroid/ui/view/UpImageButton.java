/*
 * Image button that tints its image by enabled state: the normal text color when enabled and the
 * helper color when disabled, matching the text buttons in these views. The tint is applied before
 * the superclass updates the enabled state.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.valvavan.skydroid.R;

public class UpImageButton extends AppCompatImageButton {

    public UpImageButton(Context context) {
        super(context);
    }

    public UpImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UpImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        setColorFilter(enabled ? getResources().getColor(R.color.normal_text_color_light_bg)
                        : getResources().getColor(R.color.helper_text_color_light_bg));
        super.setEnabled(enabled);
    }
}
