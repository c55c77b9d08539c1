/*
 * Lists a CameraCluster's items in a RecyclerView hosted by a PinnedHeaderLayout, with an
 * empty-state view, a progress spinner and a clickable title. The constructor inflates the layout,
 * hides the pinned header and footer, and pads the list by the screen's top and bottom insets. It
 * also wires a DrilldownAdapter that shares the same top inset and header layout. setCluster must
 * run before refresh, updateVisibility or the placeholder checks, which dereference the cluster
 * unchecked. Those methods choose between placeholder, list, empty view and spinner from the
 * cluster's load state and the AppSettings onboarding flags. A CameraEvent listener is registered
 * while the view is attached.
 */
package com.valvavan.skydroid.floating.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.aH;
import android.support.v7.widget.at;
import android.support.v7.widget.av;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.adapter.CompositeAdapter;
import com.valvavan.skydroid.adapter.camera.CameraAdapter;
import com.valvavan.skydroid.drilldown.ui.DrilldownAdapter;
import com.valvavan.skydroid.drilldown.ui.DrilldownListener;
import com.valvavan.skydroid.event.EventBus;
import com.valvavan.skydroid.event.EventListener;
import com.valvavan.skydroid.floating.cluster.CameraCluster;
import com.valvavan.skydroid.floating.event.CameraEvent;
import com.valvavan.skydroid.settings.AppSettings;
import com.valvavan.skydroid.ui.view.CustomTouchFrameLayout;
import com.valvavan.skydroid.ui.view.PinnedHeaderLayout;
import com.valvavan.skydroid.util.BubbleListener;
import com.valvavan.skydroid.util.ScreenUtils;
import com.valvavan.skydroid.view.SkydroidProgressView;

import valvavan.hapi.queries.UpViewType;

/**
 * A view showing Camera UpShots in a List/Grid View
 */
public class UpShotCameraView extends CustomTouchFrameLayout {

    /**
     * Default handed to ScreenUtils.getTopInset. The resulting inset pads both the list and the
     * drilldown.
     */
    public static final int DEFAULT_TOP_PADDING = 110;

    /**
     * Offset handed to ScreenUtils.scrollToTop by scrollToTop.
     */
    private static final int SCROLL_OFFSET = 15;

    CameraAdapter adapter;
    private PinnedHeaderLayout headerLayout;
    RecyclerView recyclerView;
    View emptyView;
    private SkydroidProgressView progressView;
    int scrollPosition;
    LinearLayoutManager layoutManager;
    BubbleListener dataListener;
    /**
     * True only between onAttachedToWindow and onDetachedFromWindow.
     */
    boolean attached = false;
    private DrilldownAdapter drilldown;
    CameraCluster cluster;
    av scrollListener = new ScrollListener(this);

    private EventListener<CameraEvent> eventListener = new CameraEventListener(this);

    private TextView titleView;

    private aH touchListener = new ItemTouchListener(this);

    public UpShotCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public UpShotCameraView(Context context) {
        this(context, null, 0);
    }

    public UpShotCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews() {
        inflate(getContext(), R.layout.upshot_camera_view, this);

        headerLayout = (PinnedHeaderLayout) findViewById(R.id.stub_list_view);
        emptyView = findViewById(R.id.container_empty_upshot);
        titleView = (TextView) findViewById(R.id.upshot_camera_title);

        progressView = headerLayout.getProgressView();

        headerLayout.getHeaderView().setVisibility(GONE);
        headerLayout.getFooterView().setVisibility(GONE);

        // Computed once and used for both the list's top padding and the drilldown, so both start
        // below the same inset.
        int topInset = ScreenUtils.getInstance().getTopInset(getContext(), DEFAULT_TOP_PADDING);

        recyclerView = headerLayout.getRecyclerView();
        layoutManager = headerLayout.getLayoutManager();

        recyclerView.setPadding(
                0,
                topInset,
                0,
                ScreenUtils.getInstance().getBottomInset(getContext())
        );

        // With clipToPadding off, items scroll through the top and bottom padding instead of being
        // clipped at its edge.
        recyclerView.setClipToPadding(false);
        recyclerView.a(touchListener);

        drilldown = new DrilldownAdapter(getContext());
        drilldown.setTopPadding(topInset);
        drilldown.setHeaderLayout(headerLayout);

        // The drilldown is registered as its own listener; a later setDrilldownCallback call
        // replaces it.
        setDrilldownCallback(drilldown);

        titleView.setOnClickListener(new ClickListener(this));
        titleView.setOnTouchListener(new TitleTouchListener(this));

    }

    /**
     * Passes the callback on to the drilldown.
     */
    public void setDrilldownCallback(@Nullable DrilldownListener callback) {
        drilldown.setListener(callback);
    }

    public void setCluster(final CameraCluster cluster) {
        this.cluster = cluster;
        refreshState();
    }

    private boolean isShowingPlaceholder() {
        return shouldShowHome() || shouldShowOther();
    }

    final boolean shouldShowHome() {
        // The home placeholder applies only to a HOME cluster whose onboarding has not been
        // dismissed.
        return cluster.getType() == UpViewType.HOME && !AppSettings.getInstance().isHomeOnboardingDismissed();
    }

    final boolean shouldShowOther() {
        // OTHER clusters show the placeholder only while onboarding, tip and hint are all
        // undismissed; dismissing any one of them hides it.
        return cluster.getType() == UpViewType.OTHER &&
                !AppSettings.getInstance().isOtherOnboardingDismissed() &&
                !AppSettings.getInstance().isOtherTipDismissed() &&
                !AppSettings.getInstance().isOtherHintDismissed();
    }

    final void refreshState() {
        progressView.setVisibility(GONE);
        // With no adapter yet, a RefreshRunnable is posted for an animation frame at least 300 ms
        // later. Once an adapter exists, only its thumbnail size is refreshed. Visibility is
        // updated immediately in both cases.
        if (adapter == null) {
            postOnAnimationDelayed(new RefreshRunnable(this), 300);
        } else {
            adapter.updateThumbnailSize();
        }
        updateVisibility();
    }

    final void updateVisibility() {
        // The checks run in order. For example, a loaded cluster with 0 children and no
        // placeholder fails the first test and shows emptyView. A cluster that has not loaded
        // fails both tests and shows the spinner.
        if (isShowingPlaceholder() || (cluster.hasLoadedChildren() && cluster.childrenCount() > 0)) {
            //placeholder shown, or has loaded children and children count > 0
            emptyView.setVisibility(GONE);
            progressView.setVisibility(GONE);
        } else if (cluster.hasLoadedChildren() && cluster.childrenCount() == 0) {
            //has loaded children and children count == 0
            emptyView.setVisibility(VISIBLE);
            progressView.setVisibility(GONE);
        } else {
            emptyView.setVisibility(GONE);
            progressView.setVisibility(VISIBLE);
        }
    }

    final boolean hasPendingLoad() {
        return false;
    }

    public void clearDrilldown() {
        if (drilldown != null) {
            drilldown.clear();
        }
    }

    public CameraCluster getCluster() {
        return cluster;
    }

    public void refresh() {
        // Before children load, only the spinner is shown. refreshState, which hides the spinner,
        // runs only once they have loaded.
        if (!cluster.hasLoadedChildren()) {
            progressView.setVisibility(VISIBLE);
        } else {
            refreshState();
        }
    }

    public void refreshChildren() {
        if (recyclerView != null) {
            at adapter = recyclerView.d();
            // Handles a CameraAdapter set directly, or a CompositeAdapter whose direct child
            // CameraAdapters are each called. Any other adapter is left alone.
            if (adapter instanceof CameraAdapter) {
                adapter.d();
            } else if (adapter instanceof CompositeAdapter) {
                for (at child : ((CompositeAdapter) adapter).getChildAdapters()) {
                    if (child instanceof CameraAdapter) {
                        child.d();
                    }
                }
            }
        }
    }

    public void setDataListener(BubbleListener listener) {
        dataListener = listener;
    }


    public void scrollToTop() {
        if (recyclerView != null) {
            ScreenUtils.scrollToTop(recyclerView, SCROLL_OFFSET);
        }
    }

    public int getFirstVisiblePosition() {
        // Returns 0 when there is no list or its layout manager is not a LinearLayoutManager, the
        // same value as for the first item.
        if (recyclerView != null && recyclerView.f() instanceof LinearLayoutManager) {
            LinearLayoutManager layout = (LinearLayoutManager) recyclerView.f();
            return layout.q();

        }
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        registerEventListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clears the flag and unregisters before the superclass detach, the reverse of
        // onAttachedToWindow.
        attached = false;
        unregisterEventListener();
        super.onDetachedFromWindow();
    }

    public void registerEventListener() {
        EventBus.getInstance().register(eventListener, CameraEvent.class);
    }

    public void unregisterEventListener() {
        EventBus.getInstance().unregister(eventListener, CameraEvent.class);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (recyclerView != null) {
            // Walks the adapters like refreshChildren, but calls updateThumbnailSize so thumbnails
            // are resized for the new configuration.
            at adapter = recyclerView.d();
            if (adapter instanceof CameraAdapter) {
                ((CameraAdapter) adapter).updateThumbnailSize();
            } else if (adapter instanceof CompositeAdapter) {
                for (at child : ((CompositeAdapter) adapter).getChildAdapters()) {
                    if (child instanceof CameraAdapter) {
                        ((CameraAdapter) child).updateThumbnailSize();
                    }
                }
            }
        }
    }
}
