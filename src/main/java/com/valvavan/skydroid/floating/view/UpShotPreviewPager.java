/*
 * Hosts a full-screen floating panel that expands from an anchor bubble into a swipeable pager of
 * cluster pages, with a row of bubbles that tracks the pager and a trailing toggle bubble. open()
 * records the anchor's position and forces portrait. It then fades in the background, slides the
 * pager up and moves the bubble row into place; close() runs the reverse and restores the saved
 * orientation. Pages and bubbles are rebuilt by updateBubbles from the ClusterManager singleton
 * whenever cluster events arrive on the EventBus. SelectionManager's selecting flag gates the
 * action panel and bubble taps, and the animating flag keeps scroll callbacks and repeated closes
 * from interfering with a running animation.
 */
package com.valvavan.skydroid.floating.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SessionTracker;
import com.valvavan.skydroid.analytics.UpShotAnalytics;
import com.valvavan.skydroid.collections.view.CollectionBrowserListener;
import com.valvavan.skydroid.collections.view.CollectionBrowserView;
import com.valvavan.skydroid.collections.view.CollectionDetailsListener;
import com.valvavan.skydroid.collections.view.CollectionDetailsView;
import com.valvavan.skydroid.collections.view.CollectionViewFactory;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.drag.DragController;
import com.valvavan.skydroid.drag.DragListener;
import com.valvavan.skydroid.drilldown.ui.DrilldownListener;
import com.valvavan.skydroid.events.ActivityEvent;
import com.valvavan.skydroid.events.ClusterEvent;
import com.valvavan.skydroid.events.EventBus;
import com.valvavan.skydroid.events.EventListener;
import com.valvavan.skydroid.floating.adapter.BubbleAdapter;
import com.valvavan.skydroid.floating.control.UpShotController;
import com.valvavan.skydroid.floating.manager.ClusterManager;
import com.valvavan.skydroid.floating.manager.ClusterViewListener;
import com.valvavan.skydroid.floating.manager.ClustersChangedEvent;
import com.valvavan.skydroid.floating.model.UpShotCluster;
import com.valvavan.skydroid.floating.model.UpShotClusterGroup;
import com.valvavan.skydroid.floating.window.UpShotWindow;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.preview.MediaPreviewer;
import com.valvavan.skydroid.preview.PreviewCallback;
import com.valvavan.skydroid.preview.PreviewListener;
import com.valvavan.skydroid.settings.UpShotSettings;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.animation.UpInterpolator;
import com.valvavan.skydroid.ui.view.ActionPanelBuilder;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.ui.view.UpViewPager;
import com.valvavan.skydroid.util.ClusterActionListener;
import com.valvavan.skydroid.util.ScreenUtils;
import com.valvavan.skydroid.util.SelectionManager;
import com.valvavan.skydroid.util.ViewIdGenerator;
import com.valvavan.util.AppLog;
import com.valvavan.util.Keep;

import java.util.ArrayList;
import java.util.List;

import valvavan.hapi.UpViewId;

import wei.mark.standout.StandOutWindow;

public class UpShotPreviewPager extends wei.mark.standout.b.b {
    /**
     * Length in milliseconds of the open, close and bubble reset animations; resetBubblePositions
     * also keeps the pager locked for this long.
     */
    private static final int ANIMATION_DURATION = 200;
    /**
     * Scale of bubbles that are not on the current page; layoutBubbles also uses it as the floor
     * when shrinking the current or next bubble.
     */
    private static final float SMALL_SCALE = 0.3f;
    /**
     * Resting scale of the toggle bubble when its page is not current, and the factor used to
     * clamp the anchor's x when closing.
     */
    private static final float LARGE_SCALE = 0.8f;
    private static final float FULL_SCALE = 1.0f;
    /**
     * Null sentinel for the toggle slot: because it is null, each comparison against it in
     * updateButtons, showTitle, createBubble and updatePrimaryButton treats any null cluster as
     * the add slot.
     */
    static final Cluster ADD_CLUSTER = null;
    /**
     * Generated once per instance and applied as this view's id in the constructor.
     */
    private final int rootId = ViewIdGenerator.generate();
    private String logTag = UpShotPreviewPager.class.getSimpleName();
    final WindowManager windowManager;
    final StandOutWindow.StandOutLayoutParams layoutParams;
    /**
     * Floating bubble this panel expands from; its on-screen location seeds the open and close
     * animations, and it is hidden while the panel is open.
     */
    final UpShotBubble anchorBubble;
    /**
     * Bubbles in pager order: one per cluster, with the toggle bubble appended last, so a bubble's
     * index equals its page index and the toggle's index equals the cluster count.
     */
    List<UpShotBubble> bubbles = new ArrayList<>();
    /**
     * True from open() until the close animation ends; drives back-key handling, relayout's window
     * position and whether the activity listener is registered on attach.
     */
    boolean visible;
    /**
     * Set while the open or close animation runs; while it is true, scroll-driven bubble layout
     * and posted relayouts skip their work and animateClose returns early.
     */
    boolean animating;

    ViewGroup overlay;
    Drawable background;
    private TextView titleView;

    /**
     * View components
     */
    MediaPreviewer mediaPreview;
    UpViewPager pager;
    private int bubbleSize;
    private int bubbleGap;
    BubbleAdapter adapter;
    ViewGroup bubbleContainer;
    UpShotBubble toggleBubble;
    private View emptyView;
    private View loadingView;
    CollectionBrowserView collectionView;
    CollectionDetailsView detailsView;
    ActionPanel actionPanel;
    UpTextView primaryButton;
    UpTextView secondaryButton;
    /**
     * Checked in selectPendingCluster: when the cluster it selects also carries this id, the panel
     * closes and this field is cleared.
     */
    UpViewId pendingViewId;
    /**
     * Shared drag source: the action panel builder and the collection browser both receive it, and
     * its listener shows the action panel on drag start and hides it on drag end.
     */
    private DragController touchDispatcher;
    /**
     * Holds the media preview, the details view and the action panel, and later any landscape
     * notice dialog.
     */
    private FrameLayout panelContainer;

    //<editor-fold desc="Layout">

    public UpShotPreviewPager(StandOutWindow window, WindowManager windowManager,
                              UpShotBubble anchorBubble, StandOutWindow.StandOutLayoutParams params) {
        super(window);
        setId(rootId);
        this.windowManager = windowManager;
        this.layoutParams = params;
        this.anchorBubble = anchorBubble;
        // Params are stored before setupViews runs, so a() and getLayoutParams already return them
        // while the views are inflated.
        setLayoutParams(params);
        setupViews();
    }

    @Override
    public ViewGroup.LayoutParams getLayoutParams() {
        // Always hands back the stored StandOut params through a(), so open, relayout and
        // setScreenOrientation all mutate and push the same params object.
        return a();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerEventListeners();
        // Activity events are listened to only while the panel is open, so reattaching an open
        // panel restores that registration.
        if (visible) {
            EventBus.getInstance().register(activityEventListener, ActivityEvent.class);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        unregisterEventListeners();
        // Removed on every detach regardless of visible, pairing with the conditional registration
        // on attach.
        EventBus.getInstance().unregister(activityEventListener, ActivityEvent.class);
        super.onDetachedFromWindow();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.overlay_media_preview, this);
        background = new ColorDrawable(getResources().getColor(R.color.upshot_background));
        // The background starts fully transparent; the open and close fade animators drive its
        // alpha between 0 and 255.
        background.setAlpha(0);
        setBackground(background);
        bubbleContainer = (ViewGroup) findViewById(R.id.bubble_container);
        overlay = (ViewGroup) findViewById(R.id.overlay);
        titleView = (TextView) findViewById(R.id.title);
        panelContainer = (FrameLayout) findViewById(R.id.preview_details_container);
        pager = (UpViewPager) findViewById(R.id.upshot_view_pager);
        emptyView = findViewById(R.id.builder_empty_state);
        primaryButton = (UpTextView) findViewById(R.id.primary_button);
        secondaryButton = (UpTextView) findViewById(R.id.secondary_button);
        loadingView = findViewById(R.id.builder_progress);

        // Preview
        mediaPreview = new MediaPreviewer(getContext(), previewListener);
        // The callback lets highlightItem hand the matching thumbnail to the previewer when a
        // preview opens; the listener hides the system UI again when it closes.
        mediaPreview.setPreviewCallback(previewCallback);
        mediaPreview.setContainer(panelContainer);

        // Runs after mediaPreview exists, because applyConfiguration does nothing while it is
        // null.
        applyConfiguration(getResources().getConfiguration());

        // Bubbles
        bubbleSize = getResources().getDimensionPixelSize(R.dimen.upshot_bubble_size);
        bubbleGap = getResources().getDimensionPixelSize(R.dimen.upshot_bubble_gap);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During open and close the reveal animation owns the bubble positions, so
                // scroll-driven layout is suppressed.
                if (animating) {
                    return;
                }
                // position is the page on the left and positionOffset the fraction, from 0 up to
                // 1, scrolled towards position + 1.
                layoutBubbles(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                updateToggle();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // UpShot Collection Details
        detailsView = new CollectionDetailsView(getContext());
        detailsView.setListener(detailsListener);
        ScreenUtils screenUtils = ScreenUtils.getInstance();
        // Example: a 1920 px screen height with 110 dp at 330 px gives detailsTop 1590; adding a
        // 144 px navigation bar gives a 1734 px tall view pinned to the bottom of the container.
        int detailsTop = screenUtils.getScreenSize(getContext()).y - screenUtils.dpToPx(getContext(), 110);
        int detailsHeight = screenUtils.getNavigationBarHeight(getContext()) + detailsTop;
        panelContainer.addView(detailsView,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, detailsHeight, Gravity.BOTTOM));

        touchDispatcher = new DragController(getContext());
        touchDispatcher.setDragListener(dragListener);

        // Preview action panel
        ActionPanelBuilder builder = new ActionPanelBuilder(getContext(), touchDispatcher);
        // Remove unfollows the current page's cluster; cancel leaves selection mode.
        builder.setRemoveClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeCurrentCluster();
            }
        });
        builder.setCancelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideActionPanel();
            }
        });
        actionPanel = new ActionPanel(getContext(), builder);
        // Starts gone; showActionPanel and hideActionPanel toggle it together with
        // SelectionManager's selecting flag.
        actionPanel.setVisibility(GONE);
        panelContainer.addView(actionPanel,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ScreenUtils.getInstance().dpToPx(getContext(), 110), Gravity.TOP));

        // Button listeners
        primaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates and attaches the collection browser on first use, then shows it.
                getCollectionBrowser().setVisibility(VISIBLE);
            }
        });
        secondaryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showActionPanel();
            }
        });
    }

    private void applyConfiguration(Configuration configuration) {
        // Pads the previewer away from the navigation bar, with bottom padding of the bar height
        // in portrait and right padding of the bar width otherwise; only on KitKat and later on
        // devices with a navigation bar.
        if (mediaPreview != null && ScreenUtils.getInstance().hasNavigationBar() && Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.KITKAT) {
            if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mediaPreview.setPadding(0, 0, 0, ScreenUtils.getInstance().getNavigationBarHeight(getContext()));
            } else {
                mediaPreview.setPadding(0, 0, ScreenUtils.getInstance().getNavigationBarWidth(getContext()), 0);
            }
        }
    }

    final void removeCurrentCluster() {
        // Acts only when the current page is a camera view; other pages, such as the toggle page,
        // are ignored.
        if (adapter != null) {
            View activeView = adapter.getCurrentView();
            if (activeView instanceof UpShotCameraView) {
                UpShotCluster cluster = ((UpShotCameraView) activeView).getCluster();
                // indexOf gives -1 when the cluster is no longer in the group and 0 for the first
                // one; in both cases no pending page is chosen.
                final int index = ClusterManager.getInstance().getClusterGroup().getClusters().indexOf(cluster);
                if (index > 0) {
                    // Picks the cluster just before the removed one (index 3 gives index 2) and
                    // stores its id as pending, so the next selectPendingCluster moves the pager
                    // there.
                    UpShotCluster nextCluster =
                            ClusterManager.getInstance().getClusterGroup().getClusters().get(index - 1);
                    if (nextCluster != null) {
                        UpViewId id = nextCluster.getViewId();
                        ClusterManager.getInstance().setPendingViewId(id);
                    }
                }
                Toast.makeText(getContext(), getResources().getString
                        (R.string.upshot_removed), Toast.LENGTH_LONG).show();
                // Analytics records the followed count before the removal below; the manager is
                // then asked to reload.
                UpShotAnalytics.trackUpShotRemoved(cluster.getUserIds().size(),
                        UpShotSettings.getInstance().getFollowedViewIds().size());
                UpShotSettings.getInstance().removeFollowedViewId(cluster.getViewId());

                ClusterManager.getInstance().reload();
            }
        }
    }

    private void updateButtons(Cluster cluster) {
        // For the add slot the secondary button is hidden, and the primary button is hidden only
        // while online; offline it stays as updatePrimaryButton left it, showing the waiting
        // state.
        if (cluster == ADD_CLUSTER) {
            secondaryButton.setVisibility(GONE);
            if (NetworkStateReceiver.isConnected(getContext())) {
                primaryButton.setVisibility(GONE);
            }
        } else {
            primaryButton.setVisibility(VISIBLE);
            // A cluster that is already followed hides the secondary button; otherwise the button
            // is shown.
            if (ClusterManager.getInstance().isFollowing(cluster)) {
                secondaryButton.setVisibility(GONE);
            } else {
                secondaryButton.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public StandOutWindow.StandOutLayoutParams a() {
        return layoutParams;
    }

    public void relayout() {
        // Nothing is updated until the view has a window token, since updateViewLayout needs an
        // attached view.
        if (!isAttached()) {
            return;
        }
        // Height includes the navigation bar, for example 1920 + 144 = 2064; x and y below are 0
        // while open, and screenWidth + 500 and 500 while closed.
        int screenWidth = ScreenUtils.getInstance().getScreenSize(getContext()).x;
        int screenHeight = ScreenUtils.getInstance().getScreenSize(getContext()).y + ScreenUtils.getInstance()
                .getNavigationBarHeight(getContext());
        StandOutWindow.StandOutLayoutParams params = a();

        t().a(screenWidth, screenHeight).a();

        // Move the window off screen while the preview is hidden
        int x = isPreviewVisible() ? 0 : screenWidth + 500;
        t().b(x, (isPreviewVisible() ? 0 : 500)).a();
        // The stored params are reapplied to the view and pushed to the window manager.
        setLayoutParams(params);
        windowManager.updateViewLayout(this, params);

        // Rebuilds with clearing so bubble positions match the new screen width, then reapplies
        // navigation bar padding for the current orientation.
        updateBubbles(true);
        applyConfiguration(getResources().getConfiguration());
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    public void registerEventListeners() {
        // Cluster-change events refresh without clearing; ClusterEvent triggers a full clearing
        // update.
        EventBus.getInstance().register(windowEventListener, ClustersChangedEvent.class);
        EventBus.getInstance().register(clusterEventListener, ClusterEvent.class);
    }

    public void unregisterEventListeners() {
        EventBus.getInstance().unregister(windowEventListener, ClustersChangedEvent.class);
        EventBus.getInstance().unregister(clusterEventListener, ClusterEvent.class);
    }

    /**
     * Open this panel.
     */
    public void open() {
        // On the lock screen the panel refuses to open and shows a short toast instead.
        if (isKeyguardLocked()) {
            String noPreview = getContext().getResources()
                    .getString(R.string.floating_unavailable);
            Toast.makeText(getContext(), noPreview, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isAttached()) {
            return;
        }
        visible = true;
        SessionTracker.getInstance().start();

        // The primary button shows a disabled waiting state while offline.
        updatePrimaryButton(!NetworkStateReceiver.isConnected(getContext()));

        // Unregisters before registering, so a second open does not stack a second registration of
        // the same listener.
        EventBus.getInstance().unregister(activityEventListener, ActivityEvent.class);
        EventBus.getInstance().register(activityEventListener, ActivityEvent.class);

        // Full screen, add 1px to fill screen height
        int screenWidth = ScreenUtils.getInstance().getScreenSize(getContext()).x;
        int screenHeight = ScreenUtils.getInstance().getScreenSize(getContext()).y +
                ScreenUtils.getInstance().getNavigationBarHeight(getContext()) + 1;
        layoutParams.width = screenWidth;
        layoutParams.height = screenHeight;

        // finalWidth is the bubble size and finalHeight the spacing; together they set where the
        // bubble row lands.
        int finalWidth = getResources().getDimensionPixelSize(R.dimen
                .upshot_bubble_size);
        int finalHeight = getResources().getDimensionPixelSize(R.dimen
                .upshot_spacing);

        // Anchor
        int[] location = new int[2];
        // The anchor's screen position is saved in startX and startY so close() can animate the
        // row back to it.
        anchorBubble.getLocationOnScreen(location);
        startX = location[0];
        startY = location[1];

        // Prepare system bars
        StandOutWindow.StandOutLayoutParams params = a();
        t().b(0, 0).a();
        params.a(true);
        // The current orientation is saved before portrait is forced; the close animation's end
        // handler restores it.
        savedOrientation = params.screenOrientation;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        setLayoutParams(params);
        windowManager.updateViewLayout(this, params);

        // Prepare preview panel
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(pager,
                View.TRANSLATION_Y, screenHeight,
                getResources().getDimensionPixelSize(R.dimen.upshot_spacing));
        // The pager slides up from a full screen height below to the spacing offset while the
        // background and overlay fade in.
        ValueAnimator overlayFadeAnimator = ValueAnimator.ofInt(0, 255);
        overlay.setAlpha(0);
        overlayFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // One value drives both: the background alpha uses 0 to 255 directly and the
                // overlay maps it to 0 to 1, so 128 gives about 0.5.
                int value = (Integer) animation.getAnimatedValue();
                background.setAlpha(value);
                overlay.setAlpha(value / 255f);
            }
        });

        // Prepare bubble panel
        int exitX = screenWidth / 2 - finalWidth / 2;
        int exitY = finalHeight;

        // Handle landscape
        if (isLandscape()) {
            // In landscape the row moves instead to the left edge at half the screen height.
            exitX = 0;
            exitY = screenHeight / 2;
        }

        final ValueAnimator revealAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", startX, exitX),
                PropertyValuesHolder.ofInt("y", startY, exitY));
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int currentX = (Integer) animation.getAnimatedValue("x");
                int currentY = (Integer) animation.getAnimatedValue("y");

                // Only the container moves; the translations of the bubbles inside it are left
                // alone during the reveal.
                bubbleContainer.setX(currentX);
                bubbleContainer.setY(currentY);
            }
        });

        // Prepare bubbles
        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Rebuild with correct bubble sizes
                updateBubbles(true);
                // animating is cleared after updateBubbles returns, so the layout that
                // updateBubbles posts runs with animating already false.
                animating = false;
                // The anchor hides only once the row has arrived, so it stays visible during the
                // reveal.
                anchorBubble.setVisibility(GONE);
            }
        });

        // Animate
        revealAnimator.setDuration(ANIMATION_DURATION);
        overlayFadeAnimator.setDuration(ANIMATION_DURATION);
        slideAnimator.setDuration(ANIMATION_DURATION);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new UpInterpolator());
        animatorSet.playTogether(slideAnimator, revealAnimator, overlayFadeAnimator);
        // Set just before starting, so the page listener and animateClose ignore events until the
        // reveal ends.
        animating = true;
        UpShotWindow.startAnimation(animatorSet, this);

        // Hides the status bar while the panel is open; previewListener hides it again when a
        // preview closes.
        hideSystemUi();
        // The landscape notice keeps appearing on landscape opens until its OK button records it
        // as shown.
        if (isLandscape() && !UpShotSettings.getInstance().hasShownLandscapeNotice()) {
            final UpDialogView dialogView = UpDialogView.create(getContext(), null,
                    getResources().getString(R.string.upshot_landscape), getResources().getString
                            (android.R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UpShotSettings.getInstance().setLandscapeNoticeShown(true);
                        }
                    });
            panelContainer.addView(dialogView);
            dialogView.show();
        }
    }

    public void close() {
        animateClose(true);
    }

    public void closeSilently() {
        animateClose(false);
    }

    private void animateClose(final boolean notifySettingsClick) {
        // A close requested while open or close is animating is dropped, not queued.
        if (animating) {
            return;
        }

        SessionTracker.getInstance().stop();

        // Inner layers are dismissed first: media preview, collection browser and details view,
        // then the action panel.
        if (mediaPreview != null && mediaPreview.isShowing()) {
            mediaPreview.hide();
        }
        if (isCollectionBrowserOpen()) {
            collectionView.close();
        }
        if (detailsView != null && detailsView.isShowing()) {
            detailsView.hide(true);
        }

        EventBus.getInstance().unregister(activityEventListener, ActivityEvent.class);

        hideActionPanel();

        // Pick the new root if we migrated
        if (getCurrentCameraView() != null) {
            // The current camera page's cluster becomes the root; without one the root is cleared
            // and a pager with several pages returns to page 0.
            ClusterManager.getInstance().setRootCluster(getCurrentCameraView().getCluster());
        } else {
            ClusterManager.getInstance().setRootCluster((Cluster) null);
            if (pager != null && adapter != null && adapter.getCount() > 1) {
                pager.setCurrentItem(0);
            }
        }
        // The anchor bubble then shows whatever the manager now reports as root.
        anchorBubble.setCluster(ClusterManager.getInstance().getRootCluster());


        wei.mark.standout.b.b settings = s().x(123);
        if (settings != null) {
            settings.setVisibility(View.VISIBLE);
        }
        int screenWidth = ScreenUtils.getInstance().getScreenSize(getContext()).x;
        // Height here excludes the navigation bar, unlike in open(), so the pager slides down to
        // the plain screen height.
        int screenHeight = ScreenUtils.getInstance().getScreenSize(getContext()).y;
        int finalWidth = getResources().getDimensionPixelSize(R.dimen.upshot_bubble_size);

        // Prepare preview panel
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(pager,
                View.TRANSLATION_Y, getResources().getDimensionPixelSize(R.dimen.upshot_spacing), screenHeight);
        ValueAnimator overlayFadeAnimator = ValueAnimator.ofInt(255, 0);
        overlayFadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                background.setAlpha(value);
                overlay.setAlpha(value / 255f);
            }
        });

        // Prepare bubble panel, clamped to screen
        int entryX = screenWidth / 2 - finalWidth / 2;
        // Keeps the row's return point on screen: a 1080 px width and a 100 px bubble give a 1000
        // px maximum, so an anchor at 1040 returns to 1000.
        int maxAnchorX = (int) (screenWidth - (finalWidth * (LARGE_SCALE)));
        int anchorX = Math.min(startX, maxAnchorX);

        final ValueAnimator revealAnimator = ValueAnimator.ofPropertyValuesHolder(
                PropertyValuesHolder.ofInt("x", entryX, anchorX),
                PropertyValuesHolder.ofInt("y", getResources().getDimensionPixelSize(R.dimen.upshot_spacing), startY));
        revealAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                int currentX = (Integer) animation.getAnimatedValue("x");
                int currentY = (Integer) animation.getAnimatedValue("y");

                bubbleContainer.setX(currentX);
                bubbleContainer.setY(currentY);
            }
        });

        revealAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears visible, restores the orientation saved by open and shows the anchor
                // again; relayout then runs with visible false and places the window at its closed
                // position.
                animating = false;
                visible = false;
                setScreenOrientation(savedOrientation);
                anchorBubble.setVisibility(VISIBLE);
                relayout();
            }
        });

        // Animate
        revealAnimator.setDuration(ANIMATION_DURATION);
        overlayFadeAnimator.setDuration(ANIMATION_DURATION);
        slideAnimator.setDuration(ANIMATION_DURATION);
        animating = true;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new UpInterpolator());
        animatorSet.playTogether(slideAnimator, revealAnimator, overlayFadeAnimator);
        UpShotWindow.startAnimation(animatorSet, this);
    }

    final void showActionPanel() {
        // A second call while already selecting does nothing.
        if (SelectionManager.getInstance().isSelecting()) {
            return;
        }
        // Remove is enabled only when something is selected.
        actionPanel.setActionsEnabled(SelectionManager.getInstance().getSelectedCount() > 0);
        SelectionManager.getInstance().setSelecting(true);
        actionPanel.show();
    }

    final void hideActionPanel() {
        if (!SelectionManager.getInstance().isSelecting()) {
            return;
        }
        actionPanel.setActionsEnabled(true);

        // Selection and the selecting flag are cleared before refreshCameraChildren, so the
        // refreshed cameras see the cleared selection.
        SelectionManager.getInstance().clearSelection();
        SelectionManager.getInstance().setSelecting(false);
        // Animates bubbles back to rest and locks the pager for one animation length.
        resetBubblePositions();
        refreshCameraChildren();
        actionPanel.hide();
    }

    /**
     * Refreshes every camera view currently in the pager.
     */
    final void refreshCameraChildren() {
        // Only the pager's current child views are visited; pages the pager has not created are
        // not touched.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof UpShotCameraView) {
                ((UpShotCameraView) child).refresh();
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        AppLog.debug(logTag, "dispatchKeyEvent :: " + event.getAction());
        // Back is handled on key up and closes the innermost open layer first: details, collection
        // browser, action panel, media preview, then the panel itself.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (isPreviewVisible()) {
                        if (detailsView.isShowing()) {
                            detailsView.hide(false);
                            return true;
                        } else if (isCollectionBrowserOpen()) {
                            getCollectionBrowser().close();
                            return true;
                        } else if (SelectionManager.getInstance().isSelecting()) {
                            hideActionPanel();
                            return true;
                        } else if (mediaPreview.isShowing()) {
                            mediaPreview.close((AbstractSkydroidBaseActivity) null);
                            return true;
                        } else {
                            close();
                            return true;
                        }
                    } else {
                        // When the panel is closed, back hides the floating controller and the
                        // event still goes on to the superclass.
                        UpShotController.hide();
                        break;
                    }
                default:
                    break;
            }

        }
        return super.dispatchKeyEvent(event);
    }

    @Keep
    @Override
    public void onCloseSystemDialogs(String reason) {
        if (isPreviewVisible()) {
            closeSilently();
        }
        UpShotController.hide();
    }

    public boolean isPreviewVisible() {
        return visible;
    }

    //</editor-fold>

    //<editor-fold desc="Logic">

    final UpShotCameraView getCurrentCameraView() {
        // Null when there is no adapter yet or when the current page is not a camera view, such as
        // the toggle page.
        if (adapter != null) {
            if (adapter.getCurrentView() instanceof UpShotCameraView) {
                return (UpShotCameraView) adapter.getCurrentView();
            }
        }

        return null;
    }

    public void refreshBubbles() {
        updateBubbles(false);
    }

    /**
     * Syncs pager pages and bubbles with the manager's cluster group; clear forces the cameras to
     * be cleared and the bubbles rebuilt. The first call with loaded children creates the adapter,
     * and later calls update it and post a relayout.
     */
    public void updateBubbles(final boolean clear) {
        // Any selection mode ends first, since bubbles and pages may be replaced.
        hideActionPanel();
        UpShotClusterGroup group = ClusterManager.getInstance().getClusterGroup();
        // Without loaded children only the empty state is shown and the pager is left as it is.
        if (!group.hasLoadedChildren()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);

            // Add bubbles
            if (pager != null) {
                if (adapter == null) {
                    // The adapter is built once and afterwards only updated; this first build
                    // places bubbles through rebuildBubbles without the posted layout below.
                    adapter = new BubbleAdapter(group.getClusters(),
                            drilldownListener,
                            bubbleListener,
                            clusterCallback);
                    pager.setAdapter(adapter);

                    rebuildBubbles();
                    selectPendingCluster();
                } else {
                    // Refresh
                    adapter.setClearOnUpdate(clear);
                    adapter.setClusters(group.getClusters());

                    // Size might have changed, reload bubbles
                    if (bubbles.size() == 0 || clear) {
                        rebuildBubbles();
                    }
                    selectPendingCluster();

                    // Clear cameras
                    for (int i = 0; i < pager.getChildCount(); i++) {
                        View child = pager.getChildAt(i);
                        if (child instanceof UpShotCameraView) {
                            UpShotCameraView cameraView = (UpShotCameraView) child;
                            if (clear) {
                                cameraView.clear();
                            }
                        }
                    }

                    // Posted so it runs after pending pager work, such as a setCurrentItem from
                    // selectPendingCluster; skipped while an animation owns the bubble positions.
                    pager.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!animating) {
                                layoutBubbles(pager.getCurrentItem(), 0);
                                if (clear) {
                                    // Buttons are reset from the current page only on a clearing
                                    // update; layoutBubbles above also updates them for the
                                    // current bubble.
                                    updateButtons(adapter.getCluster(pager.getCurrentItem()));
                                }
                                updateToggle();
                            }
                        }
                    });
                }
            }
        }
    }

    final void selectPendingCluster() {
        if (pager == null || adapter == null) {
            return;
        }
        // The pending id is held by ClusterManager, set for example by removeCurrentCluster.
        final UpViewId id = ClusterManager.getInstance().getPendingViewId();
        if (id == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            Cluster cluster = adapter.getCluster(i);
            // Only UpShotCluster entries can match, so the null toggle slot is skipped; the first
            // match wins.
            if (cluster instanceof UpShotCluster
                    && id.equals(cluster.getViewId())) {
                pager.setCurrentItem(i);
                updateButtons(cluster);
                // The pending id is consumed so later updates do not jump back to it.
                ClusterManager.getInstance().setPendingViewId((UpViewId) null);

                if (cluster.getViewId().equals(pendingViewId)) {
                    close();
                    pendingViewId = null;
                }
                return;
            }
        }
    }

    /**
     * Builds a bubble offsetFromStart slots from the center: x = screenWidth / 2 - bubbleSize / 2
     * + (bubbleSize + spacing) * offset, so 1080, 100, 20 and offset 2 give 490 + 240 = 730. The
     * toggle instead sits at screenWidth - 0.75 * bubbleSize at LARGE_SCALE.
     */
    private UpShotBubble createBubble(Cluster cluster, int offsetFromStart) {
        UpShotBubble bubble = new UpShotBubble(getContext());
        bubble.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (cluster == ADD_CLUSTER) {
            bubble.setIconResource(R.drawable.btn_floating_add);
            bubble.setOverlayResource(R.drawable.btn_floating_shutter);
        } else {
            bubble.setCluster(cluster);
        }
        int x = (int) ((ScreenUtils.getInstance().getScreenSize(getContext()).x * 0.5f) -
                (bubbleSize * 0.5f) + ((bubbleSize +
                getResources().getDimensionPixelSize
                        (R.dimen.upshot_spacing)) * offsetFromStart));
        // Pivot at the center so scaling shrinks a bubble around its middle rather than its
        // corner.
        bubble.setPivotX(bubbleSize * 0.5f);
        bubble.setPivotY(bubbleSize * 0.5f);

        if (cluster == ADD_CLUSTER) {
            bubble.setTranslationX(ScreenUtils.getInstance().getScreenSize(getContext()).x - bubbleSize * 0.75f);
            setBubbleScale(bubble, LARGE_SCALE);
        } else {
            bubble.setTranslationX(x);
            setBubbleScale(bubble, SMALL_SCALE);
        }

        return bubble;
    }

    private void setBubbleScale(UpShotBubble bubble, float scale) {
        bubble.setScaleX(scale);
        bubble.setScaleY(scale);
    }

    /**
     * Recreates every bubble from the manager's cluster list, offsetting each by its distance from
     * the current page, then appends the toggle.
     */
    private void rebuildBubbles() {
        bubbleContainer.removeAllViews();
        bubbles.clear();

        // Offsets start at minus the current page, so that page's bubble gets offset 0: with page
        // 2 of 4 clusters the offsets are -2, -1, 0 and 1, and the toggle gets 2.
        int i = -pager.getCurrentItem();
        List<UpShotCluster> clusterList = ClusterManager.getInstance().getClusterGroup().getClusters();
        int count = clusterList.size();
        for (int iterator = 0; iterator < count; iterator++) {
            UpShotBubble bubble = createBubble(clusterList.get(iterator), i++);
            bubbleContainer.addView(bubble);
            bubbles.add(bubble);
            // Only the current page's bubble sets the title here.
            if (iterator == pager.getCurrentItem()) {
                showTitle(bubble);
            }
        }
        // Always add toggle
        toggleBubble = createBubble(ADD_CLUSTER, i);
        bubbleContainer.addView(toggleBubble);
        bubbles.add(toggleBubble);

        // One listener on the container handles taps on all bubbles through raw screen
        // coordinates.
        bubbleContainer.setOnTouchListener(bubbleTouchListener);
    }

    private void showTitle(UpShotBubble bubble) {
        // The toggle has no cluster, so the title is blanked rather than hidden.
        if (bubble.getCluster() == ADD_CLUSTER) {
            titleView.setText("");
        } else {
            titleView.setText(bubble.getCluster().getName());
        }
        titleView.setVisibility(VISIBLE);
    }

    private void hideTitle() {
        titleView.setVisibility(GONE);
    }

    /**
     * Positions and scales the bubbles while the pager scrolls from position towards position + 1.
     */
    private void layoutBubbles(int position, float offset) {
        // gap is the step between small bubbles: 100 px bubbles at 0.3 plus 20 px spacing give 30
        // + 20 = 50.
        float gap = bubbleSize * SMALL_SCALE + getResources()
                .getDimensionPixelSize(R.dimen.upshot_spacing);
        int startPosition = -position;
        float startX;

        float bubbleOffsetFactor = 0.5f;

        // startX centers a bubble: 1080 / 2 - 100 / 2 = 490.
        startX = (ScreenUtils.getInstance().getScreenSize(getContext()).x * 0.5f) - (bubbleSize * 0.5f);
        for (int i = 0; i < bubbles.size(); i++) {
            UpShotBubble bubble = bubbles.get(i);
            // With startX 490, gap 50 and position 2 at offset 0, bubble 2 sits at 490, bubble 3
            // at 490 + 50 + 50 = 590 and bubble 1 at 390; the half-bubble terms make room for the
            // full-size current bubble. At offset 0.5 bubble 2 moves to 440 and bubble 3 to 540,
            // and at offset 1 bubble 3 reaches 490.
            int x = (int) (startX +
                    ((i + startPosition) * gap) -
                    (gap * offset) -
                    (i == (position + 1) ? (bubbleSize * bubbleOffsetFactor * offset) : 0) -
                    (i == (position) ? (bubbleSize * bubbleOffsetFactor * offset) : 0) +
                    (i > position ? bubbleSize * bubbleOffsetFactor : 0) -
                    (i < position ? bubbleSize * bubbleOffsetFactor : 0));

            if (bubble == toggleBubble) {
                // The toggle never goes past screenWidth - 0.75 * bubbleSize (1005 px for 1080 and
                // 100), so it stays pinned near the right edge until the row reaches it.
                float plusX = ScreenUtils.getInstance().getScreenSize(getContext()).x - bubbleSize * 0.75f;

                float left = x + ((i == position) ? 0 : (bubbleSize * bubbleOffsetFactor)) -
                        ((i == position + 1) ? (bubbleSize * bubbleOffsetFactor) *
                                offset : 0);

                if (left > plusX) {
                    bubble.setTranslationX(plusX);
                } else {
                    bubble.setTranslationX(left);
                }
                // Only the current and next bubbles rescale; the others keep the scale they last
                // had, and the toggle never drops below LARGE_SCALE.
                if (i == position) {
                    setBubbleScale(bubble, Math.max(1 - offset, LARGE_SCALE));
                } else if (i == position + 1) {
                    setBubbleScale(bubble, Math.max(offset, LARGE_SCALE));
                }
                // Update the toggle icon
                if (!bubble.isIconFixed()) {
                    if (i == position) {
                        bubble.setIconResource(R.drawable.btn_floating_close);
                        bubble.setOverlayResource(R.drawable.btn_floating_go);
                    } else {
                        bubble.setIconResource(R.drawable.btn_floating_add);
                        bubble.setOverlayResource(R.drawable.btn_floating_shutter);
                    }
                }
            } else {
                bubble.setTranslationX(x);
                // The current bubble shrinks as offset grows (0.5 gives 0.5) while the next one
                // grows, neither going below SMALL_SCALE.
                if (i == position) {
                    setBubbleScale(bubble, Math.max(1 - offset, SMALL_SCALE));
                } else if (i == position + 1) {
                    setBubbleScale(bubble, Math.max(offset, SMALL_SCALE));
                }
            }

            // Title and buttons follow the bubble at position, the page on the left of the scroll.
            if (i == position) {
                showTitle(bubble);
                updateButtons(bubble.getCluster());
            }
        }
    }

    /**
     * Updates the toggle bubble for the current page.
     */
    final void updateToggle() {
        if (pager != null) {
            // Posted so getCurrentItem reflects a page change still being applied; the toggle
            // reads as close when its own page is current and as home otherwise.
            pager.post(new Runnable() {
                @Override
                public void run() {
                    if (pager.getCurrentItem() == bubbles.indexOf(toggleBubble)) {
                        showToggleAsClose();
                    } else {
                        showToggleAsHome();
                    }
                }
            });
        }
    }

    /**
     * Animates every bubble back to its resting position and scale for the current page.
     */
    private void resetBubblePositions() {
        if (pager == null) {
            return;
        }
        // A loading indicator shows and the pager stays locked for one animation length while the
        // bubbles move back.
        loadingView.setVisibility(View.VISIBLE);
        pager.setLocked(true);
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                pager.setLocked(false);
            }
        }, ANIMATION_DURATION);

        // Uses the layoutBubbles formula at offset 0, but animated: with page 2, bubbles 1, 2 and
        // 3 head to 390, 490 and 590 in the 1080 / 100 / 20 example.
        float gap = bubbleSize * SMALL_SCALE + getResources()
                .getDimensionPixelSize(R.dimen.upshot_spacing);
        AnimatorSet collapseAnimator = new AnimatorSet();
        int startPosition = -pager.getCurrentItem();
        float bubbleOffsetFactor = 0.5f;
        for (int i = 0; i < bubbles.size(); i++) {
            UpShotBubble bubble = bubbles.get(i);
            // Running bubble animations are cancelled so older animations do not overwrite the new
            // targets.
            bubble.cancelAnimations();
            int x = (int) (((i + startPosition) * gap)
                    + ((ScreenUtils.getInstance().getScreenSize(getContext()).x * 0.5f) - bubbleSize * 0.5f)
                    + (i > pager.getCurrentItem() ? bubbleSize * bubbleOffsetFactor : 0)
                    - (i < pager.getCurrentItem() ? bubbleSize * bubbleOffsetFactor : 0));
            if (bubble == toggleBubble) {
                // The toggle's scale is set at once, to full scale when its page is current and to
                // LARGE_SCALE otherwise; only its x animates.
                setBubbleScale(bubble, i == pager.getCurrentItem() ? FULL_SCALE : LARGE_SCALE);
                float plusX = ScreenUtils.getInstance().getScreenSize(getContext()).x - bubbleSize * 0.75f;
                // startPosition * -1 is the current page index, so the half-bubble shift applies
                // only when the toggle is not current; the result is clamped as in layoutBubbles.
                float left = ((i == startPosition * -1) ? 0 : (bubbleSize *
                        bubbleOffsetFactor)) + x;
                if (left > plusX) {
                    left = plusX;
                }
                ObjectAnimator plusXAnimator = ObjectAnimator.ofFloat(bubble,
                        View.TRANSLATION_X, left);
                plusXAnimator.setDuration(ANIMATION_DURATION);
                plusXAnimator.setInterpolator(new UpInterpolator());
                UpShotWindow.startAnimation(plusXAnimator, bubble);
            } else {
                float scale = SMALL_SCALE;
                // Highlighted animates back to full scale
                if (i == pager.getCurrentItem()) {
                    scale = 1.0f;
                    showTitle(bubble);
                }
                ObjectAnimator xAnimator = ObjectAnimator.ofFloat(bubble,
                        View.TRANSLATION_X, x);
                ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(bubble,
                        View.SCALE_X, scale);
                ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(bubble,
                        View.SCALE_Y, scale);
                scaleXAnimator.setDuration(ANIMATION_DURATION);
                scaleYAnimator.setDuration(ANIMATION_DURATION);
                xAnimator.setDuration(ANIMATION_DURATION);
                collapseAnimator.setInterpolator(new UpInterpolator());
                collapseAnimator.playTogether(scaleXAnimator, scaleYAnimator, xAnimator);
                UpShotWindow.startAnimation(collapseAnimator, bubble);
            }
        }
    }

    /**
     * Scroll to the last cluster before the toggle bubble.
     */
    void scrollToLastCluster() {
        // The toggle is last in bubbles, so its index minus one is the last cluster's page; with 4
        // clusters that is page 3.
        pager.setCurrentItem(bubbles.indexOf(toggleBubble) - 1);
        showToggleAsHome();
    }

    final void showToggleAsHome() {
        // Rotation 0 marks the home state and 45 the close state; the rotation animates only when
        // it differs.
        if (toggleBubble.getRotation() != 0) {
            ObjectAnimator.ofFloat(toggleBubble, View.ROTATION, 0).start();
            ObjectAnimator.ofFloat(toggleBubble, View.TRANSLATION_Y, 0).start();
        }
        toggleBubble.setIconResource(R.drawable.btn_floating_add);
        toggleBubble.showIcon();
        toggleBubble.setOverlayResource(R.drawable.btn_floating_shutter);
        // A pending auto-hide is cancelled since the toggle is already in its home state.
        cancelAutoHide();
    }

    final void animateToggleIn() {
        // Acts only when the toggle is rotated: it snaps rotation to 0, hides the icon and pops
        // the bubble from scale 0 to 1 with a slight overshoot, then after 1.5 s autoHideRunnable
        // restores the home look.
        if (toggleBubble.getRotation() != 0) {
            toggleBubble.setRotation(0);
            toggleBubble.getIconView().setBackground(getResources()
                    .getDrawable(R.drawable.bt_floating_background));
            toggleBubble.setIconResource(0);
            toggleBubble.hideIcon();
            toggleBubble.setOverlayResource(R.drawable.bt_floating_background);

            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator in = ObjectAnimator.ofFloat(toggleBubble, View.SCALE_X, 0, 1);
            in.setInterpolator(new OvershootInterpolator(1.2f));
            ObjectAnimator out = ObjectAnimator.ofFloat(toggleBubble, View.SCALE_Y, 0, 1);
            out.setInterpolator(new OvershootInterpolator(1.2f));
            animatorSet.playTogether(in, out);
            animatorSet.start();
            scheduleAutoHide();
        }
    }

    final void showToggleAsClose() {
        if (toggleBubble.getRotation() != 45) {
            ObjectAnimator.ofFloat(toggleBubble, View.ROTATION, 45).start();
            ObjectAnimator.ofFloat(toggleBubble, View.TRANSLATION_Y, 0).start();
        }
        toggleBubble.setIconResource(R.drawable.btn_floating_close);
        toggleBubble.showIcon();
        toggleBubble.setOverlayResource(R.drawable.btn_floating_go);
        cancelAutoHide();
    }

    final void scheduleAutoHide() {
        // Cancelling first leaves at most one pending auto-hide; without a handler nothing is
        // scheduled.
        cancelAutoHide();
        if (getHandler() != null) {
            getHandler().postDelayed(autoHideRunnable, 1500);
        }
    }

    private void cancelAutoHide() {
        if (getHandler() != null) {
            getHandler().removeCallbacks(autoHideRunnable);
        }
    }

    /**
     * Handles a tap released on the bubble row, ignoring it in selection mode. The toggle is
     * checked before the other bubbles.
     */
    private void handleTouch(MotionEvent event) {
        if (!SelectionManager.getInstance().isSelecting()) {
            if (ScreenUtils.isTouchInside(event.getRawX(), event.getRawY(), toggleBubble) &&
                    !SelectionManager.getInstance().isSelecting()) {
                // Tapping the toggle while its page is current passes the tap to the page view if
                // that view is a ShotCameraOwner; otherwise the pager scrolls to the toggle's
                // page.
                if (pager.getCurrentItem() == bubbles.indexOf(toggleBubble)) {
                    if (adapter.getCurrentView() instanceof ShotCameraOwner) {
                        ((ShotCameraOwner) adapter.getCurrentView()).onToggleClicked(this);
                    }
                } else {
                    pager.setCurrentItem(bubbles.indexOf(toggleBubble), true);
                    updateToggle();
                }
                return;
            }
            for (int i = 0; i < bubbles.size(); i++) {
                UpShotBubble bubble = bubbles.get(i);
                if (ScreenUtils.isTouchInside(event.getRawX(), event.getRawY(), bubble)) {
                    // Tapping the current bubble closes the panel, unless its page is a camera
                    // view scrolled away from its start, which is scrolled back first; tapping
                    // another bubble scrolls the pager to its page.
                    if (i == pager.getCurrentItem()) {
                        View activeView = adapter.getCurrentView();
                        if (activeView instanceof UpShotCameraView) {
                            UpShotCameraView cameraView = (UpShotCameraView) activeView;
                            if (cameraView.getCurrentPosition() == 0) {
                                close();
                            } else {
                                cameraView.scrollToStart();
                            }
                        } else {
                            close();
                        }
                    } else {
                        pager.setCurrentItem(i, true);
                    }
                    return;
                }
            }
        }
    }

    private void onDrag(float dx) {
    }

    private float clampScroll(int start, float x) {
        int gap = bubbleGap + getResources().getDimensionPixelSize(R.dimen.upshot_spacing);
        if (x > (start - 1) * gap) {
            x = gap * (start - 1);
        } else if (
                x < -((bubbles.size() - start) * gap - ScreenUtils.getInstance().getScreenSize(getContext()).x)) {
            x = -(gap * (bubbles.size() - start) - ScreenUtils.getInstance().getScreenSize(getContext()).x);
        }
        return x;
    }

    /**
     * Writes into the stored params and pushes them; close uses it to restore the orientation
     * saved by open.
     */
    private void setScreenOrientation(int orientation) {
        a().screenOrientation = orientation;
        windowManager.updateViewLayout(this, a());
    }

    /**
     * Highlight a previewed item.
     */
    private void highlightItem(ViewGroup parent, DocumentItem item) {
        // Walks the view tree depth-first; a child matches when it contains a thumbnail view and
        // its thumbnail-keyed tag equals the item. The return ends only the current level's loop,
        // so an outer level keeps scanning after a nested match.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof ViewGroup) {
                highlightItem((ViewGroup) child, item);
            }
            View thumb = child.findViewById(R.id.thumbnail);
            if (thumb != null &&
                    item.equals(child.getTag(R.id.thumbnail))) {
                mediaPreview.setThumbnailView(thumb);
                return;
            }
        }
    }

    final void hideSystemUi() {
        // Layout stays stable while the status bar is hidden; called on open and when a preview
        // closes.
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public boolean isAnimating() {
        return animating;
    }

    public boolean isAttached() {
        // A window token exists only while the view is attached to a window.
        return getWindowToken() != null;
    }

    public boolean isKeyguardLocked() {
        // True while the device is locked behind the keyguard; open() checks it before anything
        // else.
        return ((KeyguardManager) getContext()
                .getSystemService(Context.KEYGUARD_SERVICE))
                .inKeyguardRestrictedInputMode();
    }

    public CollectionBrowserView getCollectionBrowser() {
        return obtainCollectionBrowser();
    }

    public CollectionBrowserView obtainCollectionBrowser() {
        // Created on first request and added once as a full-size child; later calls return the
        // same instance.
        if (collectionView == null) {
            collectionView = CollectionViewFactory.createCollectionView(getContext(), touchDispatcher,
                    CategoryGroup.PHOTOS_AND_VIDEOS);
            addCollectionView();
        }
        return collectionView;
    }

    public boolean isCollectionBrowserOpen() {
        // False when the browser was never created.
        return collectionView != null && collectionView.isOpen();
    }

    private void addCollectionView() {
        collectionView.setListener(new CollectionBrowserListener() {
            @Override
            public void onClosed() {
                // Closing the browser also leaves selection mode.
                hideActionPanel();
            }
        });
        addView(collectionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public UpViewPager getPager() {
        return pager;
    }
    //</editor-fold>

    //<editor-fold desc="State">

    final void updatePrimaryButton(boolean waiting) {
        // Callers pass waiting as not connected: offline the button shows a disabled waiting
        // label, and online it offers follow and is hidden on the toggle page.
        if (waiting) {
            primaryButton.setVisibility(VISIBLE);
            primaryButton.setText(getContext().getString(R.string.waiting));
            primaryButton.setEnabled(false);
        } else {
            primaryButton.setText(getContext().getString(R.string.follow));
            primaryButton.setEnabled(true);
            if (pager != null && adapter != null &&
                    adapter.getCluster(pager.getCurrentItem()) == ADD_CLUSTER) {
                primaryButton.setVisibility(GONE);
            }
        }
    }

    //</editor-fold>

    //<editor-fold desc="Event Listeners">

    private int startX;
    private int startY;
    /**
     * Stays -1 until open() saves the window's orientation.
     */
    int savedOrientation = -1;

    private OnTouchListener bubbleTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Only the release triggers a tap; returning true consumes the whole gesture so the
            // container also receives the up event.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                handleTouch(event);
            }
            return true;
        }
    };

    private Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            showToggleAsHome();
        }
    };

    private EventListener<? extends ClustersChangedEvent> windowEventListener =
            new EventListener<ClustersChangedEvent>() {
                @Override
                public void onEvent(ClustersChangedEvent event) {
                    refreshBubbles();
                }
            };

    private DrilldownListener drilldownListener = new DrilldownListener() {
        @Override
        public void onItemClicked(DocumentItem item) {
        }
    };

    /**
     * A clicked cluster updates the follow buttons for that cluster.
     */
    private ClusterActionListener bubbleListener = new ClusterActionListener() {
        @Override
        public void onClusterClicked(Cluster cluster) {
            updateButtons(cluster);
        }
    };

    private PreviewListener previewListener = new PreviewListener() {
        @Override
        public void onPreviewClosed() {
            hideSystemUi();
        }
    };

    private EventListener<ClusterEvent> clusterEventListener = new EventListener<ClusterEvent>() {
        @Override
        public void onEvent(ClusterEvent event) {
            updateBubbles(true);
        }
    };

    private PreviewCallback previewCallback = new PreviewCallback() {
        @Override
        public void onPreviewShown(DocumentItem item) {
            highlightItem(pager, item);
        }
    };

    /**
     * A cluster page asking to close closes the whole panel with animation.
     */
    private ClusterViewListener clusterCallback = new ClusterViewListener() {
        @Override
        public void onClusterClosed() {
            close();
        }
    };

    /**
     * Drag start enters selection mode, and drag end leaves it, which also resets the bubbles.
     */
    DragListener dragListener = new DragListener() {
        @Override
        public void onDragStarted() {
            showActionPanel();
        }

        @Override
        public void onDragEnded() {
            hideActionPanel();
        }
    };

    private CollectionDetailsListener detailsListener = new CollectionDetailsListener() {
        @Override
        public void collectionModified(final Cluster collection) {
            UpShotClusterGroup group = ClusterManager.getInstance().getClusterGroup();
            // Moves to the modified collection's page without animation; if several match, the
            // last one wins.
            for (int i = 0; i < group.getClusters().size(); i++) {
                Cluster cluster = group.getClusters().get(i);
                if (cluster.getViewId().equals(collection.getViewId())) {
                    pager.setCurrentItem(i, false);
                }
            }
        }

        @Override
        public void onCollectionClosed(boolean refresh) {
            // Only a refreshing close while the first page is current clears the root cluster and
            // rebuilds everything.
            if (refresh && pager != null && pager.getCurrentItem() == 0) {
                hideActionPanel();

                ClusterManager.getInstance().setRootCluster((Cluster) null);
                updateBubbles(true);
            }
        }
    };

    private final EventListener<ActivityEvent> activityEventListener =
            new EventListener<ActivityEvent>() {
                @Override
                public void onEvent(ActivityEvent event) {
                    // Each activity event rechecks connectivity to switch the primary button
                    // between waiting and follow.
                    updatePrimaryButton(!NetworkStateReceiver.isConnected(getContext()));
                }
            };

    //</editor-fold>

}
