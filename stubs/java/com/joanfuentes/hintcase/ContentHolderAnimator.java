// Stand-in for the HintCase library (com.joanfuentes:HintCase), which is not served: animates a
// content block in or out.
package com.joanfuentes.hintcase;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public abstract class ContentHolderAnimator {
    public interface OnFinishListener {
        void onFinish();
    }

    protected final long durationInMillis;

    protected ContentHolderAnimator(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public abstract ValueAnimator getAnimator(View view, OnFinishListener onFinishListener);

    /** Runs the animator of this view and calls the listener when it ends. */
    public void animate(View view, final OnFinishListener onFinishListener) {
        ValueAnimator animator = getAnimator(view, onFinishListener);
        animator.setDuration(durationInMillis);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onFinishListener != null) {
                    onFinishListener.onFinish();
                }
            }
        });
        animator.start();
    }
}
