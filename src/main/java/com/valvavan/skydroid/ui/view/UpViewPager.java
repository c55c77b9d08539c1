/*
 * ViewPager that can have swiping switched off and that sizes its pages without the page margin.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valvavan.skydroid.util.ViewHolderUtil;

public class UpViewPager extends ViewPager {

    private boolean swipable = true;

    public UpViewPager(Context context) {
        super(context);
        // Pagers created in code get a generated id here; the layout constructor keeps the id from
        // XML.
        setId(ViewHolderUtil.generateId());
    }

    public UpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Subtracts the page margin from both widths before ViewPager sees them. For a width of
        // 1080 and a margin of 40, the superclass lays pages out for 1040.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    public void setSwipable(boolean swipable) {
        this.swipable = swipable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, both touch methods return false, so the pager never starts a drag and
        // never consumes touches.
        if (swipable) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (swipable) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

}
