/*
 * Extends the third-party BottomBar so it sits correctly beside or above the software navigation
 * bar that DisplayHelper reports, and adds a thin progress strip along its top edge. Height is
 * recomputed by resizeForNavigation and side padding by updatePadding. Both run on configuration
 * changes and on orientation callbacks, which the bar receives only while attached to a window;
 * showBar also resizes before making the bar visible.
 */
package com.valvavan.skydroid.ui.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.roughike.bottombar.BottomBar;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.view.UpSmoothProgressBar;
import com.valvavan.skydroid.util.DisplayHelper;

public class UpBottomBar extends BottomBar {

    public UpBottomBar(Context context) {
        this(context, null);
    }

    /**
     * Tab backgrounds are set here, but only on tabs that already exist when the superclass
     * constructor returns.
     */
    public UpBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTabBackgrounds();
        updatePadding();
        addProgressBar();
    }

    /**
     * The strip is tiny_padding tall, spans the full width and is gravity-aligned to the top of
     * the outer container, so it overlays the bar's upper edge.
     */
    private void addProgressBar() {
        UpSmoothProgressBar upSmoothProgressBar = UpSmoothProgressBar.createProgressBar(getContext(), true, false);
        FrameLayout.LayoutParams pblp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.tiny_padding), Gravity.TOP);
        getOuterContainer().addView(upSmoothProgressBar, pblp);
    }

    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow, so a detached bar gets
     * no orientation callbacks.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener =
            new SkydroidOrientationListener.OrientationListener() {
                @Override
                public void onOrientationChanged(int orientation) {
                    resizeForNavigation();
                    updatePadding();
                }
            };

    private void applyTabBackgrounds() {
        for (int i = 0; i < getTabCount(); i++) {
            this.getTabAtPosition(i).setBackground(getResources().getDrawable(R.drawable.main_selector));
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resizeForNavigation();
        updatePadding();
    }

    /**
     * LEFT or RIGHT pads that side by the navigation bar width so tabs clear it; BOTTOM and NONE
     * clear all padding; any other value leaves the current padding unchanged.
     */
    private void updatePadding() {
        DisplayHelper.SoftwareNavLocation loc =
                DisplayHelper.getInstance().getSoftwareNavLocation(getContext());
        switch (loc) {
            case LEFT:
                setPadding(DisplayHelper.getInstance().
                        getNavigationBarWidth(getContext()), 0, 0, 0);
                break;
            case RIGHT:
                setPadding(0, 0, DisplayHelper.getInstance().
                        getNavigationBarWidth(getContext()), 0);
                break;
            case BOTTOM:
            case NONE:
                setPadding(0, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * With a bottom navigation bar, the tab container keeps its shadow-free height while the bar
     * grows to reach under the navigation bar. For example, a 60 px shadowed height and a 48 px
     * navigation bar give 108 px. LEFT and RIGHT use the shadowed height alone, and NONE leaves
     * the layout params unchanged.
     */
    @Override
    protected void resizeForNavigation() {
        ViewGroup.LayoutParams params = getLayoutParams();
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case LEFT:
            case RIGHT:
                params.height = getHeightWithShadow();
                break;
            case BOTTOM:
                int height = getHeightWOShadow();
                getTabContainer().getLayoutParams().height = height;
                int navHeight = DisplayHelper.getInstance().
                        getNavigationBarHeight(getContext());
                params.height = getHeightWithShadow() + navHeight;
                break;
            case NONE:
            default:
                break;
        }
    }

    /**
     * Unlike resizeForNavigation, this uses the shadow-free height throughout; for example, 56 px
     * plus a 48 px bottom navigation bar gives 104 px.
     */
    public int getHeightForLocation(DisplayHelper.SoftwareNavLocation location) {
        switch (location) {
            case BOTTOM:
                int navHeight = DisplayHelper.getInstance().getNavigationBarHeight(getContext());
                return navHeight + getHeightWOShadow();
            case NONE:
            case LEFT:
            case RIGHT:
            default:
                return getHeightWOShadow();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }

    public int getHeightWithShadow() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.material_bottom_bar_height);
    }

    public int getHeightWOShadow() {
        return getContext().getResources().
                getDimensionPixelSize(R.dimen.material_bottom_bar_height_wo_shadow);
    }

    /**
     * Resizing first makes the bar appear at the height for the current navigation bar location.
     */
    public void showBar() {
        resizeForNavigation();
        setVisibility(View.VISIBLE);
    }

    /**
     * GONE, not INVISIBLE, so the bar stops taking up layout space.
     */
    public void hideBar() {
        setVisibility(View.GONE);
    }

}
