/*
 * Turns single taps on drawn headers into header click callbacks. The recycler's touch events pass
 * through a GestureDetector only while a listener is set. A single tap is matched against the
 * header rectangles the decoration recorded in its last draw. On a hit, the listener receives the
 * header view, adapter position and header id, a click sound plays, and the event is forwarded to
 * the header view. A handled gesture makes RecyclerView intercept it, so the tap does not reach
 * the item underneath.
 */
package com.valvavan.skydroid.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

public class StickyRecyclerHeadersTouchListenerCustom implements RecyclerView.OnItemTouchListener {

    public interface OnHeaderClickListener {
        void onHeaderClick(View header, int position, long headerId);
    }

    private final GestureDetector gestureDetector;
    private final RecyclerView recyclerView;
    private OnHeaderClickListener onHeaderClickListener;
    private final StickyRecyclerHeadersDecorationCustom decoration;

    public StickyRecyclerHeadersTouchListenerCustom(RecyclerView recyclerView, StickyRecyclerHeadersDecorationCustom decoration) {
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new SingleTapDetector());
        this.recyclerView = recyclerView;
        this.decoration = decoration;
    }

    public StickyRecyclerHeadersAdapter getAdapter() {
        // Null when the recycler's current adapter does not implement the headers interface. It is
        // read on each tap, so a replaced adapter is picked up.
        if (recyclerView.getAdapter() instanceof StickyRecyclerHeadersAdapter) {
            return (StickyRecyclerHeadersAdapter) recyclerView.getAdapter();
        }
        return null;
    }

    public void setOnHeaderClickListener(OnHeaderClickListener listener) {
        this.onHeaderClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
        // Without a listener, events never reach the detector, so no tap is ever detected.
        return onHeaderClickListener != null && gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    private class SingleTapDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            int position = decoration.findHeaderPosition((int)e.getX(), (int)e.getY());

            // If the touch event isn't on a header, bail out
            if (position == RecyclerView.NO_POSITION || getAdapter() == null) {
                return false;
            }

            // Find the position, header view and header ID and trigger the click event
            View headerView = decoration.getHeaderView(recyclerView, position);
            long headerId = getAdapter().getHeaderId(position);
            onHeaderClickListener.onHeaderClick(headerView, position, headerId);

            // Play a click sound effect if possible
            recyclerView.playSoundEffect(SoundEffectConstants.CLICK);

            // Also send the motion event to the header view
            headerView.onTouchEvent(e);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Returning true marks the second tap's down event as handled, so it is intercepted
            // instead of reaching the item below.
            return true;
        }
    }
}
