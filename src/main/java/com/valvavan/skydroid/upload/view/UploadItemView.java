/*
 * Presents one upload row as the LocalUploadProgressView that a LocalUploadProgressPresenter
 * drives, showing a title, a subtitle and a loader. The two shorter constructors chain into the
 * three-argument one, which inflates the layout, looks up the three children once and keeps them
 * in fields; the setters then only write to those cached children.
 */
package com.valvavan.skydroid.upload.view;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.adapter.LocalUploadProgressPresenter;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.LoaderView;

public class UploadItemView extends ConstraintLayout implements LocalUploadProgressPresenter.LocalUploadProgressView {
    private static final String TAG = "UploadItemView";
    private UpTextView titleText;
    private UpTextView subTitleText;
    private LoaderView loaderView;

    public UploadItemView(Context context) {
        this(context, null);
    }

    public UploadItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with this as the root attaches the layout's children here, which the
        // findViewById lookups below depend on.
        inflate(getContext(), R.layout.view_upload_item, this);

        titleText = findViewById(R.id.uploadTitleText);
        subTitleText = findViewById(R.id.uploadSubTitleText);
        loaderView = findViewById(R.id.loaderView);

        setBackground(getResources().getDrawable(R.drawable.main_selector));
        int padding = getResources().getDimensionPixelSize(R.dimen.third_up);
        setPadding(padding, 0, padding, 0);
    }

    @Override
    public void setTitle(String title) {
        this.titleText.setText(title);
    }

    @Override
    public void setSubTitle(String subTitle) {
        this.subTitleText.setText(subTitle);
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // INVISIBLE rather than GONE keeps the loader's space reserved, so hiding progress does
        // not shift the text.
        this.loaderView.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
