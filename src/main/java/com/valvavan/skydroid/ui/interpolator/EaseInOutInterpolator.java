/*
 * Cubic ease-in-out: 4x³ for the first half, a mirrored cubic for the second, meeting at 0.5.
 */
package com.valvavan.skydroid.ui.interpolator;

import android.view.animation.Interpolator;

public class EaseInOutInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float x) {
        return (x < 0.5f) ? 4.0f*x*x*x : (x-1)*(2*x-2)*(2*x-2)+1;
    }
}
