/*
 * Container in an AppBarLayout that holds at most one header view and switches its scroll flags
 * between pinned and scrolling. setView replaces the child, shows the container and unlocks it;
 * setLocked then picks the flags, and it has an effect only when the layout params are
 * AppBarLayout ones, so it does nothing before the view is attached to an AppBarLayout.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A custom view used to control the stickiness of the header/navigation view.
 */
public class MustacheView extends LinearLayout {

    private View view;

    public MustacheView(Context context) {
        this(context, null);
    }

    public MustacheView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MustacheView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        // Hidden until setView gives it content.
        setVisibility(View.GONE);
    }


    /**
     * A null view removes the child but still makes the container visible.
     */
    public void setView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view);
        }
        this.view = view;
        setVisibility(View.VISIBLE);
        setLocked(false);
    }


    public View getView() {
        return view;
    }

    /**
     * Setting for the view scrolling that is pinned or not
     */
    public void setLocked(boolean locked) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof  AppBarLayout.LayoutParams) {
            // Locked keeps only enter-always, so the header does not scroll away; unlocked adds
            // scroll and snap, so it scrolls off with the content and settles fully shown or fully
            // hidden.
            if (locked) {
                ((AppBarLayout.LayoutParams) lp).setScrollFlags(
                        AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            } else {
                ((AppBarLayout.LayoutParams) lp).setScrollFlags(
                        AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
                                | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            }
        }
    }
}
