package com.valvavan.skydroid.preview.page;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.widget.FrameLayout;

import com.valvavan.skydroid.preview.interfaces.SingleFileViewAnimator;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * Base class for individual content views shown by ContainerPageView.
 */
public abstract class AbstractContentPageView extends FrameLayout implements SingleFileViewAnimator {

    private Point screenDimens;
    private boolean topAligned;

    /**
     * Keeps the navigation bar padding correct across rotations. It is registered only while the
     * view is attached to a window.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener =
            new SkydroidOrientationListener.OrientationListener() {
        @Override
        public void onOrientationChanged(int orientation) {
            updatePadding();
        }
    };

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The size is read again here because the value cached in the constructor belongs to the
        // previous orientation.
        screenDimens = DisplayHelper.getInstance().getScreenSize(getContext());
        updatePadding();
    }

    protected AbstractContentPageView(Context context) {
        this(context, false /* topAligned */);
    }

    protected AbstractContentPageView(Context context, boolean topAligned) {
        super(context);
        screenDimens = DisplayHelper.getInstance().getScreenSize(context);
        this.topAligned = topAligned;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePadding();
        // Removed in onDetachedFromWindow, so the shared orientation listener never keeps a
        // reference to a detached view.
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }

    /** Returns the screen size. */
    protected Point getScreenDimens() {
        return screenDimens;
    }

    /**
     * @return 0 for top aligned views, otherwise the status bar height.
     */
    @Override
    public float getCustomPivotY() {
        // Views that are not top aligned pivot at the status bar height rather than at zero.
        return topAligned ? 0 : DisplayHelper.getInstance().getStatusBarHeight(getContext());
    }

    /**
     * @return half the screen width.
     */
    @Override
    public float getCustomPivotX() {
        return screenDimens.x / 2f;
    }

    public boolean isTopAligned() {
        return topAligned;
    }

    /**
     * Changes padding based on which side the navigation bar is on.
     */
    protected void updatePadding() {
        // Only a side navigation bar adds padding. A bottom bar, or no bar, clears all four sides.
        switch(DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case NONE:
            case BOTTOM:
                setPadding(0, 0, 0, 0);
                break;
            case LEFT:
                setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0, 0, 0);
                break;
            case RIGHT:
                setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;
        }
    }

    /** Resets the zoom if the content is zoomed and returns whether it was. */
    public boolean resetZoomIfZoomed() {
        // Back press hook. It returns false and does nothing unless a subclass reports its content
        // as zoomed.
        boolean zoomed = isContentZoomed();
        if(zoomed) resetContentZoom();
        return zoomed;
    }

    /** Whether the content is zoomed. Subclasses may override. */
    protected boolean isContentZoomed() {
        return false;
    }

    /** Resets the content's zoom. */
    protected void resetContentZoom() {

    }

}
