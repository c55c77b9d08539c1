/*
 * Slides a CoordinatorLayout child up and down to follow a Toolbar sibling. When the toolbar is
 * visible, the child animates down by DisplayHelper's up size; when the toolbar is gone, it
 * animates back to zero. Each change builds and starts a new 350 ms eased animator on
 * translationY.
 */
package com.valvavan.skydroid.selection;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.util.DisplayHelper;

public class CustomToolbarPushBehavior extends CoordinatorLayout.Behavior {
    public CustomToolbarPushBehavior() {

    }

    public CustomToolbarPushBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return dependency instanceof Toolbar;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Only GONE and VISIBLE are handled, so an INVISIBLE toolbar leaves the child's
        // translation where it is.
        if (dependency.getVisibility() == View.GONE) {
            animateTranslation(child, 0).start();
        } else if (dependency.getVisibility() == View.VISIBLE) {
            animateTranslation(child, DisplayHelper.getInstance().getUpSize(parent.getContext())).start();
        }
        // Returning false reports that layout did not change the child's size or position; the
        // movement comes from the animator instead.
        return false;
    }

    private ObjectAnimator animateTranslation(View child, int translation) {
        ObjectAnimator translationAnimator = ObjectAnimator.
                ofFloat(child, View.TRANSLATION_Y, translation).
                setDuration(350);
        translationAnimator.setInterpolator(new EaseInOutInterpolator());
        return translationAnimator;
    }
}
