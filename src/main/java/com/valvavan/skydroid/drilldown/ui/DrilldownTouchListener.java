/*
 * Implements vertical slide navigation for a content panel inside a pinned header layout. Touches
 * pass first through onInterceptTouch, which decides from the list scroll position, the panel's
 * translation and the touch slop whether a vertical drag should start. Once it starts, onTouch
 * moves the header layout by each finger delta. On release it either reports a dismiss or animates
 * the panel to its top (minTranslation) or bottom (maxTranslation) position. Each translation
 * change goes through clampTranslation, which updates the shared State and notifies the
 * OnSlideListener. The header layout must be set before any touch arrives.
 */
package com.valvavan.skydroid.drilldown.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.valvavan.skydroid.preview.SingleFileUtils;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.view.PinnedHeaderLayout;

/**
 * Handler for Drilldown UI for slide navigation.
 */
public class DrilldownTouchListener implements PinnedHeaderLayout.CustomTouchListener {
    private static final String TAG = "DrilldownTouchListener";
    /**
     * Default length of every slide animation, and also the upper bound for velocity-derived
     * durations.
     */
    private static final long ANIMATION_DURATION_MS = 250;
    /**
     * Pixel distance used both as the dismiss trigger on release and as the margin that decides
     * which end a released slider settles to.
     */
    private static final int DISMISS_THRESHOLD = 100;

    /**
     * Proposed scroll position of the slider.
     */
    public int maxTranslation;

    /**
     * Max translation saved while sliding is disabled, restored when sliding is enabled again.
     */
    public int savedMaxTranslation;

    private ViewGroup contentFrame;
    private RecyclerView listView;
    /**
     * downY and lastY hold -1 after a reset, so moves without a recorded down are ignored and the
     * first drag move yields no jump.
     */
    private float downX, downY, lastY;
    private boolean dragging, slidingUp, slidingDown, touchStarted;
    /**
     * Reused on every hit test to avoid allocating per touch.
     */
    private Rect hitRect = new Rect();
    private int[] location = new int[2];
    private int touchSlop;
    /**
     * Top resting translation of the panel; it is also pushed to the header layout as bottom
     * padding.
     */
    private float minTranslation;
    private PinnedHeaderLayout headerLayout;
    private boolean keepOpen;
    private DrilldownFrame frame;
    private DrilldownController.SearchType searchType;
    private VelocityTracker velocityTracker;
    private OnSlideListener slideListener;
    /**
     * Starts slid up, so canDragUp is false until the panel has moved down.
     */
    private State state = State.SLIDED_UP;

    /**
     * Position state of the slider, updated whenever its translation is clamped.
     */
    public enum State {
        SLIDED_DOWN,
        SLIDED_UP,
        SLIDING
    }

    public DrilldownTouchListener(Context context) {
        // Minimum movement in pixels before a gesture counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Puts downY and lastY at their -1 sentinels before the first touch.
        resetTouchState();
    }

    public void setMaxTranslation(int maxTranslation) {
        this.maxTranslation = maxTranslation;
    }

    public void setHeaderLayout(PinnedHeaderLayout headerLayout) {
        this.headerLayout = headerLayout;
        // The content frame supplies the translation read throughout, and the list decides whether
        // dragging may start.
        this.contentFrame = headerLayout.getContentFrame();
        this.listView = headerLayout.getListView();
    }

    public void setFrame(DrilldownFrame frame) {
        this.frame = frame;
    }

    public void setSearchType(DrilldownController.SearchType searchType) {
        this.searchType = searchType;
    }

    private boolean canStartDrag() {
        // dragged items view should be completed
        // or we have reached top of the list
        LinearLayoutManager layoutManager = (LinearLayoutManager) listView.getLayoutManager();
        boolean canStart = false;

        // With no adapter or no items, there is nothing to scroll, so a drag may start.
        if (listView.getAdapter() == null || listView.getAdapter().getItemCount() == 0) {
            canStart = true;
        } else if (layoutManager != null
            && (layoutManager.findFirstCompletelyVisibleItemPosition() == 0 || layoutManager.findFirstCompletelyVisibleItemPosition() == -1 && layoutManager.findFirstVisibleItemPosition() == 0)) {
            // The list counts as at its top when item 0 is fully visible, or when no item is fully
            // visible but item 0 is partly visible. Even then, the panel must rest at
            // minTranslation.
            canStart = SingleFileUtils.isNearlyEqual(contentFrame.getTranslationY(), minTranslation);

            // a non-empty data array section disables dragging
            if (listView.getAdapter() instanceof StickyHeaderAdapter) {
                StickyHeaderAdapter adapter = (StickyHeaderAdapter) listView.getAdapter();
                // If the last sticky section is a data array with items, the drag is blocked even
                // at the list top.
                if (adapter.getLastSection() instanceof AbstractDataArrayAdapter
                    && adapter.getLastSection().getItemCount() > 0) {
                    canStart = false;
                }
            }
        }

        // slider is fully down and not at its top position
        boolean slideDown = SingleFileUtils.isNearlyEqual(contentFrame.getTranslationY(), maxTranslation)
            && !SingleFileUtils.isNearlyEqual(contentFrame.getTranslationY(), minTranslation);

        // For example, with maxTranslation 0 (sliding disabled) this is always false. With
        // keepOpen set, only a panel resting fully down, away from minTranslation, may be dragged
        // back.
        return maxTranslation > 0 && (canStart && !keepOpen || slideDown);
    }

    private boolean isTouchOnContent(MotionEvent ev) {
        boolean hitDocumentsGrid = false;
        if (contentFrame.isShown()) {
            // Screen coordinates are used because the event is tested with getRawX/getRawY, which
            // are also screen-relative.
            contentFrame.getLocationOnScreen(location);

            int viewX = location[0];
            int viewY = location[1];

            hitRect.set(viewX, viewY, viewX + contentFrame.getWidth(), viewY + contentFrame.getHeight());

            final int x = (int) ev.getRawX();
            final int y = (int) ev.getRawY();

            // A touch inside the frame still counts only if a drag may start right now.
            hitDocumentsGrid = hitRect.contains(x, y) && canStartDrag();
        }

        return hitDocumentsGrid;
    }

    /**
     * Intercepting touches when the menu is in draggable state and the drag motion is vertical
     * This is only enabled once, the scroll position of the view is <b>just at the top</b>.
     */
    @Override
    public boolean onInterceptTouch(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        int action = ev.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only a down on draggable content records the start point and prepares a fresh
                // velocity tracker. Otherwise downY stays -1 and later moves are ignored.
                if (isTouchOnContent(ev)) {
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    downX = x;
                    downY = y;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!dragging && downY > 0) {
                    float yDiff = y - downY;
                    float xDiff = x - downX;
                    // The slop must be exceeded in the allowed direction. Down requires
                    // canStartDrag and a panel not already fully down; up only requires a panel
                    // not fully up.
                    slidingDown = canDragDown() && yDiff > touchSlop;
                    slidingUp = canDragUp() && yDiff < -touchSlop;

                    // y is big enough, stronger than x, and we can drag
                    if (Math.abs(yDiff) > Math.abs(xDiff) && (slidingDown || slidingUp)) {
                        // Once true, dragging stays set until resetTouchState, so later events go
                        // to the drag branch of onTouch.
                        dragging = true;
                    }
                }
                break;
        }
        return dragging;
    }

    private boolean canDragDown() {
        return canStartDrag() && state != State.SLIDED_DOWN;
    }

    private boolean canDragUp() {
        return state != State.SLIDED_UP;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchStarted = true; // Native ACTION_DOWN is intercepted.
        }

        // Until a drag is recognised, events are fed through the intercept logic and still
        // consumed.
        if (touchStarted && !dragging) {
            onInterceptTouch(ev);
            return true;
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();

                if (dragging && y != lastY) {
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    }
                    velocityTracker.addMovement(ev);

                    // The first move after a reset only anchors lastY, so the panel does not jump
                    // by the full finger position.
                    if (lastY <= 0) {
                        lastY = y;
                    }
                    // Moves by the delta since the last move event, not since the down.
                    dragBy(y - lastY);
                    lastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Past 100 px of translation on release, the listener handles dismissal and no
                // settle animation or reset happens here.
                if (slideListener != null && (int) contentFrame.getTranslationY() > DISMISS_THRESHOLD) {
                    slideListener.onDismiss();
                } else {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                        // A unit of 1 gives pixels per millisecond, which settleWithVelocity
                        // divides into a distance to get a duration.
                        velocityTracker.computeCurrentVelocity(1);
                        if (state == State.SLIDING) {
                            // do not slide if slider is static.
                            settleWithVelocity(velocityTracker.getYVelocity());
                        }
                        // Recycled and nulled, so the next down obtains a new tracker.
                        velocityTracker.recycle();
                        velocityTracker = null;
                    }
                    resetTouchState();

                    break;
                }
        }

        return true;
    }

    public void slideTo(float toValue) {
        // Skips the animation when the panel is already at the target.
        boolean doSlide = !SingleFileUtils.isNearlyEqual(contentFrame.getTranslationY(), toValue);

        if (doSlide) {
            animateTranslation(contentFrame.getTranslationY(), toValue, ANIMATION_DURATION_MS);
        }
    }

    public void setMinTranslation(float minTranslation) {
        this.minTranslation = minTranslation;
        if (headerLayout != null) {
            // Keeps the layout's bottom padding in step with the new top position.
            headerLayout.updateBottomPadding(minTranslation);
        }
    }

    private void settleWithVelocity(float velocity) {
        int ty = (int) contentFrame.getTranslationY();
        // Example with min 0 and max 500, released at 300: sliding down, the cutoff is 0+100, 300
        // is not below it, so it settles at 500. Sliding up, the cutoff is 500-100, 300 is below
        // it, so it settles at 0.
        int targetTranslation = (ty < (int) (slidingUp ? (maxTranslation - DISMISS_THRESHOLD) : (minTranslation + DISMISS_THRESHOLD))) ? (int) minTranslation
            : maxTranslation;
        // Duration is distance over speed in ms. For example, 200 px at 2 px/ms gives 100 ms,
        // later capped at 250.
        animateTranslation(ty, targetTranslation, Math.abs((int) (Math.abs(ty - targetTranslation) / velocity)));
    }

    private void animateTranslation(float fromValue, float toValue, long duration) {
        // Equal endpoints produce no animation and no state change.
        if (fromValue == toValue) {
            return;
        }
        if (toValue > fromValue) {
            // The frame is made visible before a downward slide so it can be seen while the panel
            // moves away.
            setFrameVisible(true);
        }
        // Clamping here sets state and notifies the listener for the target value before the
        // animation runs.
        ObjectAnimator anim = ObjectAnimator.ofFloat(headerLayout, View.TRANSLATION_Y, fromValue, clampTranslation(toValue));
        // A non-positive duration falls back to the default, and longer ones are capped at it.
        anim.setDuration(duration > 0 ? Math.min(duration, ANIMATION_DURATION_MS) : ANIMATION_DURATION_MS);
        anim.setInterpolator(new EaseInOutInterpolator());
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator pAnimation) {
                float translation = contentFrame.getTranslationY();
                // Visibility follows the final resting translation: any positive offset keeps the
                // frame shown.
                setFrameVisible(translation > 0);
                resetTouchState();
            }
        });
        anim.start();
    }

    private void dragBy(float dy) {
        // The delta is added to the content frame's current translation and clamped to [min, max]
        // before being applied.
        float translation = contentFrame.getTranslationY() + dy;
        headerLayout.setTranslationY(clampTranslation(translation));
        setFrameVisible(contentFrame.getTranslationY() > 0);
    }

    public void slideUp() {
        animateTranslation(contentFrame.getTranslationY(), minTranslation, ANIMATION_DURATION_MS);
    }

    public void finishDrag(boolean pendingScrollToTop) {
        if (pendingScrollToTop) {
            // Snaps straight to the top without animation.
            headerLayout.setTranslationY(clampTranslation(minTranslation));
        }
        setFrameVisible(contentFrame.getTranslationY() > 0);
        resetTouchState();
    }

    public void slideDown() {
        animateTranslation(contentFrame.getTranslationY(), maxTranslation, ANIMATION_DURATION_MS);
    }

    private void setFrameVisible(boolean visible) {
        if (frame != null && headerLayout != null) {
            if (visible) {
                frame.setVisibility(View.VISIBLE);
                headerLayout.setWhiteBackground();
            } else {
                frame.setVisibility(View.GONE);
                headerLayout.setTransparentBackground();
            }
        }
    }

    public void toggleSlide() {
        // Fully down slides up; any other position, including mid-slide, slides down.
        if (SingleFileUtils.isNearlyEqual(contentFrame.getTranslationY(), maxTranslation)) {
            slideUp();
        } else {
            slideDown();
        }
    }

    private void resetTouchState() {
        dragging = false;
        slidingUp = false;
        slidingDown = false;
        touchStarted = false;
        // Negative sentinels that the move handling checks for.
        lastY = -1;
        downY = -1;
    }

    private float clampTranslation(float translation) {
        // The max bound is tested first, so if min and max coincide the state becomes SLIDED_DOWN.
        if (translation >= maxTranslation) {
            state = State.SLIDED_DOWN;
            translation = maxTranslation;
        } else if (translation <= minTranslation) {
            state = State.SLIDED_UP;
            translation = minTranslation;
        } else {
            state = State.SLIDING;
        }

        if (slideListener != null) {
            // Every clamp, including one for an unchanged value, notifies the listener.
            slideListener.onSlide(state, translation);
        }

        return translation;
    }

    public void disableSlide() {
        slideUp();
        // The current max is kept only if positive, so repeated disable calls do not overwrite the
        // saved value with 0.
        if (maxTranslation > 0) {
            savedMaxTranslation = maxTranslation;
        }
        // A zero max makes canStartDrag false, blocking all drags.
        maxTranslation = 0;
    }

    public void enableSlide() {
        // Restores only when sliding is disabled and a saved value exists.
        if (savedMaxTranslation > 0 && maxTranslation == 0) {
            maxTranslation = savedMaxTranslation;
        }
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public void setOnSlideListener(OnSlideListener slideListener) {
        this.slideListener = slideListener;
    }

    /**
     * Slide listener.
     */
    public interface OnSlideListener {
        void onSlide(State state, float value);

        void onDismiss();
    }

}
