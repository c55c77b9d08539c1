// Stand-in for the HintCase library (com.joanfuentes:HintCase), which is not served: the area of
// the target that a hint points at.
package com.joanfuentes.hintcase;

import android.view.View;

public class Shape {
    private float centerX;
    private float centerY;
    private int width;
    private int height;

    /** Takes the target's bounds on screen, relative to the parent's position, widened by offset. */
    void setShapeInfo(View target, View parent, int offset) {
        int[] parentLocation = new int[2];
        parent.getLocationOnScreen(parentLocation);
        if (target == null) {
            width = parent.getWidth();
            height = parent.getHeight();
            centerX = width / 2f;
            centerY = height / 2f;
            return;
        }
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        width = target.getWidth() + 2 * offset;
        height = target.getHeight() + 2 * offset;
        centerX = location[0] - parentLocation[0] + target.getWidth() / 2f;
        centerY = location[1] - parentLocation[1] + target.getHeight() / 2f;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getLeft() {
        return centerX - width / 2f;
    }

    public float getTop() {
        return centerY - height / 2f;
    }

    public float getRight() {
        return centerX + width / 2f;
    }

    public float getBottom() {
        return centerY + height / 2f;
    }
}
