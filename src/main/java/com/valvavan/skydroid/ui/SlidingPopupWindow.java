/*
 * Shows a full-screen popup with a darkened, clickable backdrop and slides a supplied view down
 * into place. The constructor sets up the backdrop container and the popup flags.
 * setSlidingContent places the view and sizes the popup before showSliding shows it and, once the
 * content is laid out, animates it down from one full height above its resting position.
 */
package com.valvavan.skydroid.ui;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;

/**
 * Popup window whose content slides down into view
 */
public class SlidingPopupWindow extends PopupWindow {

    private FrameLayout container;

    private View slidingView;

    public SlidingPopupWindow(Context context) {
        container = new FrameLayout(context);
        container.setBackgroundColor(context.getResources().getColor(R.color.transparent_darkish));
        setContentView(container);
        // A non-null background drawable is set alongside outside-touchable and focusable; the
        // dark tint comes from the container, not from this drawable.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        setAnimationStyle(R.style.MenuAnimation);
    }

    public void setSlidingContent(View content, ViewGroup.LayoutParams layoutParams) {
        // Replaces any earlier content, so the window holds at most one sliding view, and the
        // popup then fills its parent.
        container.removeAllViews();
        slidingView = content;
        container.addView(content, layoutParams);
        super.setContentView(container);
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(FrameLayout.LayoutParams.MATCH_PARENT);
    }

    public void setOutsideClickListener(View.OnClickListener listener) {
        container.setOnClickListener(listener);
    }

    public void showSliding(View anchor) {

        showAsDropDown(anchor, 0, 0, Gravity.BOTTOM);
        if(slidingView != null) {
            slidingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs on the first layout pass after showing, when getHeight is known: a 300
                    // px view starts at translationY -300 and eases to 0 over SHORT_DURATION_MS
                    // (350 ms). The listener removes itself so later layouts don't replay the
                    // slide.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(slidingView, View.TRANSLATION_Y, -slidingView.getHeight(), 0f);
                    animator.setInterpolator(new EaseInOutInterpolator());
                    animator.setDuration(UiConstants.SHORT_DURATION_MS);
                    animator.start();
                    slidingView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }
}
