package com.valvavan.skydroid.preview.page;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.valvavan.skydroid.events.ShrinkControllerEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;

/**
 * Scroll listener which handles scrolling interactions between the vertical scroll view and the
 * ViewPager.  We interject this listener on the MotionEvent chain to selectively watch some
 * of these events and interpret them; if and only if a set of given conditions are met is an event
 * consumed; otherwise, it is delegated to the next View.
 * <p/>
 * The main condition we're interested in is if the presented view is able to scroll in the given
 * direction.  If so, we aren't interested in the event, let the parent work as it always has.
 */
public class PageViewOnTouchListener implements View.OnTouchListener {

    /**
     * This interface provides actions that the PageViewOnTouchListener may do on the view
     * that is currently being displayed inside the ScrollView.
     */
    public static interface ScrollingPageViewCallback {
        /**
         * @return true if the motion events should be consumed by the view being displayed;
         * otherwise, false.
         */
        public boolean consumesTouch();

        /**
         * @return true if an "on down" event may start a shrink, letting this listener decide
         * whether or not it should intercept the following events; otherwise, false.
         */
        public boolean canStartShrink();

        /**
         * @return true if the view's display at its normal scale is up against the top of the
         * device display; otherwise, false.
         * <p/>
         * Note that it's assumed that zooming (if supported) will have set the display to its
         * normal resolution.
         */
        public boolean isAtTop();

        /**
         * @return true if the view's display at its normal scale is up against the bottom of the
         * device display; otherwise, false.
         * <p/>
         * Note that it's assumed that zooming (if supported) will have set the display to its
         * normal resolution.
         */
        public boolean isAtBottom();
    }

    /**
     * Handles SINGLE_TAP motion events.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // Every confirmed single tap is published. The return value does not affect onTouch.
            SkydroidEventBus.getInstance().publish(new ShrinkControllerEvent(ShrinkControllerEvent.Action.ON_TAP));
            return true;
        }
    }

    private Context context;
    private ScrollingPageViewCallback callback;
    private boolean dragging = false;
    private float downRawY;
    private GestureDetector gestureDetector;

    public PageViewOnTouchListener(Context context,
                                   ScrollingPageViewCallback callback) {
        this.context = context;
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new
                GestureListener(),
                null, true);
    }

    /**
     * @return true if the PageViewOnTouchListener should just do its thing and return; otherwise,
     * false if the event should be passed on.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Every event goes to the detector first, so taps are still seen when a case below returns
        // early.
        gestureDetector.onTouchEvent(event);
        // The mask strips the pointer index bits. Any event that no case returns on gives
        // !consumesTouch(), so a non-consuming callback makes this listener eat the event.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Only a one-finger down can start a drag, and it is claimed at once so the later
                // moves arrive here.
                if (event.getPointerCount() == 1 && callback.canStartShrink()) {
                    SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(ShrinkControllerEvent.Action.ON_DOWN, event));
                    // Start intercepting motion events now; ultimate decision is decided on first
                    // ACTION_MOVE event.
                    dragging = true;
                    downRawY = event.getRawY();
                    // We return true from here so the user begins in the dragging context
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(ShrinkControllerEvent.Action.ON_CANCEL, event));
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(ShrinkControllerEvent.Action.ON_UP, event));
                // dragging is cleared only here, on cancel and on the hand-back below.
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // This is where we need to make the call about whether the child view is in the
                // context of scrolling or whether to scroll it.
                if (event.getPointerCount() == 1 && dragging) {
                    // A move goes back to the child only when the child consumes touch, is at its
                    // bottom but not its top, and the finger has moved down since the down event.
                    // Every other move is published as a shrink move.
                    if (!callback.consumesTouch()
                            || !callback.isAtBottom()
                            || callback.isAtTop()
                            || (downRawY >= event.getRawY())) {
                        SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createOnMove(
                                event, callback.isAtTop(), callback.isAtBottom()));
                    } else {
                        // Dragging down has been requested for this view, which the child view
                        // handles itself, so stop monitoring events here and give back control
                        // to the original view.
                        dragging = false;
                        return false;
                    }
                }
                break;
            }
        }

        // If we're not handling the event at this level, then cough it back up.
        return !callback.consumesTouch();
    }
}
