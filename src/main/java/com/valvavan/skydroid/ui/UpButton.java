/*
 * Button that styles itself from one of four named styles and picks a regular or bold bundled
 * font. The constructors route into applyAttributes: with no XML attributes the button gets the
 * light style, regular font and normal padding; with attributes, readAttributes takes the style
 * name and text weight from the UpCustomView styleable. setStyle sets background and text color,
 * and setEnabled reapplies the stored style so the text color follows the enabled state. None of
 * the styling runs in the layout editor.
 */
package com.valvavan.skydroid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.TypeFaces;
import com.valvavan.util.UpLog;

/**
 * Text in a colored button.
 *
 */
public class UpButton extends Button {

    /**
     * Last name passed to setStyle; setEnabled reuses it.
     */
    private String style;

    private String fontFileName;

    public static final String STYLE_METADATA = "metadata";

    public static final String STYLE_LIGHT = "light";

    public static final String STYLE_SIMPLE = "simple";

    public static final String STYLE_NONE = "none";


    public UpButton(final Context context) {
        this(context, null);
    }

    public UpButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    public UpButton(final Context context, final AttributeSet attrs,
                    final int defStyle) {
        super(context, attrs, defStyle);
        UpLog.logDebug(this, "UpButton inflated from xml, android default button style not applied");
        applyAttributes(context, attrs);
    }

    /**
     * Unknown names fall through to the light look, but the field keeps the unknown name.
     * Switching on a String needs a non-null name.
     */
    public void setStyle(String style) {
        this.style = style;
        switch (this.style) {
            // Leaves the background and text color as inflated or as set before.
            case STYLE_NONE:
                break;
            case STYLE_METADATA:
                setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
                // The text color depends on the enabled state at call time, which is why
                // setEnabled calls this method again.
                if(isEnabled()) {
                    setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
                } else {
                    setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
                }
                break;
            case STYLE_SIMPLE:
                setBackground(getResources().getDrawable(R.drawable.up_button_simple));
                setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
                break;
            case STYLE_LIGHT:
            default:
                setBackground(getResources().getDrawable(R.drawable.main_selector));
                if(isEnabled()) {
                    setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
                } else {
                    setTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
                }
        }
    }

    private void applyAttributes(Context context, AttributeSet attrs) {

        // In the layout editor nothing is applied, so previews show a plain Button.
        if (!isInEditMode()) {
            if(attrs == null) {
                setStyle(STYLE_LIGHT);
                setFont("CamphorPro-Regular.ttf");
                int padding = getResources().getDimensionPixelSize(R.dimen.normal_padding);
                setPadding(padding, padding, padding, padding);
            } else {
                readAttributes(context, attrs);
            }
        }
    }



    private void readAttributes(Context context, AttributeSet attrs) {
        if(!isInEditMode()) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);

            // Style
            style = a.getString(R.styleable.UpCustomView_cvStyleName);
            // An XML button without cvStyleName gets STYLE_NONE, unlike a button built in code
            // without attributes, which gets STYLE_LIGHT.
            if(TextUtils.isEmpty(style)) {
                style = STYLE_NONE;
            }
            setStyle(style);

            // Font
            if("medium".equals(a.getString(R.styleable.UpCustomView_cvTextWeight))) {
                fontFileName = "CamphorPro-Bold.ttf";
            } else {
                fontFileName = "CamphorPro-Regular.ttf";
            }
            // Recycled once both values are read; setFont afterwards needs only the chosen file
            // name.
            a.recycle();
            setFont(fontFileName);
        }
    }

    public void setFont(String fontFileName) {
        if(!isInEditMode()) {
            setTypeface(TypeFaces.loadTypeface(getContext(), fontFileName));
            // ORs in subpixel text positioning and keeps the paint flags already set.
            setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Reapplies background and text color for the new state, e.g. a light-style button that is
        // disabled switches to the helper text color.
        setStyle(style);
    }
}
