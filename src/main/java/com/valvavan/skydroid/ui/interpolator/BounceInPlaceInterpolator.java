/*
 * Maps animation progress to a sine wave damped by exp(-7t), so values wobble around zero and fade
 * out.
 */
package com.valvavan.skydroid.ui.interpolator;

import android.view.animation.Interpolator;

/**
 * A thump-thump of an interpolator.
 */
public class BounceInPlaceInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        return (float)(Math.sin(4*4*t) * Math.exp(t*-7));
    }
}
