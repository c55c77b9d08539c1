/*
 * Layout that hosts a RecyclerView list inside a CoordinatorLayout content frame, with an optional
 * PowerUpScroller column on the left and a MustacheView header slot. The constructor inflates the
 * layout, finds the children and gives the list an UpLinearLayoutManager and a fixed size.
 * onMeasure and onLayout place the scroller first and give the content frame the remaining width.
 * A CustomTouchListener can take over touch handling entirely, and setTranslationY resizes the
 * scroller to the part of the layout still on screen.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.recycler.UpLinearLayoutManager;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.ViewUtil;
import com.valvavan.skydroid.view.SkydroidProgressView;

/**
 * A list view that can display a sticky pinned header at the top.
 */
public class PinnedHeaderLayout extends FrameLayout {

    /**
     * When set, its results replace the default handling for both interception and touch events,
     * with no fallback to the parent's logic.
     */
    public interface CustomTouchListener {
        boolean onInterceptTouch(MotionEvent ev);

        boolean onTouch(MotionEvent ev);
    }

    private RecyclerView recyclerView;
    private PowerUpScroller powerUpScroller;
    private CoordinatorLayout contentFrame;

    private EmptyPlaceholderView placeholderView;
    private SkydroidProgressView progressView;

    private MustacheView mustacheView;

    private  PinnedHeaderLayout.CustomTouchListener touchListener;

    private final UpLinearLayoutManager layoutManager;


    public PinnedHeaderLayout(Context context) {
        this(context, null);
    }

    public PinnedHeaderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinnedHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(getContext(), R.layout.view_pinned_header_list_view, this);
        recyclerView = (RecyclerView) findViewById(R.id.listView);
        powerUpScroller = (PowerUpScroller) findViewById(R.id.powerUpScroller);
        contentFrame = (CoordinatorLayout) findViewById(R.id.listContentFrame);

        placeholderView = (EmptyPlaceholderView) findViewById(R.id.emptyView);
        progressView = (SkydroidProgressView) findViewById(R.id.genericListViewProgressBar);


        mustacheView = (MustacheView) findViewById(R.id.mustacheView);
        layoutManager = new UpLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // A fixed size tells the RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        setClipToPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the full width offered whatever the spec mode; the height comes from the content
        // frame, not from the spec.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int widthUsed = 0;
        // A GONE scroller uses no width, so the content frame gets the whole width; otherwise the
        // scroller's width with margins is deducted, for example 48px for a 40px scroller with 8px
        // of margins.
        if (powerUpScroller.getVisibility() != GONE) {
            measureChildWithMargins(powerUpScroller, widthMeasureSpec, 0,
                    heightMeasureSpec, 0 /* heightUsed */);
            widthUsed = ViewUtil.getMeasuredWidthWithMargins(powerUpScroller);
        }

        measureChildWithMargins(contentFrame, widthMeasureSpec, widthUsed,
                heightMeasureSpec, 0 /* heightUsed */);
        // This view's height is the content frame's outer height plus this view's vertical
        // padding; the scroller's height is not considered.
        int heightConsumed = ViewUtil.getOuterMeasuredHeight(contentFrame);
        heightConsumed += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, heightConsumed);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft(), paddingTop = getPaddingTop();
        if (powerUpScroller.getVisibility() != GONE) {
            ViewUtil.layoutWithMargins(powerUpScroller, paddingLeft, paddingTop,
                    powerUpScroller.getMeasuredWidth(), powerUpScroller.getMeasuredHeight());
            // Shifts the content frame's left edge past the scroller and its margins.
            paddingLeft += ViewUtil.getWidthWithMargins(powerUpScroller);
        }

        int width = r - l - paddingLeft - getPaddingRight();

        ViewUtil.layoutWithMargins(contentFrame, paddingLeft, paddingTop,
                width, contentFrame.getMeasuredHeight());
    }

    public UpLinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public MustacheView getMustacheView() {
        return mustacheView;
    }
    /**
     * Same as setPinnedHeader except the header is left unlocked, so it scrolls with the list.
     */
    public void setMustacheView(View pinnedHeader) {
        mustacheView.setView(pinnedHeader);
        mustacheView.setLocked(false);
    }

    public ViewGroup getPinnedHeaderFrame() {
        return mustacheView;
    }

    /**
     * Locked keeps the header in place while the list scrolls.
     */
    public void setPinnedHeader(View header) {
        mustacheView.setView(header);
        mustacheView.setLocked(true);
    }

    /**
     * Removes the header child but leaves the container's visibility and the view reference
     * returned by MustacheView.getView unchanged.
     */
    public void clearPinnedHeader() {
       mustacheView.removeAllViews();
    }

    public RecyclerView getListView() {
        return recyclerView;
    }

    public PowerUpScroller getPowerUpScroller() {
        return powerUpScroller;
    }

    public void setCustomTouchListener(PinnedHeaderLayout.CustomTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            return touchListener.onInterceptTouch(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            return touchListener.onTouch(ev);
        }
        return super.onTouchEvent(ev);
    }


    /**
     * Keeps the scroller's height in line with the visible part of this layout.
     */
    @Override
    public void setTranslationY(float translationY) {
        super.setTranslationY(translationY);

        ViewGroup.LayoutParams lp = powerUpScroller.getLayoutParams();
        // For example a measured height of 1000 with a translation of 200 gives the scroller a
        // height of 800.
        lp.height = (int) (this.getMeasuredHeight() - translationY);
        powerUpScroller.setLayoutParams(lp);
    }


    /**
     * Sets the list's bottom padding to the given extra padding plus the navigation offset.
     */
    public void updateBottomPadding(float extraBottomPadding) {
        // Default offset is the navigation bar height only when the software navigation bar sits
        // at the bottom; any other location gives 0.
        int navigationOffset = DisplayHelper.getInstance().getSoftwareNavLocation(this.getContext()) == DisplayHelper.SoftwareNavLocation.BOTTOM ?
                DisplayHelper.getInstance().getNavigationBarHeight(this.getContext()) : 0;

        // A MainActivity with a non-null getBottomBar() result supplies the offset instead.
        if (getContext()instanceof MainActivity
                && ((MainActivity)getContext()).getBottomBar() != null) {
            // The bottom bar's height for the current navigation location replaces, rather than
            // adds to, the default offset.
            navigationOffset = ((MainActivity)getContext()).getBottomBar()
                    .getHeightForLocation(DisplayHelper.getInstance().getSoftwareNavLocation(this.getContext()));
        }
        // Only the bottom padding changes; for example an extra 24.7 truncates to 24, and with a
        // 48px offset the padding becomes 72.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                recyclerView.getPaddingRight(), (int)extraBottomPadding + navigationOffset);
    }

    /**
     * Sets the background of the entire list to white
     */
    public void setWhiteBackground() {
        setBackgroundColor(getResources().getColor(R.color.white));
    }

    /**
     * Sets the background of the entire list to transparent
     */
    public void setTransparentBackground() {
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }


    public ViewGroup getListContentFrame() {
        return contentFrame;
    }

    public EmptyPlaceholderView getPlaceholderView() {
        return placeholderView;
    }

    public SkydroidProgressView getProgressView() {
        return progressView;
    }

    public ViewGroup getContentFrame() {
        // Returns the layout itself, unlike getListContentFrame, which returns the inner
        // CoordinatorLayout.
        return this;
    }
}
