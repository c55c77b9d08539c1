/*
 * Customises LinearLayoutManager in three ways. Scrolling on both axes can be switched off with
 * setScrollEnabled. addView swallows one IllegalStateException, recognised by its message, and
 * rethrows any other. Layout keeps half the screen height of extra items beyond the visible area,
 * except while a target scroll position is pending. The half height is read once per instance from
 * the display metrics at construction.
 */
package com.valvavan.skydroid.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.valvavan.util.UpLog;

/**
 * UpLinearLayoutManager can disable scrolling and swallows a known IllegalStateException
 * thrown while adding views.
 *
 */
public class UpLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "UpLinearLayoutManager";

    private boolean scrollEnabled = true;

    /**
     * Computed once, so it keeps its construction-time value even if the display height later
     * changes. Example: a 1920 px tall display gives 960.
     */
    private final int halfScreenHeight;

    public UpLinearLayoutManager(Context context) {
        super(context);
        halfScreenHeight = getHalfScreenHeight(context);
    }

    public UpLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        halfScreenHeight = getHalfScreenHeight(context);
    }

    public UpLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        halfScreenHeight = getHalfScreenHeight(context);
    }

    public void setScrollEnabled(boolean flag) {
        this.scrollEnabled = flag;
    }

    @Override
    public boolean canScrollHorizontally() {
        // While the flag is off, both axes report that they cannot scroll, so RecyclerView ignores
        // drag scrolling.
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public void addView(View child, int index) {
        try {
            super.addView(child, index);
        } catch (IllegalStateException e){
            // Only the "not a real child" failure is swallowed; anything else is rethrown
            if(e.getMessage().startsWith("Added View has RecyclerView as parent but view is not a real child")) {
                UpLog.warn(TAG,"caught and swallowed IllegalStateException" + e.getMessage());
            } else {
                throw e;
            }
        }
    }

    /**
     * Returns half the screen height, unless the state's {@code hasTargetScrollPosition()} is true, in which case
     * the default value is used.
     */
    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {

        // While scrolling to a target position the library default is used; otherwise half the
        // screen height is laid out beyond the visible area.
        if (state.hasTargetScrollPosition()){
            return super.getExtraLayoutSpace(state);
        }
        return halfScreenHeight;
    }

    private int getHalfScreenHeight(Context context) {
        return (context.getResources().getDisplayMetrics().heightPixels / 2);
    }


}
