/*
 * Renders one contact row for a dropdown. The constructor inflates a fixed layout into this
 * FrameLayout and caches its child views, which the other methods then fill, restyle or read.
 * setData and setPrimaryAndSecondaryText fill the title and first subtitle, setPendingState
 * switches the colors and the cancel icon, and the getters expose the shown text, the icon state
 * and the divider to callers.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * View which is used to display a dropdown list item
 */
public class UpContactDropdownView extends FrameLayout {
    private UpTextView primaryText;
    private UpTextView secondaryText;
    private UpTextView tertiaryText;

    private ImageView cancelIcon;
    private View divider;

    public UpContactDropdownView(Context context) {
        this(context, null);
    }

    public UpContactDropdownView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors delegate here, so every instance inflates the layout and looks up
     * its children; the lookups must follow the inflate call or they would find nothing.
     */
    public UpContactDropdownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_contact_dropdown, this);
        primaryText = (UpTextView) findViewById(R.id.title);
        secondaryText = (UpTextView) findViewById(R.id.subtitle1);
        tertiaryText = (UpTextView) findViewById(R.id.subtitle2);
        cancelIcon = (ImageView)findViewById(R.id.cancelIcon);
        divider = findViewById(R.id.divider);
    }

    public void setData(UserInfo userInfo){
        String fullName = userInfo.getName();
        String emailAddress = userInfo.getEmail();
        String primaryTextString = (!TextUtils.isEmpty(fullName)) ? fullName : "Invited";
        primaryText.setText(primaryTextString);
        secondaryText.setText(emailAddress);
    }

    public void setPrimaryAndSecondaryText(String primary, String secondary){
        primaryText.setText(primary);
        secondaryText.setText(secondary);
    }

    /**
     * Pending rows dim the title to the secondary color and show the cancel icon; other rows
     * restore the normal title color and remove the icon from layout with GONE. The subtitle gets
     * the secondary color in both branches.
     */
    public void setPendingState(boolean isPending){
        if (isPending) {
            primaryText.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
            secondaryText.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
            cancelIcon.setVisibility(View.VISIBLE);
        } else {
            primaryText.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            secondaryText.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
            cancelIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Reads back what the view shows, so after setData with an empty name this returns "Invited",
     * not the empty name.
     */
    public String getPrimaryText(){
        return primaryText.getText().toString();
    }

    public String getSecondaryText(){
        return secondaryText.getText().toString();
    }

    public void setCloseListener(OnClickListener listener) {
        cancelIcon.setOnClickListener(listener);
    }

    /**
     * INVISIBLE counts as not visible here; only VISIBLE returns true.
     */
    public boolean isCancelIconVisible() {
        return cancelIcon.getVisibility() == VISIBLE;
    }

    public View getDivider() {
        return divider;
    }
}
