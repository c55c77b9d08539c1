/*
 * A FrameLayout that hands both touch interception and touch handling to a
 * PinnedHeaderLayout.CustomTouchListener when one is set, returning the listener's result
 * unchanged. With no listener it behaves like a plain FrameLayout.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CustomTouchFrameLayout extends FrameLayout {
    private PinnedHeaderLayout.CustomTouchListener touchListener;

    public CustomTouchFrameLayout(Context context) {
        super(context);
    }

    public CustomTouchFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTouchFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCustomTouchListener(PinnedHeaderLayout.CustomTouchListener l) {
        touchListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // With a listener set, the superclass interception never runs, so the listener alone
            // decides whether child views receive the gesture.
            return touchListener.onInterceptTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (touchListener != null) {
            return touchListener.onTouch(e);
        }
        return super.onTouchEvent(e);
    }
}
