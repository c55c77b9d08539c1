package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DocumentIntentLauncher;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.hapi.queries.UiCategory;

/**
 * This view is displayed when an item cannot be previewed by the MediaSinglePageView and
 * offers to open it in another app. It is not meant to be exposed to any other participant
 * other than the MediaSinglePageView that it is created by and managed by.
 */
public class PreviewFailureSinglePageView extends
                                          AbstractContentPageView {

    private DocumentItem documentItem;
    private UpTextView errorButton;
    private View content;

    public PreviewFailureSinglePageView(final Context context,
                                         DocumentItem doc) {
        super(context);
        documentItem = doc;
        setupView();
    }

    private void setupView() {
        UpLog.logDebug(this, "***** Showing Failure Preview View *****");
        inflate(getContext(), R.layout.view_preview_error_page, this);
        content = findViewById(R.id.previewErrorView);
        errorButton = (UpTextView) findViewById(R.id.previewErrorButton);

        // doc must not be null, because it is dereferenced here during construction.
        errorButton.setText(documentItem.getFilenameNoExtension());
        errorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires an Activity context. The finishing check avoids opening a
                // document from an Activity that is closing.
                if (documentItem != null && !((Activity) getContext()).isFinishing()) {
                    DocumentIntentLauncher.getInstance().openDocument(getContext(), documentItem);
                }
            }
        });

        // Here we sort of hijack the PageViewOnTouchListener to "eat" all motion events as we do
        // not want to show or interact with the failure view except in the case of a closing motion.
        PageViewOnTouchListener listener = new PageViewOnTouchListener(getContext(),
                new PageViewOnTouchListener.ScrollingPageViewCallback() {
                    @Override
                    public boolean consumesTouch() {
                        return false;
                    }

                    @Override
                    public boolean canStartShrink() {
                        return true;
                    }

                    @Override
                    public boolean isAtTop() {
                        return true;
                    }

                    @Override
                    public boolean isAtBottom() {
                        return true;
                    }
                });
        // consumesTouch() false makes onTouch return true, so this view eats every event.
        // isAtTop() true makes every single-finger drag publish a shrink move.
        setOnTouchListener(listener);

        // Categories other than photos and videos get the light-background colours and a border.
        if (documentItem.getUiCategory() != UiCategory.PHOTOS_AND_VIDEOS) {
            errorButton.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            errorButton.setBackground(getResources().getDrawable(R.drawable.main_selector));
            View border = findViewById(R.id.previewErrorBorder);
            border.setBackground(getResources().getDrawable(R.drawable.thumbnail_border));
        }
    }

    @Override
    public void setCustomPivot(final float minimizationLevel,
                                final float topYFraction) {
        content.setPivotX(getCustomPivotX());
        content.setPivotY(getCustomPivotY());
        // The scale is minimizationLevel itself, so 0 shrinks the content to nothing. topYFraction
        // is not used.
        content.setScaleX(minimizationLevel);
        content.setScaleY(minimizationLevel);
    }

    @Override
    public List<Animator> createAnimators(final float minimizationLevel,
                                           final float topYFraction) {
        content.setPivotX(getCustomPivotX());
        content.setPivotY(getCustomPivotY());
        List<Animator> animators = Lists.newArrayList();
        animators.add(ObjectAnimator.ofFloat(content, View.SCALE_X, minimizationLevel));
        animators.add(ObjectAnimator.ofFloat(content, View.SCALE_Y, minimizationLevel));
        return animators;
    }

    @Override
    public void setChildrenTouchEnabled(boolean isEnabled) {
        // intentionally blank
    }
}
