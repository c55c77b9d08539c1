// Stand-in for the HintCaseAssets library (com.joanfuentes:HintCaseAssets), which is not served:
// fades a content block in over the given time.
package com.joanfuentes.hintcaseassets.contentholderanimators;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

import com.joanfuentes.hintcase.ContentHolderAnimator;

public class FadeInContentHolderAnimator extends ContentHolderAnimator {
    public FadeInContentHolderAnimator() {
        this(300);
    }

    public FadeInContentHolderAnimator(long durationInMillis) {
        super(durationInMillis);
    }

    @Override
    public ValueAnimator getAnimator(View view, OnFinishListener onFinishListener) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
    }
}
