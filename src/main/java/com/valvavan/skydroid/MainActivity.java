/*
 * Main activity, which hosts a bottom bar whose tab selections each create a new fragment and show
 * it in the content frame without adding it to the back stack. Launch intent extras choose the
 * first tab. The show methods store per-tab arguments in pendingArgs, keyed by tab position,
 * before they select a tab. Each tab change reports an analytics section change with the time
 * spent since the last change. The activity also registers HockeyApp crash reporting, metrics and
 * update checks, and turns show-flow events into a switch to the activity feed tab.
 */
package com.valvavan.skydroid;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.analytics.ChangeSectionAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.fragment.CollectionPowerUpFragment;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.edit.DocumentEditTracker;
import com.valvavan.skydroid.events.ShowFlowEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.fragments.DataArrayFragment;
import com.valvavan.skydroid.fragments.DocumentsFragment;
import com.valvavan.skydroid.gallery.fragment.GalleryFragment;
import com.valvavan.skydroid.music.fragment.MusicFragment;
import com.valvavan.skydroid.pin.UpPinHelper;
import com.valvavan.skydroid.selection.CustomToolbarPushBehavior;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.navigation.ShortcutHelper;
import com.valvavan.skydroid.ui.navigation.UpBottomBar;
import com.valvavan.skydroid.upload.ScheduledGalleryScanService;
import com.valvavan.skydroid.upload.UriChangeJobService;
import com.valvavan.skydroid.upload.manager.UploadSettingsChangedManager;
import com.valvavan.skydroid.util.DeviceInfoHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SkydroidCrashManagerListener;
import com.valvavan.skydroid.util.UrlSchemeHandler;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.ArrayList;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;
import net.hockeyapp.android.metrics.MetricsManager;

import valvavan.views.ViewId;

public class MainActivity extends AbstractSkydroidActivity {

    /**
     * Bundle that travels with SHOW_SKYLINE_DASHBOARD_EXTRA and is passed along with the dashboard
     * name.
     */
    public static final String SKYLINE_BUNDLE_EXTRA = "com.valvavan.skydroid.skylineBundle";
    private static final String TAG = "MainActivity";

    public static final String SHOW_ACTIVITY_FEED_EXTRA = "com.valvavan.skydroid.showActivityFeed";
    public static final String SHOW_GALLERY_EXTRA = "com.valvavan.skydroid.showGallery";
    public static final String SHOW_MUSIC_EXTRA = "com.valvavan.skydroid.showMusic";
    public static final String SHOW_COLLECTION_EXTRA = "com.valvavan.skydroid.showCollection";
    /**
     * onLaunchIntent checks these extras in a fixed order (dashboard, gallery, music, collection,
     * feed), and only the first match acts.
     */
    public static final String SHOW_SKYLINE_DASHBOARD_EXTRA = "com.valvavan.skydroid.showSkylineDashboard";

    private Toolbar toolbar;
    private CoordinatorLayout coordinatorLayout;
    private UpBottomBar bottomBar;
    /**
     * Indexed by bottom bar position in selectTab, so the order of the items must match the order
     * of the tabs.
     */
    private ArrayList<DrawerNavigationModelItem> navigationItems;
    /**
     * Both positions start at 0, which matches the bottom bar's default tab; previousTabPosition
     * is restored when a tab lookup falls out of range.
     */
    private int currentTabPosition = 0;
    private int previousTabPosition = 0;
    /**
     * Wall-clock milliseconds, reset on each launch intent and each tab change; the difference
     * gives the time reported for a section.
     */
    private long sectionStartTime;
    /**
     * Taken from elapsedRealtime, so changes to the device clock do not affect it.
     */
    private long startTime;
    private boolean sessionReady;
    /**
     * True until the first tab reports its first loaded item.
     */
    private boolean firstLoadPending = true;
    private SkydroidSettings settings;

    /**
     * Array of pending fragment arguments to be passed for a new fragment.
     */
    private SparseArray<Object[]> pendingArgs;

    @Deprecated
    private void initNavigationItems() {
        // Five items in the order Recents, Gallery, Music, Documents, Collections; the order has
        // to match the tab positions of the bottom bar.
        navigationItems = Lists.newArrayList();

        navigationItems.add(new DrawerNavigationModelItem(
                getString(R.string.drawer_menu_item_recent_activity),
                getString(R.string.drawer_menu_item_recent_activity_content_description),
                DrawerNavigationModelItem.Type.Recents));

        navigationItems.add(new DrawerNavigationModelItem(
                getString(R.string.drawer_menu_item_photos_and_videos),
                getString(R.string.drawer_menu_item_photos_and_videos_content_description),
                DrawerNavigationModelItem.Type.Gallery));

        navigationItems.add(new DrawerNavigationModelItem(
                getString(R.string.drawer_menu_item_music),
                getString(R.string.drawer_menu_item_music_content_description),
                DrawerNavigationModelItem.Type.Music));

        navigationItems.add(new DrawerNavigationModelItem(
                getString(R.string.drawer_menu_item_documents),
                getString(R.string.drawer_menu_item_documents_content_description),
                DrawerNavigationModelItem.Type.Documents));

        navigationItems.add(new DrawerNavigationModelItem(
                getString(R.string.drawer_menu_item_collections),
                getString(R.string.drawer_menu_item_collections),
                DrawerNavigationModelItem.Type.Collections));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        startTime = SystemClock.elapsedRealtime();
        sessionReady = true;

        settings = SkydroidSettings.getInstance();

        // Set before super.onCreate, so any routing of the launch intent falls back to the
        // activity feed when no other extra matches; registerEventListeners sets it back to false.
        getIntent().putExtra(SHOW_ACTIVITY_FEED_EXTRA, true);

        super.onCreate(savedInstanceState);
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (UpPinHelper.isPinEnabled()) {
            // FLAG_SECURE blocks screenshots and keeps the window off non-secure displays while a
            // PIN is enabled.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        initNavigationItems();
        checkForUpdates();
    }

    private void sendDeviceInfoIfNeeded() {
        // The device name is sent as the user instance name only while settings hold no instance
        // name.
        if (!settings.hasUserInstanceName()) {
            SkydroidValvavan.doWithSession((valvavan, args) -> {
                valvavan.getOperationsManager().setUserInstanceName(DeviceInfoHelper.getDeviceName());
                return null;
            }, new Object[0]);
        }
    }

    @Override
    protected void onDestroy() {
        stopUpdateChecks();
        // Removes the listener that registerEventListeners registered.
        SkydroidEventBus.getInstance().unregister(showFlowListener, ShowFlowEvent.class);
        super.onDestroy();
    }

    @Override
    public void initContentView() {
        UpLog.logInfo(this, "OnSessionReady");
        // The bottom bar has to exist before routeIntent runs, because the show methods that
        // routing calls use bottomBar without a null check.
        setupBottomBar();
        startMetrics();
        sendDeviceInfoIfNeeded();
        routeIntent(getIntent());
    }

    @Override
    protected void onResume() {
        UpLog.logInfo(this, "onResume");

        super.onResume();
        // Lollipop and later schedule a priority gallery scan, and N and later also schedule a
        // content URI job when photo auto upload is on. Older versions refresh uploads on the
        // background executor, off the main thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ScheduledGalleryScanService.schedulePriorityScan(getApplicationContext());
            UploadSettingsChangedManager.resumeUploadsIfAllowed();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && settings.isAutoUploadPhotosEnabled()) {
                UriChangeJobService.scheduleContentUriJob(getApplicationContext());
            }
        }
        else {
            SkydroidExecutors.getBackgroundExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    UploadSettingsChangedManager.refreshUploads();
                }
            });
        }

        // Crash reporting is registered again on every resume.
        setupCrashReporting();
    }

    @Override
    protected void registerEventListeners() {
        super.registerEventListeners();

        // The PIN screen appears only when credentials are stored and a PIN is enabled.
        if (SkydroidValvavan.hasStoredCredentials()) {
            if (UpPinHelper.isPinEnabled()) {
                showPinScreen();
            }
        }

        // Clear the package and the activity feed flag of the launch intent
        getIntent().setPackage(null);
        getIntent().putExtra(SHOW_ACTIVITY_FEED_EXTRA, false);

        SkydroidEventBus.getInstance().register(showFlowListener, ShowFlowEvent.class);
    }

    /**
     * Registered only for ShowFlowEvent, so the cast in onEvent holds for every delivered event.
     */
    private SkydroidEventListener<ShowFlowEvent> showFlowListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onShowFlowEvent((ShowFlowEvent) event);
        }

        public void onShowFlowEvent(ShowFlowEvent event) {
            showActivityFeed();
        }
    };

    @Override
    protected void onLaunchIntent(Intent intent) {
        // Shortcuts are refreshed on every launch intent.
        ShortcutHelper.getInstance().refreshShortcuts();

        if (intent.hasExtra(SHOW_SKYLINE_DASHBOARD_EXTRA)) {
            showSkylineDashboard(
                    intent.getStringExtra(SHOW_SKYLINE_DASHBOARD_EXTRA),
                    intent.getBundleExtra(SKYLINE_BUNDLE_EXTRA));
        } else if (intent.getBooleanExtra(SHOW_GALLERY_EXTRA, false)) {
            showPhotos();
        } else if (intent.getBooleanExtra(SHOW_MUSIC_EXTRA, false)) {
            showMusic(null);
        }
        else if (intent.getStringExtra(SHOW_COLLECTION_EXTRA) != null) {
            // The collection extra is parsed into a ViewId, and the collection is then looked up
            // through the session.
            showCollectionById(ViewId.fromString(intent.getStringExtra(SHOW_COLLECTION_EXTRA)));
        } else if (intent.getBooleanExtra(SHOW_ACTIVITY_FEED_EXTRA, false)) {
            showActivityFeed();
        }

        if ("android.intent.action.VIEW".equals(intent.getAction())) {
            /*
             * A VIEW intent has been delivered; handle its data URL.
             */
            UrlSchemeHandler.handleUrl(this, intent.getDataString());
        }

        DocumentEditTracker.getInstance().restorePendingEdit();

        // Starts the section timer again after routing, so the next tab change measures from here.
        sectionStartTime = System.currentTimeMillis();
    }

    @Override
    protected void setupToolbar() {

       // The toolbar gets top padding equal to the status bar height and grows by the same amount;
       // for example, a status bar of 24 and an up size of 56 give a height of 80 with 24 of
       // padding.
       int statusBarHeight = DisplayHelper.getInstance().getStatusBarHeight(this);
       coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
       toolbar = (Toolbar) findViewById(R.id.toolbar);
       toolbar.setPadding(0, statusBarHeight, 0, 0);
       ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
       layoutParams.height = DisplayHelper.getInstance().getUpSize(this) + statusBarHeight;

       setSupportActionBar(toolbar);
       // The toolbar serves as the support action bar but starts hidden.
       getSupportActionBar().hide();
       final View statusBarContainer = findViewById(R.id.statusBar);
       statusBarContainer.getLayoutParams().height = statusBarHeight;


       // attach the custom toolbar push behavior to the content frame
       final View contentFrame = findViewById(R.id.content_frame);
       ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
       // The push behavior is attached only when content_frame's layout params are
       // CoordinatorLayout params.
       if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams)params).setBehavior(new CustomToolbarPushBehavior());
       }
    }

    protected void setupBottomBar() {
        // Only if the bottom bar is not initialized yet
        if (bottomBar == null) {
            bottomBar = (UpBottomBar) findViewById(R.id.bottomBar);
            bottomBar.setVisibility(View.VISIBLE);
            // Position 0 is the Recents item at index 0 of navigationItems.
            bottomBar.setDefaultTabPosition(0);
            bottomBar.setTabTitleTypeface("CamphorPro-Regular.ttf");

            bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
                @Override
                public void onTabSelected(@IdRes int tabId) {
                    // Tab selections reach selectTab with no arguments; any fragment arguments
                    // come from the show methods through pendingArgs.
                    selectTab(tabId);
                }
            });

            bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
                @Override
                public void onTabReSelected(@IdRes int tabId) {
                    // Reselecting a tab scrolls only a DataArrayFragment back to the top.
                    Fragment fragment = getCurrentFragment();
                    if (fragment instanceof DataArrayFragment) {
                        ((DataArrayFragment) fragment).scrollToTop();
                    }
                }
            });
        }
    }

    public UpBottomBar getBottomBar() {
        return bottomBar;
    }

    public void showActivityFeed() {
         // bottomBar is null until initContentView has run setupBottomBar.
         bottomBar.selectTabWithId(R.id.tab_flow);
    }

    public void showSkylineDashboard(String dashboard, Bundle bundle) {
        // Arguments are keyed by tab position, as in selectTab, and stored before bottomBar.selectTabAtPosition is
        // called. Element types differ per tab: Object[] here, String[] for music, ViewCluster[]
        // for collections.
        int position =  bottomBar.findPositionForTabWithId(R.id.tab_flow);
        getPendingArgs().put(position, new Object[] {dashboard, bundle});
        bottomBar.selectTabAtPosition(position);
    }

    public void showPhotos() {
        bottomBar.selectTabWithId(R.id.tab_photos);
    }

    public void showMusic(@Nullable String artistName) {
        int position = bottomBar.findPositionForTabWithId(R.id.tab_music);
        // A null or empty artist name stores nothing.
        if (!TextUtils.isEmpty(artistName)) {
            getPendingArgs().put(position, new String[] { artistName });
        }
        bottomBar.selectTabAtPosition(position);
    }

    public void showCollection(@Nullable ViewCluster viewCluster) {
        int position = bottomBar.findPositionForTabWithId(R.id.tab_loops);
        // A null cluster stores nothing, but the collections tab is still selected.
        if (viewCluster != null) {
            getPendingArgs().put(position, new ViewCluster[] { viewCluster });
        }
        bottomBar.selectTabAtPosition(position);
    }

    public void showCollectionById(ViewId viewId) {
        SkydroidValvavan.doWithSession((valvavan, args) -> {
            ViewCluster vc = null;
            // A view id that is missing from the cache leaves vc null, so the collections tab
            // opens without arguments.
            ViewInfoItem info = valvavan.getViewInfoCache().getViewInfo(viewId);
            if (info != null) {
                vc = ViewCluster.createFromViewInfo(info);
            } else {
                UpLog.warn("TAG", "ViewId found not cache! " + viewId);
            }
            showCollection(vc);
            return null;
        }, new Object[0]);
    }

    public SparseArray<Object[]> getPendingArgs() {
        // put replaces any earlier arguments stored for the same tab position.
        if (pendingArgs == null) {
            pendingArgs = new SparseArray<>();
        }
        return pendingArgs;
    }

    private void selectTab(@IdRes int tabId, Object... args) {
        // Rebuilds the items if they are missing, since the analytics lookup below indexes them by
        // position.
        if (navigationItems == null) {
            initNavigationItems();
        }

        setupBottomBar();
        currentTabPosition = bottomBar.findPositionForTabWithId(tabId);
        // An id the bar does not know, for example one that yields -1, restores the previous
        // position and returns with the current fragment unchanged.
        if (currentTabPosition < 0 || currentTabPosition >= bottomBar.getTabCount()) {
            currentTabPosition = previousTabPosition;
            return;
        }

        // Both positions are mapped to analytics sections, and the change is reported only when
        // both map to one; the duration runs from the last tab change or launch intent.
        CategoryGroup previousAnalyticsSection =
                DrawerNavigationModelItem.getAnalyticsSectionType(navigationItems.get(previousTabPosition).getType());
        CategoryGroup currentAnalyticsSection =
                DrawerNavigationModelItem.getAnalyticsSectionType(navigationItems.get(currentTabPosition).getType());

        if (previousAnalyticsSection != null && currentAnalyticsSection != null) {
            ChangeSectionAnalyticsEvent.trackSectionChange(
                    previousAnalyticsSection, currentAnalyticsSection,
                    System.currentTimeMillis() - sectionStartTime);
        }
        // Updated before the fragment is shown, so the next selection reports from this tab.
        previousTabPosition = currentTabPosition;

        // The tab listener passes no arguments, so arguments already stored by a show method stay
        // in place unless a caller supplies new ones.
        if (args != null && args.length > 0) {
            // We store any arguments to pass to fragment.
            getPendingArgs().put(currentTabPosition, args);
        }

        // Not added to the back stack, so Back does not step through earlier tabs; an unknown tab
        // id gives null, which showFragment ignores.
        showFragment(createFragmentForTab(tabId), false);
        sectionStartTime = System.currentTimeMillis();


        // Update the shortcut log
        ShortcutHelper.getInstance().addMusicShortcut(tabId);
    }

    private Fragment createFragmentForTab(@IdRes int tabId) {
        switch (tabId) {
            case R.id.tab_flow:
                return new ActivityFeedFragment();
            case R.id.tab_photos:
                return new GalleryFragment();
            case R.id.tab_music:
                return new MusicFragment();
            case R.id.tab_docs:
                return new DocumentsFragment();
            case R.id.tab_loops:
                return new CollectionPowerUpFragment();
            default:
                return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the activity is finishing, no item is handled.
        if (isFinishing()) {
            return false;
        }
        switch(item.getItemId()) {
            case android.R.id.home:
                // Home goes through onBackPressed, so registered back listeners get the first
                // chance to handle it.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupCrashReporting() {
        CrashManager.register(this, BuildConfig.HOCKEYAPP_ID, new SkydroidCrashManagerListener());
    }

    private void checkForUpdates() {
        // Update checks run only for builds that are not store releases; onDestroy unregisters
        // them.
        if (!SkydroidApplication.isStoreRelease()) {
            UpdateManager.register(this, BuildConfig.HOCKEYAPP_ID);
        }
    }

    private void stopUpdateChecks() {
        UpdateManager.unregister();
    }

    private void startMetrics() {
        // Metrics are registered against the application rather than this activity.
        MetricsManager.register(getApplication(), BuildConfig.HOCKEYAPP_ID);
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isSessionReady() {
        return sessionReady;
    }

    public void setSessionReady(boolean sessionReady) {
        this.sessionReady = sessionReady;
    }

    public boolean isFirstLoadPending() {
        return firstLoadPending;
    }

    public void setFirstLoadPending(boolean firstLoadPending) {
        this.firstLoadPending = firstLoadPending;
    }

    @Override
    public void hideActionBarContent() {
        // The reverse of showActionBarContent: this call reveals the bottom bar.
        bottomBar.showBar();
    }

    @Override
    public void showActionBarContent() {
        bottomBar.hideBar();
    }
}
