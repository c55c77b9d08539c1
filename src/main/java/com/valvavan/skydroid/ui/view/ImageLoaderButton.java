/*
 * Image button that swaps with a LoaderView spinner in the same frame: setProgress toggles which
 * of the two inflated children is visible, so exactly one shows at a time. setEnabled clears any
 * progress state before passing the flag to the button and the frame.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;

/**
 * A button with the ability to show a spinner to indicate progress.
 */
public class ImageLoaderButton extends FrameLayout {

    private UpImageButton imageButton;
    private LoaderView loaderView;

    public ImageLoaderButton(Context context) {
        this(context, null);
    }

    public ImageLoaderButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageLoaderButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.progress_image_button, this);
        imageButton = (UpImageButton) findViewById(R.id.imageButton);
        loaderView = (LoaderView) findViewById(R.id.loaderView);
    }

    public void setImageButtonResource(int resId) {
        imageButton.setImageResource(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling or disabling always ends progress, so a disabled button shows its image rather
        // than a spinner.
        setProgress(false);
        imageButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void setProgress(boolean showLoader) {
        if (showLoader) {
            // Hiding the button with GONE lets the spinner take its place instead of sitting
            // beside it.
            imageButton.setVisibility(View.GONE);
            loaderView.setVisibility(View.VISIBLE);
        } else {
            loaderView.setVisibility(View.GONE);
            imageButton.setVisibility(View.VISIBLE);
        }
    }
}
