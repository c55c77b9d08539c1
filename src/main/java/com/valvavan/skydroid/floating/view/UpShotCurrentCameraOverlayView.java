/*
 * Overlay that inflates its layout in the constructor and exposes the backdrop, title, content
 * layout and subtitle for callers to fill and animate. It starts fully transparent on the dialog
 * backdrop colour, with a hardware layer and fitsSystemWindows set. Making it visible is left to
 * the caller.
 */
package com.valvavan.skydroid.floating.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;

/**
 * Overlay view with a backdrop, a title, a content layout and a subtitle.
 */
public class UpShotCurrentCameraOverlayView extends FrameLayout {

    private View backdrop;

    private TextView titleView;
    private final LinearLayout contentLayout;
    private TextView subtitleView;

    public UpShotCurrentCameraOverlayView(Context context) {
        this(context, null);
    }

    public UpShotCurrentCameraOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpShotCurrentCameraOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_view_current_camera_overlay, this);
        // Lets the overlay's padding take system windows such as the status bar into account.
        setFitsSystemWindows(true);

        this.backdrop = findViewById(R.id.current_camera_backdrop);
        this.titleView = (TextView) findViewById(R.id.current_camera_title);
        this.contentLayout = (LinearLayout) findViewById(R.id.current_camera_content_layout);
        this.subtitleView = (TextView) findViewById(R.id.current_camera_subtitle);

        setBackgroundColor(getResources().getColor(R.color.dialog_backdrop));
        setLayerType(LAYER_TYPE_HARDWARE, null);
        // Stays invisible until a caller raises the alpha. While transparent, the view still takes
        // part in layout.
        setAlpha(0.0f);
    }


    // Public Interface

    public View getBackdrop() {
        return this.backdrop;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    public LinearLayout getContentLayout() { return this.contentLayout; }

    public TextView getSubtitleView() { return this.subtitleView; }
}
