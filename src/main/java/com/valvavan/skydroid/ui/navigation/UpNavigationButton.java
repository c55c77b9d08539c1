/*
 * A navigation button that inflates a layout holding an icon and a highlight, reads a type string
 * from its XML attributes, and switches the icon between an idle and an active drawable for that
 * type. The type is read once during construction, and setActive later uses it to pick the
 * matching drawable and to show or hide the highlight. In the layout editor no attributes are read
 * and no ripple background is set, so the type stays null and only the highlight changes.
 */
package com.valvavan.skydroid.ui.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;

public class UpNavigationButton extends FrameLayout {

    /**
     * Accepted values of the XML type attribute; any other string matches none of the icon
     * branches.
     */
    private static final String ACTIVITY_TYPE = "activity";
    private static final String GALLERY_TYPE = "gallery";
    private static final String DOCUMENTS_TYPE = "documents";
    private static final String MUSIC_TYPE = "music";
    private static final String COLLECTIONS_TYPE = "collections";
    private static final String FOLDERS_TYPE = "folders";

    private ImageView icon;
    private View highlight;
    /**
     * Set only from the XML attribute; it is null when the attribute is absent or in edit mode.
     */
    private String type;

    public UpNavigationButton(Context context) {
        this(context, null);
    }

    public UpNavigationButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpNavigationButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(attrs);
    }

    private void initViews(AttributeSet attrs) {
        inflate(getContext(), R.layout.up_navigation_button, this);
        icon = (ImageView) findViewById(R.id.button_icon);
        highlight = findViewById(R.id.button_highlight);
        // The ripple background and the attribute read are both skipped in the layout editor,
        // where resources may not resolve the same way.
        if (!isInEditMode()) {
            setBackground(getResources().getDrawable(R.drawable.ripple_item_black));
        }
        if (attrs != null) {
            readAttributes(getContext(), attrs);
        }
    }

    /**
     * Picks the drawable by comparing the type with each constant in turn, and documents and
     * folders share the folder icons. An unknown or null type leaves the current image unchanged,
     * but the highlight's content description is still formatted with the type.
     */
    private void updateIcon(String type, boolean active) {
        if (active) {
            if (ACTIVITY_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_activity_active));
            } else if (GALLERY_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_gallery_active));
            } else if (DOCUMENTS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder_active));
            } else if (MUSIC_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_music_active));
            } else if (COLLECTIONS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_album_active));
            } else if (FOLDERS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder_active));
            }
        } else {
            if (ACTIVITY_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_activity));
            } else if (GALLERY_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_gallery));
            } else if (DOCUMENTS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder));
            } else if (MUSIC_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_music));
            } else if (COLLECTIONS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_album));
            } else if (FOLDERS_TYPE.equals(type)) {
                icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_folder));
            }
        }
        highlight.setContentDescription(getResources().getString(R.string.button_highlight_cd, type));
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UpCustomView);
        type = a.getString(R.styleable.UpCustomView_type);
        // The type string is copied out before recycling, because the typed array goes back to the
        // framework and must not be read afterwards; the idle icon is then shown.
        a.recycle();
        updateIcon(type, false);
    }

    public void setActive(boolean active) {
        // Without a type the icon is left as it is and only the highlight is toggled; GONE also
        // takes the highlight out of layout.
        if (type != null) {
            updateIcon(type, active);
        }
        highlight.setVisibility(active ? View.VISIBLE : View.GONE);
    }
}
