/*
 * Contract for a view animated around a settable pivot, which builds animators for a given size
 * and toggles its children's touch handling.
 */
package com.valvavan.skydroid.preview.interfaces;

import android.animation.Animator;

import java.util.List;

public interface SingleFileViewAnimator {
    void setCustomPivot(float pivotX, float pivotY);

    List<Animator> createAnimators(float width, float height);

    float getCustomPivotY();

    float getCustomPivotX();

    void setChildrenTouchEnabled(boolean enabled);
}
