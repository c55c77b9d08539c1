/*
 * Full-screen overlay that shows one document at a time from a DataArray. A metadata header, a
 * bottom button bar and a progress bar sit over a separate MediaViewPager, which attachTo places
 * beneath this view. showAt binds the data, opens the pager from a thumbnail, registers for back
 * presses and event-bus events, and starts a three-second timer that hides the controls; close
 * undoes those steps. Touch gestures arrive as ShrinkControllerEvents and drive a pull-to-dismiss
 * state machine that moves the page and fades the background. Each page change rebinds the header,
 * comment badge and buttons, and starts a background revision lookup that can enable revert.
 */
package com.valvavan.skydroid.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;
import com.valvavan.skydroid.analytics.FileEditActionsAnalyticsEvent;
import com.valvavan.skydroid.analytics.SearchAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.view.AddToCollectionSheet;
import com.valvavan.skydroid.comments.model.CommentDataArray;
import com.valvavan.skydroid.comments.view.CommentBottomSheet;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemFactory;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.data.SimpleOnDataChangedListener;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.events.HideSIVEvent;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SIVEvent;
import com.valvavan.skydroid.events.ShowFlowEvent;
import com.valvavan.skydroid.events.ShrinkControllerEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpDeletionManager;
import com.valvavan.skydroid.preview.md.DocumentDetailsView;
import com.valvavan.skydroid.preview.page.ContainerPageView;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.fragment.ShareBottomSheetDialogFragment;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.SlidingPopupWindow;
import com.valvavan.skydroid.ui.menu.UpBottomSheetMenu;
import com.valvavan.skydroid.ui.menu.UpOverflowMenu;
import com.valvavan.skydroid.ui.onboarding.OnboardingView;
import com.valvavan.skydroid.ui.view.UpDialogView;
import com.valvavan.skydroid.ui.view.UpSmoothProgressBar;
import com.valvavan.skydroid.ui.view.UpViewPager;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.DocumentIntentLauncher;
import com.valvavan.skydroid.util.PhotoEditorHelper;
import com.valvavan.skydroid.util.ThumbnailPrefetchHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.core.PrefetchPriority;
import valvavan.core.UpException;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.tasks.RevertDocumentTask;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;
import valvavan.views.ViewId;
import valvavan.views.ViewType;

/**
 * Registered as a back-press listener on an AbstractSkydroidActivity context in showAt and removed
 * in close, so handleBackPressed only runs while the pager is open.
 */
public class SingleFilePagerView extends CoordinatorLayout implements AbstractSkydroidBaseActivity.OnBackPressedListener {

    // Pull distances, in multiples of the touch slop
    private static final float MAX_PULL_SLOP_FACTOR = 16f;
    /**
     * Worked example: with a scaled touch slop of 8 px, maxPullDistance is 128 px and
     * dismissThreshold is 48 px. A release after pulling more than 48 px closes the pager, and the
     * page's drag effect stops growing once the pull reaches 128 px.
     */
    private static final float DISMISS_SLOP_FACTOR = 6f;

    /**
     * Comment counts above this are shown on the primary action as "99+" rather than the exact
     * number.
     */
    private static final int MAX_BADGE_COUNT = 99;

    /**
     * The background alpha drops by dragFactor times this value, so a pull at full drag leaves the
     * pager background at alpha 0.25.
     */
    private static final float FADE_ALPHA_FACTOR = 0.75F;
    /**
     * Divides the dragged page's translation; for example, a 128 px pull at full drag moves the
     * page only 128 / 3.5 ≈ 36.6 px.
     */
    private static final float TRANSLATION_DIVISOR = 3.5F;

    // Hide controls timer
    private static final int MSG_HIDE_CONTROLS = 1;

    /**
     * resetLayout restores shrinkScale to this value on every layout pass. The value then flows
     * into the adapter's content scale and each page's custom pivot.
     */
    public static final float DEFAULT_SHRINK_SCALE = 0.58f;

    static final String LOG_TAG = SingleFilePagerView.class.getSimpleName();

    /**
     * Built lazily by EditSession.getOnboardingView and set back to null when the edit popup is
     * dismissed, so each popup gets a fresh onboarding view.
     */
    private OnboardingView onboardingView;

    /**
     * These three values are static but are assigned in every instance's setUpViews from that
     * instance's ViewConfiguration, so all instances share the values computed by the most
     * recently constructed one.
     */
    static private float maxPullDistance;
    static private float dismissThreshold;
    static private float touchSlop;


    /**
     * Duration of the header and button-bar slide used by animateControlsIn and
     * animateControlsOut.
     */
    final private static long ANIMATION_DURATION_MS = 300;

    /**
     * Raw screen coordinates captured on ON_DOWN; every later move measures its distance from this
     * origin.
     */
    private float touchStartX;
    private float touchStartY;
    /**
     * Copied from the move event each time the vertical slop is exceeded. When false, a pull still
     * changes viewState but moves nothing, and the release always springs back instead of closing.
     */
    private boolean pullEnabled;
    @Deprecated
    private boolean ignoreFlag;

    /**
     * Vertical pull distance clamped to ±maxPullDistance. On release, its absolute value is
     * compared with dismissThreshold.
     */
    private float pullOffset;
    /**
     * Stays null until the first setViewState call. resetPullState, reached via close or via
     * onLayoutReady while the pager is hidden, puts it back to STABLE.
     */
    private ViewState viewState;
    /**
     * True after close, and also for the duration of a controls hide animation (see
     * LockingAnimatorListenerAdapter). While set, pullBy does nothing, resetLayout skips its
     * translation reset, and the guarded control animations are skipped.
     */
    private boolean isClosed;
    /**
     * Tracks whether the header and button bar are meant to be shown. It decides which system UI
     * mode resetLayout and onWindowFocusChanged restore, and whether a pull also slides the
     * controls.
     */
    private boolean controlsVisible = true;

    /**
     * Public and reset by resetLayout; setShrunk, setPagerChildrenTransformation and
     * createTransformAnimator read it when scaling pages.
     */
    public float shrinkScale;

    Context context;
    /**
     * The array whose changes trigger refreshPages through dataChangedListener. setData assigns
     * it; close detaches the listener and clears it.
     */
    private DataArray dataArray;
    private OnDataChangedListener dataChangedListener;
    private MediaViewPager mediaPager;
    /**
     * Must be set through setDelegate before showAt, because showItem, recordAnalytics and
     * showWithComments dereference it without a null check.
     */
    Delegate delegate;

    private MetadataHeaderView metadataHeader;
    DocumentDetailsView detailsView;
    SingleFileButtonBarView buttonBar;
    private UpSmoothProgressBar progressBar;
    private UpDialogView dialogView;
    private SlidingPopupWindow editPopup;

    /**
     * The item opened by showAt. getCurrentDocumentItem returns it when the pager has no adapter
     * or no items, and updateFlagsFromSettings uses its view id to test for the home view.
     */
    private DocumentItem lastItem;

    /**
     * Live subscription feeding the comment-count badge. Only one exists at a time: setupComments
     * closes the previous one before making a new one, and close releases it.
     */
    private CommentDataArray commentData;
    /**
     * At most one revision lookup is kept; loadRevisionHistory cancels the previous task before
     * starting the next one.
     */
    private RevisionHistoryTask revisionHistoryTask;

    // Bottom Sheets
    @Nullable
    private ShareBottomSheetDialogFragment shareSheet;
    @Nullable
    UpBottomSheetMenu bottomMenu;
    @Nullable
    private CommentBottomSheet commentSheet;

    /**
     * Created on first use by getDeletionManager and then reused for later deletions.
     */
    private UpDeletionManager deletionManager;
    /**
     * Holds the edit flow in progress; clearEditSession nulls it whenever the flow finishes or any
     * of its checks is cancelled.
     */
    EditSession editSession;

    /**
     * Starts as COLLECTION, so the first setData call with PHOTOS_AND_VIDEOS or DOCUMENTS always
     * runs the background and progress-bar styling.
     */
    private CategoryGroup category = CategoryGroup.COLLECTION;
    /**
     * Refreshed in the constructor, showAt and onConfigurationChanged. EditSession skips the
     * onboarding popup in landscape.
     */
    private boolean isLandscape = false;

    /*
     * Restore Original
     */
    Optional<DocumentItem> originalItem = Optional.absent();

    private SingleFilePagerEventListener eventListener;
    /**
     * One-shot listener: after the first global layout it runs onLayoutReady and removes itself,
     * so each addLayoutListener call causes exactly one resetLayout pass.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            onLayoutReady();
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    };

    /**
     * Last label pushed to the button bar's primary action. setupComments sets it to null first,
     * then the comment subscription replaces it with a count label.
     */
    private String primaryActionText = null;

    /**
     * Registered with the event bus in showAt and unregistered in close. It turns gesture events
     * from the page views into pull, tap, zoom and page-selection handling here.
     */
    private SkydroidEventListener<ShrinkControllerEvent> shrinkControllerListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onShrinkEvent((ShrinkControllerEvent) event);
        }

        public void onShrinkEvent(ShrinkControllerEvent event) {
            // Every action except a page selection hides the opening thumbnail first, so the
            // animated placeholder does not linger once the user touches the page.
            if (event.getAction() != ShrinkControllerEvent.Action.PAGER_ITEM_SELECTED) {
                mediaPager.hideThumbnail();
            }

            switch (event.getAction()) {
                case ON_MOVE:
                    // The event's horizontal-move flag goes into the ignoreFlag parameter and its
                    // vertical-move flag into pullEnabled; pullEnabled then decides whether the
                    // pull moves the page at all.
                    onTouchMove(event.getMotionEvent(), event.getHorizontalMove(), event.getVerticalMove());
                    break;
                case ON_DOWN:
                    onTouchDown(event.getMotionEvent());
                    break;
                case ON_UP:
                    onTouchUp(event.getMotionEvent());
                    break;
                case ON_CANCEL:
                    onTouchCancel(event.getMotionEvent());
                    break;
                case ON_TAP:
                    toggleControls();
                    break;
                case ON_SCALE:
                    if (getPagerAdapter() == null) {
                        break;
                    }

                    // Zoom only affects the system UI while no pull is in progress: zooming past
                    // 1.0 enters immersive mode, and zooming back to 1.0 or below re-shows
                    // controls that are marked visible but currently slid away.
                    if (viewState == ViewState.STABLE) {
                        if (event.getScale() > 1.0f) {
                            enterImmersiveMode();
                        } else if (controlsVisible && !isAtRest() && !isClosed) {
                            showSystemUi();
                        }
                    }

                    break;
                case PAGER_ITEM_SELECTED:
                    MediaPagerAdapter adapter = getPagerAdapter();
                    if (adapter == null) {
                        break;
                    }
                    // A reported position past the end is pulled back by one, which covers a
                    // selection that lands just after the last item was removed. For example, with
                    // 5 items and position 5 the item at index 4 is shown.
                    int index = (event.getPagerPosition() >= adapter.getCount()) ? event.getPagerPosition() - 1 : event.getPagerPosition();
                    DocumentItem item = adapter.getItem(index);
                    showItem(item);
                    // Movies and audio are not recorded here as viewed in recent activity; all
                    // other categories are recorded on each page selection.
                    if (item.getTypeCategory() != TypeCategory.MOVIE && item.getTypeCategory() != TypeCategory.AUDIO) {
                        RecentActivityUtils.applyLegacyFilters(item, null, null, null, ActivityContext.SourceFilter.VIEW, null);
                    }
                    prefetchNextPage(index);
                    // false marks a page change within an already-open pager, whereas showAt
                    // records the opening item with true.
                    recordAnalytics(item, false);
                    break;
                // Lets page views turn off horizontal swiping, for example while they handle their
                // own gesture, and turn it back on afterwards.
                case PAGER_ENABLE:
                    getPager().setSwipable(true);
                    break;
                case PAGER_DISABLE:
                    getPager().setSwipable(false);
                    break;
            }
        }
    };

    private ViewState getViewState() {
        return viewState;
    }

    /**
     * STABLE means no pull is in progress. PULLING_UP and PULLING_DOWN follow the sign of the
     * latest vertical drag, and onPullReleased only acts in those two states.
     */
    private enum ViewState {
        STABLE,
        PULLING_UP,
        PULLING_DOWN
    }

    /**
     * Re-adds the one-shot layout listener so that resetLayout runs again with the new dimensions
     * after a rotation. The onboarding popup is dismissed on landscape because EditSession never
     * shows it in that orientation.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        addLayoutListener();

        if (isLandscape && editPopup != null && editPopup.isShowing()) {
            editPopup.dismiss();
        }
    }

    /**
     * Returning false for any other message lets the Handler fall back to its own handleMessage.
     * The timer message only hides the controls when no pull is running and the controls sit fully
     * in place.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what != MSG_HIDE_CONTROLS) {
                return false;
            }

            if (getViewState() == ViewState.STABLE && isAtRest()) {
                enterImmersiveMode();
            }
            // Clearing any remaining hide messages means a duplicate queued timer cannot hide the
            // controls a second time later.
            cancelHideTimer();

            return true;
        }
    };

    /**
     * Bound to the main looper so the hide callback touches views on the UI thread, whichever
     * thread posts the message.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper(), messageCallback);

    /**
     * Links system UI state to the controls: when immersive mode sets the fullscreen flag while
     * the pager is shown, the header and button bar slide out as well.
     */
    private View.OnSystemUiVisibilityChangeListener uiVisibilityListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if (isPagerShown() && (visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
                hideControls();
            }
        }
    };

    /**
     * Going offline only refreshes the button flags; the pager stays open.
     */
    private SkydroidEventListener<NetworkOfflineEvent> networkListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onNetworkOffline((NetworkOfflineEvent) event);
        }

        public void onNetworkOffline(NetworkOfflineEvent event) {
            updateButtons();
        }
    };

    /**
     * Lets other components close the pager by publishing a HideSIVEvent.
     */
    private SkydroidEventListener<HideSIVEvent> hideListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            onHideEvent((HideSIVEvent) event);
        }

        public void onHideEvent(HideSIVEvent event) {
            SingleFilePagerView.this.close();
        }
    };

    /*
     * Menu Click Listener
     */

    UpOverflowMenu.ClickDelegate menuClickDelegate = new UpOverflowMenu.ClickDelegate() {
        @Override
        public ViewCluster getViewCluster() {
            return delegate.getCluster();
        }

        @Override
        public CategoryGroup getCategoryGroup() {
            return delegate.getCategoryGroup();
        }

        // Maps the menu's operation constants to the shared click listeners, so a menu item and
        // the matching button run the same handler. Unknown constants log a warning and return
        // null, and so does 4096 when there is no cluster.
        @Override
        public View.OnClickListener getActionListener(int operation) {

            // Java matches case labels whatever their order, so the default branch listed first
            // only handles constants that match no other case.
            switch (operation) {
                default:
                    UpLog.warn(LOG_TAG, "Unknown operation constant " + operation);
                    return null;
                case 1:
                    return shareClickListener;
                case 2:
                    return hideClickListener;
                case 4:
                    return collectionClickListener;
                case 8:
                    return removeFromCollectionClickListener;
                case 32:
                    return exportClickListener;
                case 64:
                    return unhideClickListener;
                case 128:
                    return deleteClickListener;
                case 4096: {
                    // Depends on whether the current view is the home view
                    ViewCluster cluster = delegate.getCluster();
                    if (cluster != null) {
                        if (cluster.getType() == ViewType.HOME) {
                            return deleteClickListener;
                        } else {
                            return removeFromCollectionClickListener;
                        }
                    } else {
                        return null;
                    }
                }
                case 32768:
                    return editWithClickListener;
                case 65536:
                    return copyClickListener;
                case 131072:
                    return openWithClickListener;
                case 262144:
                    return infoClickListener;
                case 524288:
                    return commentsClickListener;
                case 2097152:
                    return downloadClickListener;
                case 4194304:
                    return setAsClickListener;
                case 8388608:
                    return editClickListener;
                case 16777216:
                    return revertClickListener;
            }
        }
    };

    /*
     * Comment Sheet
     */
    private CommentBottomSheet.Delegate commentDelegate = new CommentBottomSheet.Delegate() {
        @Override
        public void onDismiss() {
        }
    };

    /*
     * Button Click Listeners
     */
    private OnSFVButtonClickListener commentsClickListener = new SingleFilePagerCommentsClickListener(this);
    /**
     * Each listener is built with this view so it can reach the pager's state. The same instances
     * are handed to the header, the button bar and getActionListener.
     */
    private View.OnClickListener infoClickListener = new SingleFilePagerInfoClickListener(this);
    private View.OnClickListener shareClickListener = new SingleFilePagerShareClickListener(this);
    private View.OnClickListener downloadClickListener = new SingleFilePagerDownloadClickListener(this);
    private View.OnClickListener unhideClickListener = new SingleFilePagerUnhideClickListener(this);
    private View.OnClickListener deleteClickListener = new SingleFilePagerDeleteClickListener(this);
    private View.OnClickListener copyClickListener = new SingleFilePagerCopyClickListener(this);
    private View.OnClickListener collectionClickListener = new SingleFilePagerCollectionClickListener(this);
    private View.OnClickListener removeFromCollectionClickListener = new SingleFilePagerRemoveFromCollectionClickListener(this);
    private View.OnClickListener hideClickListener = new SingleFilePagerHideClickListener(this);
    private View.OnClickListener exportClickListener = new SingleFilePagerExportClickListener(this);
    private View.OnClickListener setAsClickListener = new SingleFilePagerSetAsClickListener(this);
    private final View.OnClickListener editWithClickListener = new SingleFilePagerEditWithClickListener(this);
    private final View.OnClickListener openWithClickListener = new SingleFilePagerOpenWithClickListener(this);
    private View.OnClickListener editClickListener = new SingleFilePagerEditClickListener(this);
    private final View.OnClickListener revertClickListener = new SingleFilePagerRevertClickListener(this);


    /**
     * Shared behaviour for the button clicks that use this base: stop the pending auto-hide, bring
     * back the system UI and controls, and close any open bottom menu.
     */
    class OnSFVButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            SingleFilePagerView.this.cancelHideTimer();
            SingleFilePagerView.this.showSystemUi();
            if (bottomMenu != null) {
                bottomMenu.hide();
            }
        }
    }


    /**
     * Implemented by the host of the pager. The same listener is passed to MediaViewPager, and
     * onDataArrayChanged is called here after a failed deletion so the host can reload.
     */
    public interface SingleFilePagerEventListener {
        void onDataArrayChanged(DataArray data);

        void onPagerClosed();

        void onPagerOpened();
    }

    /**
     * Provides the available buttons and the context of the shown items.
     */
    public interface Delegate {
        /**
         * setupComments and showWithComments compare this value with 524288, the constant
         * getActionListener maps to comments. applyButtonFlags adds bits to a copy before giving
         * it to the button bar.
         */
        int getFlags();

        /**
         * Bit 0x1000 sends updateButtons into updateFlagsFromSettings; otherwise this value
         * becomes the button bar's supported overflow mask.
         */
        int getExtraFlags();

        ViewCluster getCluster();

        AddToCollectionSheet getCollectionSheet();

        AddToCollectionSheet getShareCollectionSheet();

        /**
         * When true, a back press goes to the collection sheet instead of closing the pager.
         */
        boolean hasActiveSheet();

        CategoryGroup getCategoryGroup();
    }

    /**
     * {@link Delegate} that also provides the current search state.
     */
    public interface SearchDelegate extends Delegate {
        /**
         * Used by recordAnalytics and showShareSheet to tell search results apart from normal
         * browsing.
         */
        boolean isSearching();

        public SearchResultsCluster getSearchResults();

        /**
         * Sent with each analytics event for a consumed search result, together with the search
         * attribute.
         */
        public int getSearchIndex();
    }

    /**
     * Constructor.
     *
     * @param context The {@link Context}.
     * @param listener The listener to interact with the view
     */
    public SingleFilePagerView(Context context, SingleFilePagerEventListener listener) {
        // Builds all child views at once, but the view stays inert until attachTo places it and
        // showAt opens the pager.
        super(context);

        this.context = context;
        // Reads the orientation up front because EditSession may need it before any configuration
        // change has arrived.
        this.isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.eventListener = listener;
        setUpViews(listener);
    }

    /*
     *  Private helpers
     */

    /**
     * Set up all of the our inner views.
     */
    private void setUpViews(SingleFilePagerEventListener listener) {

        // The header and button bar start GONE; resetLayout makes them visible once the pager is
        // shown and the controls are marked visible.
        metadataHeader = MetadataHeaderView.create(getContext(), menuClickDelegate);
        metadataHeader.setVisibility(View.GONE);
        metadataHeader.setOnIconClickListener(new SingleFilePagerIconClickListener(this));
        // Header height is one row plus the status bar height, and the top padding keeps its
        // content below the status bar area.
        LayoutParams topParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.up_row_height) + DisplayHelper.getInstance().getStatusBarHeight(getContext()));
        metadataHeader.setOnTitleClickListener(infoClickListener);
        metadataHeader.setPadding(0, getResources().getDimensionPixelSize(R.dimen.half_up), 0, 0);
        topParams.gravity = Gravity.TOP;
        addView(metadataHeader, topParams);

        this.buttonBar = new SingleFileButtonBarView(getContext(), menuClickDelegate);
        this.buttonBar.setInfoClickListener(infoClickListener);
        this.buttonBar.setOverflowClickListener(new SingleFilePagerOverflowClickListener(this));
        this.buttonBar.setVisibility(View.GONE);

        LayoutParams bottomParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottomParams.gravity = Gravity.BOTTOM;
        addView(buttonBar, bottomParams);

        // Added after the button bar at the same bottom gravity, so it is drawn on top of the
        // bar's lower edge. Its height is the tiny padding dimension.
        progressBar = UpSmoothProgressBar.createProgressBar(getContext(), false, true);
        LayoutParams progressParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.tiny_padding));
        progressParams.gravity = Gravity.BOTTOM;
        addView(progressBar, progressParams);

        // The media pager is not added to this layout; attachTo adds it to the parent underneath
        // this view.
        mediaPager = new MediaViewPager(context, listener);

        // Any change to the observed DataArray rebuilds the pages around the item currently shown.
        dataChangedListener = new SimpleOnDataChangedListener() {
            @Override
            public void onDataChanged() {
                refreshPages();
            }
        };

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        // Pull distances scale with the device's touch slop, so the dismiss gesture covers a
        // similar physical distance across screen densities.
        touchSlop = viewConfiguration.getScaledTouchSlop();
        maxPullDistance = MAX_PULL_SLOP_FACTOR * touchSlop;
        dismissThreshold = DISMISS_SLOP_FACTOR * touchSlop;

        // Queues the first resetLayout for when this view is first laid out.
        addLayoutListener();
    }

    /**
     * Adds the one-shot layoutListener; each call leads to a single onLayoutReady.
     */
    private void addLayoutListener() {
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * After layout, resetLayout reapplies control visibility. If the pager is hidden, the pull
     * state is also cleared so a later open starts from rest.
     */
    private void onLayoutReady() {
        resetLayout();

        if (!isPagerShown()) {
            resetPullState();
        }
    }

    /**
     * The button bar reserves space for the navigation bar only when it sits at the bottom and the
     * controls are visible, since immersive mode hides it.
     */
    private void updateNavBarPadding() {
        DisplayHelper.SoftwareNavLocation navLocation = DisplayHelper.getInstance().getSoftwareNavLocation(getContext());

        switch (navLocation) {
            case BOTTOM:
                buttonBar.setNavBarPaddingVisible(controlsVisible);
                break;
            default:
                buttonBar.setNavBarPaddingVisible(false);
                break;
        }
    }

    /**
     * Reapplies the visible or immersive state after a layout pass: shown controls are made
     * visible with the system UI, and hidden ones go back into immersive mode.
     */
    private void resetLayout() {
        shrinkScale = DEFAULT_SHRINK_SCALE;

        updateNavBarPadding();

        if (isPagerShown()) {
            if (controlsVisible) {
                metadataHeader.setVisibility(View.VISIBLE);
                buttonBar.setVisibility(VISIBLE);
                showSystemUi();
            } else {
                enterImmersiveMode();
                hideControls();
            }
        }

        // Clears any leftover drag offset and fade, but only while the pager is open. This block
        // also marks the controls visible again.
        ContainerPageView currentChild = getPagerChild();
        if (currentChild != null && !isClosed) {
            currentChild.setTranslationY(0.0F);
            mediaPager.setBackgroundAlpha(1.0F);
            metadataHeader.setTranslationY(0.0F);
            buttonBar.setTranslationY(0.0F);
            controlsVisible = true;
        }
    }

    private SingleFilePagerEventListener getPagerEventListener() {
        return this.eventListener;
    }

    /*
     * Delete a Document
     */

    final void animateRemoval() {
        // Flags the pager as moved, then plays a 400 ms fade, tilt and shrink on the current page
        // before removing it from the adapter. The pager closes if no items remain; otherwise the
        // new current item is shown.
        setHasMovedWithinPager(true);

        final ContainerPageView pageView = getPagerChild();
        if (pageView == null) {
            UpLog.warn(LOG_TAG, "Pager child was null when trying to animate removal");
            return;
        }

        AnimatorSet animSet = new AnimatorSet();

        // Animate alpha, rotation, and scale
        float rotation = 20 + (float) Math.random() * 5;

        // The page fades to 5% alpha, halves in size and rotates counter-clockwise by a random 20
        // to 25 degrees.
        animSet.playTogether(Lists.newArrayList(ObjectAnimator.ofFloat(pageView, View.ALPHA, 0.05F),
                ObjectAnimator.ofFloat(pageView, View.ROTATION, -rotation),
                ObjectAnimator.ofFloat(pageView, View.SCALE_X, 0.5F),
                ObjectAnimator.ofFloat(pageView, View.SCALE_Y, 0.5F)));

        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // The item is removed only after the animation ends, so the animated view stays
                // attached while it plays.
                MediaPagerAdapter adapter = getPagerAdapter();
                if (adapter != null) {
                    adapter.removeCurrentItem(getPager(), pageView);
                }
                // The page view may be reused, so its pivot, alpha and rotation are restored after
                // the removal.
                pageView.setCustomPivot(0, SingleFilePagerView.this.shrinkScale);
                pageView.setAlpha(1.0f);
                pageView.setRotation(0f);
                // Closing when the adapter is gone or empty keeps the pager from showing an empty
                // page.
                if (adapter == null || adapter.getCount() == 0) {
                    close();
                } else {
                    showItem(getCurrentDocumentItem());
                }
            }
        });

        animSet.setDuration(400);
        animSet.setInterpolator(new DecelerateInterpolator());
        animSet.start();
    }

    final UpDeletionManager getDeletionManager() {
        // Created once. Success runs animateRemoval, and failure only tells the host to reload the
        // data array.
        if (deletionManager == null) {
            deletionManager = new UpDeletionManager(new UpDeletionManager.DeletionTaskListener() {
                @Override
                public void onDeletionSucceeded() {
                    // The batch reports from the task worker thread; animators need the UI thread.
                    UiThreadHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            animateRemoval();
                        }
                    });
                }

                @Override
                public void onDeletionFailed() {
                    UiThreadHelper.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            getPagerEventListener().onDataArrayChanged(dataArray);
                        }
                    });
                }
            });
        }

        return deletionManager;
    }

    /**
     * Display the specified {@link DocumentItem} in the metadata header and button bar.
     *
     * @param item The {@link DocumentItem} to be shown.
     */
    private void showItem(DocumentItem item) {
        // Rebinds the header to the item and clears the previous item's original revision. It then
        // reloads comments, buttons and revision history, so every page change goes through here.
        Preconditions.checkNotNull(item, "item");
        this.metadataHeader.bind(item, delegate.getCluster());
        this.originalItem = Optional.absent();

        setupComments(item);
        updateButtons();
        loadRevisionHistory(item);
    }

    private void setupComments(DocumentItem item) {
        setPrimaryActionText(null);
        // Comment counts are tracked only when the delegate's flags equal exactly 524288, the
        // comments operation.
        if (this.delegate != null && this.delegate.getFlags() == 524288) {
            if (commentData != null) {
                commentData.closeSubscription();
            }

            commentData = new CommentDataArray(item.getViewId(), item);
            // Caps the subscription at 100 comments. That is enough for the badge, which tops out
            // at "99+".
            commentData.setSubscriptionLimit(100);
            commentData.subscribe(new SimpleOnDataChangedListener() {

                @Override
                public void onDataChanged() {
                    // Callbacks can arrive after the view has lost its context, in which case no
                    // label is built.
                    if (getContext() == null) {
                        return;
                    }

                    // Example labels: 150 comments gives "99+", 0 gives the plain comment label,
                    // and 7 gives the count string with 7.
                    int commentCount = commentData.childrenCount();
                    String commentString;
                    if (commentCount > MAX_BADGE_COUNT) {
                        commentString = SingleFilePagerView.this.getContext().getString(R.string.menu_comments_count, MAX_BADGE_COUNT + "+");
                    } else if (commentCount == 0) {
                        commentString = SingleFilePagerView.this.getContext().getString(R.string.menu_comment);
                    } else {
                        commentString = SingleFilePagerView.this.getContext().getString(R.string.menu_comments_count, commentCount);
                    }
                    setPrimaryActionText(commentString);
                }
            });
        }
    }

    /**
     * Stores the label and pushes it to the button bar in one step, so the two always match.
     */
    private void setPrimaryActionText(String actionText) {
        primaryActionText = actionText;
        buttonBar.setPrimaryActionString(primaryActionText);
    }

    /**
     * Check if we need to prefetch more pages in the {@link android.support.v4.view.ViewPager}'s dataset.
     *
     * @param index The index of the currently displayed item.
     */
    private void prefetchNextPage(int index) {
        // Only activity clusters page in more data. For example, with 20 items loaded, selecting
        // index 10 or later asks the controller for the next page.
        if (this.dataArray instanceof ActivityCluster && index >= getPagerAdapter().getCount() / 2) {
            this.dataArray.getDataController().loadNextPage();
        }
    }

    /*
     * Touch Detection
     */

    private boolean onTouchDown(MotionEvent event) {
        // Only stores the origin; no state changes until a move passes the slop.
        touchStartY = event.getRawY();
        touchStartX = event.getRawX();
        return true;
    }

    /**
     * Movements within the touch slop vertically are ignored and return false. Beyond it, the
     * flags are stored and the full offset from the touch origin drives pullBy.
     */
    private boolean onTouchMove(MotionEvent event, @Deprecated boolean ignoreFlag, boolean pullEnabled) {
        float currentY = event.getRawY();
        float currentX = event.getRawX();
        if (Math.abs(currentY - touchStartY) > touchSlop) {
            this.ignoreFlag = ignoreFlag;
            this.pullEnabled = pullEnabled;
            pullBy(currentY - touchStartY, currentX - touchStartX);
            return true;
        }

        return false;
    }

    /**
     * Up and cancel are handled the same way, so an interrupted gesture still springs back or
     * closes according to how far it was pulled.
     */
    private boolean onTouchUp(MotionEvent event) {
        onPullReleased();
        return true;
    }

    private void onTouchCancel(MotionEvent event) {
        onTouchUp(event);
    }

    /**
     * Taps are ignored during a pull. At rest a tap enters immersive mode, and the visibility
     * listener then hides the controls; otherwise it brings everything back.
     */
    private void toggleControls() {
        if (getViewState() != ViewState.STABLE) {
            return;
        }
        cancelHideTimer();
        if (isAtRest()) {
            enterImmersiveMode();
        } else {
            showSystemUi();
        }
        updateNavBarPadding();
    }

    /*
     * SFV is open, but someone pressed the back button
     */
    @Override
    public boolean handleBackPressed(@Nullable AbstractSkydroidBaseActivity activity) {
        // Returns false when the pager is hidden so the activity handles the press. Otherwise the
        // open layer closes first, in order: collection sheet, details view, dialog, then the
        // pager itself.
        if (!isPagerShown()) {
            return false;
        }
        if (delegate.hasActiveSheet()) {
            delegate.getCollectionSheet().onBackPressed();
        } else if (detailsView != null && detailsView.isShowing()) {
            detailsView.hide(false);
        } else if (getDialogView().isShowing()) {
            getDialogView().hide();
        } else if (getViewState() == ViewState.STABLE) {
            // A scaled page consumes the press instead of closing the pager. A back press during a
            // pull is not consumed.
            if (isPageScaled()) {
                return true;
            }
            close();
        } else {
            return false;
        }

        return true;
    }

    /**
     * Moves the current page and controls for a drag. Does nothing once the pager is closed or
     * when no page view matches the current item.
     */
    private void pullBy(float yDistance, float xDistance) {
        if (isClosed) {
            return;
        }

        ContainerPageView currentChild = getPagerChild();
        if (currentChild == null) {
            return;
        }

        // A zero distance keeps the previous pull direction.
        if (yDistance < 0) {
            setViewState(ViewState.PULLING_UP);
        } else if (yDistance > 0) {
            setViewState(ViewState.PULLING_DOWN);
        }

        // For example, with maxPullDistance 128, a drag of -200 is stored as -128 and a drag of 64
        // as 64.
        this.pullOffset = SingleFilePagerView.clamp(yDistance, -maxPullDistance, maxPullDistance);

        if (this.pullEnabled) {
            // Worked example: at y = 64 and max 128, dragFactor is 0.5, so the page moves 64 × 0.5
            // / 3.5 ≈ 9.1 px and the background alpha becomes 1 − 0.5 × 0.75 = 0.625.
            float dragFactor = clamp(Math.abs(pullOffset / maxPullDistance), 0.0F, 1.0F);

            currentChild.setTranslationY((yDistance * dragFactor) / TRANSLATION_DIVISOR);
            mediaPager.setBackgroundAlpha(1.0F - (dragFactor * FADE_ALPHA_FACTOR));

            if (controlsVisible) {
                // The controls slide in proportion to the pull. With dismissThreshold 48, a 64 px
                // pull moves the header up by about 1.33 of its height, so they are fully off
                // screen before the dismiss point.
                metadataHeader.setTranslationY(-metadataHeader.getHeight() * Math.abs(pullOffset / dismissThreshold));
                buttonBar.setTranslationY(buttonBar.getHeight() * Math.abs(pullOffset / dismissThreshold));
            }
        }
    }

    /**
     * Does nothing unless a pull is in progress and the pager is shown, so a simple tap release
     * does not animate anything.
     */
    private void onPullReleased() {
        if (getViewState() != ViewState.PULLING_UP && getViewState() != ViewState.PULLING_DOWN) {
            return;
        }

        if (!isPagerShown()) {
            return;
        }

        if (pullEnabled) {
            // Releasing beyond dismissThreshold closes the pager. A shorter pull springs the page,
            // background and controls back and returns to STABLE. With pull disabled, the release
            // springs back and returns to STABLE without closing.
            if (Math.abs(pullOffset) > dismissThreshold) {
                close();
            } else {
                animateControlsIn(false);
                animateBackToRest();
                setViewState(ViewState.STABLE);
            }
        } else {
            animateControlsIn(false);
            animateBackToRest();
            setViewState(ViewState.STABLE);
        }
    }

    /**
     * Entering STABLE in the photos and videos category also un-shrinks the pages and re-enables
     * touch on their children. This only happens while an adapter exists.
     */
    private void setViewState(ViewState newViewState) {
        if (getPagerAdapter() != null) {
            switch (newViewState) {
                case STABLE: {
                    if (category == CategoryGroup.PHOTOS_AND_VIDEOS) {
                        setShrunk(false);
                    }
                }
                break;
                default:
                    break;
            }
        }

        this.viewState = newViewState;
    }

    /**
     * Forwards the view that the pager should animate toward, if the pager exists.
     */
    public void setViewToAnimateTo(View view) {
        if (this.mediaPager != null)
            this.mediaPager.setViewToAnimateTo(view);
    }

    /**
     * Puts the view back at rest at once, without animation: pull offset zero, every page
     * transformed to fraction 0, controls in place and marked visible, and state STABLE.
     */
    final void resetPullState() {
        pullOffset = 0.0F;

        ContainerPageView currentChild = getPagerChild();
        if (currentChild != null) {
            setPagerChildrenTransformation(0.0F);
        }

        metadataHeader.setTranslationY(0.0F);
        buttonBar.setTranslationY(0.0F);
        controlsVisible = true;
        setViewState(ViewState.STABLE);
    }

    /**
     * Animates only the page and the background back to rest; the controls are handled separately
     * by animateControlsIn.
     */
    private void animateBackToRest() {
        if (getPagerChild() != null) {
            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.playTogether(ObjectAnimator.ofFloat(getPagerChild(), View.TRANSLATION_Y, 0.0F),
                    ObjectAnimator.ofFloat(mediaPager, "backgroundAlpha", new float[]{mediaPager.getBackgroundAlpha(), 1.0F}));

            animatorSet.start();
        }
    }

    /**
     * The controls count as at rest when both the header and the button bar are nearly at
     * translation zero. Each hide, show and scale decision reads this.
     */
    private boolean isAtRest() {
        return SingleFileUtils.isNearlyEqual(metadataHeader.getTranslationY(), 0.0F)
                && SingleFileUtils.isNearlyEqual(buttonBar.getTranslationY(), 0.0F);
    }

    /*
     * Control Hiding/Showing
     */
    private void cancelHideTimer() {
        // Drops any pending auto-hide message, so a user action keeps the controls on screen.
        hideHandler.removeMessages(MSG_HIDE_CONTROLS);
    }

    /**
     * Passes true to skip the guard, and marks the controls hidden even if the animation is later
     * interrupted.
     */
    private void hideControls() {
        animateControlsOut(true);
        controlsVisible = false;
    }

    private void showControls() {
        animateControlsIn(true);
        controlsVisible = true;
    }

    /**
     * Slides the header up by its height and the button bar down by its height. Without
     * ignoreCheck it only runs when the controls are visible, at rest and the pager is open.
     */
    private void animateControlsOut(boolean ignoreCheck) {
        if (!ignoreCheck) {
            if (!controlsVisible || !isAtRest() || isClosed) {
                return;
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(ObjectAnimator.ofFloat(metadataHeader, View.TRANSLATION_Y, -metadataHeader.getHeight()),
                ObjectAnimator.ofFloat(buttonBar, View.TRANSLATION_Y, buttonBar.getHeight()));
        animatorSet.addListener(new LockingAnimatorListenerAdapter());
        animatorSet.setDuration(ANIMATION_DURATION_MS);
        animatorSet.start();
    }

    /**
     * Slides both controls back to zero. Without ignoreCheck it only runs when they should be
     * visible but are displaced, and the pager is open, as after a short pull.
     */
    private void animateControlsIn(boolean ignoreCheck) {
        if (!ignoreCheck) {
            if (!controlsVisible || isAtRest() || isClosed) {
                return;
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();

        animatorSet.playTogether(ObjectAnimator.ofFloat(metadataHeader, View.TRANSLATION_Y, 0.0F), ObjectAnimator.ofFloat(buttonBar, View.TRANSLATION_Y, 0.0F));
        animatorSet.setDuration(ANIMATION_DURATION_MS);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
            }
        });
        animatorSet.start();
    }

    /**
     * Marks the view closed while the hide animation plays. This blocks pulls and other guarded
     * animations until the controls have finished sliding out.
     */
    class LockingAnimatorListenerAdapter extends AnimatorListenerAdapter {
        @Override
        public void onAnimationStart(Animator animator) {
            isClosed = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            isClosed = false;
        }
    }

    /**
     * Only works when the context is an Activity containing a view with id statusBar; otherwise it
     * does nothing.
     */
    private void setStatusBarVisible(boolean visible) {
        if (!(this.getContext() instanceof Activity)) {
            return;
        }

        Activity activity = (Activity) this.getContext();
        View statusBar = activity.findViewById(R.id.statusBar);
        if (statusBar != null) {
            statusBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Hides both the navigation and status bars in immersive mode. The layout flags keep the
     * content laid out as if the bars were present, so nothing jumps.
     */
    private void enterImmersiveMode() {
        if (!(this.getContext() instanceof Activity)) {
            return;
        }

        ((Activity) this.getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    /**
     * Keeps only LAYOUT_STABLE, which brings back both system bars without changing the content
     * layout.
     */
    private void exitImmersiveMode() {
        if (!(this.getContext() instanceof Activity)) {
            return;
        }

        ((Activity) this.getContext()).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Always pairs the system bars with the app controls, animated in without the guard.
     */
    private void showSystemUi() {
        exitImmersiveMode();
        showControls();
    }

    /**
     * Requires an Activity context, like the other system UI helpers.
     */
    private void registerUiVisibilityListener() {
        if (!(this.getContext() instanceof Activity)) {
            return;
        }

        ((Activity) this.getContext()).getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(uiVisibilityListener);
    }

    /**
     * Regaining focus, for example after a dialog closes, restores the system UI mode that matches
     * controlsVisible; the system can reset it while focus is elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!isPagerShown() || !hasFocus) {
            return;
        }

        if (controlsVisible) {
            showSystemUi();
        } else {
            enterImmersiveMode();
        }
    }

    /**
     * Opens the pager normally, then opens the comment sheet directly when asked and comments are
     * available.
     */
    public void showWithComments(View origThumbnailView, int position, DataArray data, CategoryGroup category, boolean showComment) {
        showAt(origThumbnailView, position, data, category);

        // 0x80000 equals 524288, so comments count as available when they are the sole flag or
        // when the extra-flag mask includes that bit.
        boolean showCommentSelected = ((delegate.getFlags() == 524288) || ((delegate.getExtraFlags() & 0x80000) > 0));

        if (showComment && showCommentSelected) {
            showCommentSheet(false);
        }
    }

    /**
     * Shows this view at the specified position with the location and dimensions of origThumbnailView.
     *
     * @param origThumbnailView The view that was originally clicked on.
     * @param position The position of the shown item within data.
     * @param data The data contained in the current view.
     */
    public void showAt(View origThumbnailView, int position, DataArray data, CategoryGroup category) {
        // Positions below zero or above childrenCount return without opening anything.
        if (position < 0 || position > data.childrenCount()) {
            return;
        }

        // Must run before the pager opens, so the data listener and category styling are in place
        // for the first bind.
        setData(data, category);

        List<DocumentItem> items = data.getChildren();

        // Prefetch the thumbnails into the cache
        (new ThumbnailPrefetchHelper(context.getResources().getDimensionPixelSize(R.dimen.optimal_thumbnail_size))).
                prefetchItems(position, items, PrefetchPriority.URGENT);

        // Starts the open transition from the clicked thumbnail's bounds. isPagerShown reports
        // this transition's state.
        this.mediaPager.animateOpen(origThumbnailView, position, items);

        progressBar.setEnabled(true);

        // Back presses reach handleBackPressed only while this registration is in place; close
        // removes it.
        if (this.context instanceof AbstractSkydroidActivity) {
            ((AbstractSkydroidActivity) context).addOnBackPressedListener(this);
        }

        // These three registrations are matched by the unregister calls in close; a missed close
        // would leave the listeners on the event bus.
        SkydroidEventBus.getInstance().register(shrinkControllerListener, ShrinkControllerEvent.class);
        SkydroidEventBus.getInstance().register(networkListener, NetworkOfflineEvent.class);
        SkydroidEventBus.getInstance().register(hideListener, HideSIVEvent.class);
        // Announces that the single-item view is open; close publishes the matching false event.
        SkydroidEventBus.getInstance().publishAsync(new SIVEvent(true));

        isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        addLayoutListener();

        // Remembered as the fallback current item, and counted as the start of viewing for
        // analytics.
        this.lastItem = items.get(position);
        showItem(this.lastItem);
        recordAnalytics(lastItem, true);

        this.isClosed = false;

        registerUiVisibilityListener();
        setStatusBarVisible(false);
        // Starts the auto-hide: after 3000 ms the controls go immersive if the user has not
        // touched or pulled since.
        hideHandler.sendMessageDelayed(hideHandler.obtainMessage(MSG_HIDE_CONTROLS), 3000);
    }

    /**
     * Close this {@link SingleFilePagerView}.
     */
    public void close() {
        // Set first so that pulls and layout resets started by the teardown below do not act on
        // the closing view.
        this.isClosed = true;

        if (this.context instanceof AbstractSkydroidActivity) {
            ((AbstractSkydroidActivity) context).removeOnBackPressedListener(this);
        }

        // Reset translation, background alpha and view state
        resetPullState();

        // Actually close the pager
        mediaPager.close();

        // Remove data listener
        if (dataArray != null) {
            ((AbstractDataArray) dataArray).removeOnDataChangedListener(this.dataChangedListener);
            // Detaching before clearing means refreshPages is not triggered by later changes to an
            // array this view no longer shows.
            dataArray = null;
        }

        if (commentData != null) {
            commentData.closeSubscription();
            commentData = null;
        }

        // Hide UI elements
        this.metadataHeader.setVisibility(View.GONE);
        this.buttonBar.setVisibility(View.GONE);
        if (detailsView != null && detailsView.isShowing()) {
            this.detailsView.hide(true);
        }
        this.progressBar.setEnabled(false);

        // Unsubscribe from events
        SkydroidEventBus.getInstance().unregister(shrinkControllerListener, ShrinkControllerEvent.class);
        SkydroidEventBus.getInstance().unregister(networkListener, NetworkOfflineEvent.class);
        SkydroidEventBus.getInstance().unregister(hideListener, HideSIVEvent.class);

        // Remove any listeners/messages set on our Handler
        cancelHideTimer();
        exitImmersiveMode();
        setStatusBarVisible(true);

        // Mirrors the open event published by showAt.
        SkydroidEventBus.getInstance().publishAsync(new SIVEvent(false));
    }

    /**
     * Set the {@link DataArray}, and add a listener to handle changes.
     */
    private void setData(DataArray data, CategoryGroup category) {
        // The listener is added on every call; close removes it. AbstractDataArray is assumed,
        // because the DataArray interface is cast here.
        this.dataArray = data;
        ((AbstractDataArray) this.dataArray).addOnDataChangedListener(this.dataChangedListener);

        // Styling runs only when the category changes. Any category other than photos and videos
        // or documents throws IllegalArgumentException.
        if (this.category != category) {
            this.category = category;
            switch (category) {
                case PHOTOS_AND_VIDEOS:
                    mediaPager.setBackgroundColor(getResources().getColor(R.color.black));
                    progressBar.setStyle(true);
                    break;
                case DOCUMENTS:
                    mediaPager.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    progressBar.setStyle(false);
                    break;
                default:
                    throw new IllegalArgumentException("SingleFilePagerView only supports Photos & Videos or Documents category group");
            }
        }
    }

    /*
     * Media Pager Helpers
     */

    private UpViewPager getPager() {
        return this.mediaPager.getPager();
    }

    private ContainerPageView getPagerChild() {
        // Finds the page view whose tag equals the current DocumentItem. The result is null
        // whenever no page has been tagged with that item yet.
        return (ContainerPageView) getPager().findViewWithTag(getCurrentDocumentItem());
    }

    /**
     * Applies the shrink state and scale to the adapter, and turns off child touch handling on
     * every attached page while shrunk.
     */
    private void setShrunk(boolean shrunk) {
        MediaPagerAdapter pagerAdapter = getPagerAdapter();

        if (pagerAdapter != null) {
            pagerAdapter.setShrunk(shrunk);
            pagerAdapter.setContentShrinkScale(shrinkScale);

            for (int i = 0; i < this.getPager().getChildCount(); i++) {
                ContainerPageView child = (ContainerPageView) this.getPager().getChildAt(i);
                child.setChildrenTouchEnabled(!shrunk);
            }
        }
    }

    /**
     * Applies the same pivot fraction and shrinkScale to every attached page, not just the current
     * one.
     */
    private void setPagerChildrenTransformation(float fraction) {
        for (int i = 0; i < this.getPager().getChildCount(); i++) {
            ContainerPageView child = (ContainerPageView) this.getPager().getChildAt(i);
            child.setCustomPivot(fraction, shrinkScale);
        }
    }

    /**
     * Collects each attached page's animators for the given duration and current shrinkScale into
     * one set played together.
     */
    private AnimatorSet createTransformAnimator(float transformDuration) {
        AnimatorSet animatorSet = new AnimatorSet();
        List<Animator> animators = Lists.newArrayList();

        for (int i = 0; i < this.getPager().getChildCount(); i++) {
            ContainerPageView child = (ContainerPageView) this.getPager().getChildAt(i);
            animators.addAll(child.createAnimators(transformDuration, shrinkScale));
        }

        animatorSet.playTogether(animators);

        return animatorSet;
    }

    /**
     * Returns null before the pager or its adapter exists; many callers use that null as "pager
     * not ready".
     */
    private MediaPagerAdapter getPagerAdapter() {
        if (getPager() == null) return null;
        return (MediaPagerAdapter) getPager().getAdapter();
    }

    /**
     * Falls back to lastItem when the pager is not ready or empty. It returns null only when the
     * pager's current index is outside the adapter's range.
     */
    public DocumentItem getCurrentDocumentItem() {
        if (getPager() == null || getPagerAdapter() == null || getPagerAdapter().getCount() == 0) {
            return this.lastItem;
        } else {
            int index = (getPager().getCurrentItem());
            if (index >= 0 && index < getPagerAdapter().getCount()) {
                return getPagerAdapter().getItem(index);
            }
        }

        return null;
    }

    /**
     * Add this {@link SingleFilePagerView} to the specified {@link ViewGroup}.
     *
     * @param viewGroup The {@link ViewGroup} to attach this view's layouts to.
     */
    public void attachTo(final ViewGroup viewGroup) {
        // Moves the pager and this overlay into the given parent, detaching each from any earlier
        // parent first so neither is added twice.
        if (viewGroup == null) {
            return;
        }

        ViewGroup currentParent = (ViewGroup) mediaPager.getView().getParent();
        if (currentParent != null) {
            currentParent.removeView(mediaPager.getView());
        }

        if (getParent() != null) {
            ViewGroup viewGroupParent = (ViewGroup) getParent();
            viewGroupParent.removeView(getView());
        }

        // The pager goes in first and this view second, so the header, button bar and dialog draw
        // above the pages.
        viewGroup.addView(mediaPager.getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Add this view on top of the pager
        viewGroup.addView(getView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Is this pager shown?
     */
    public boolean isPagerShown() {
        // Open state comes from the pager's transition rather than from isClosed, which is also
        // set briefly during the hide animation.
        return this.mediaPager.isTransitionStarted();
    }

    /*
     * Helpers to interact with mediaPager
     */

    public void setHasMovedWithinPager(boolean moved) {
        this.mediaPager.setHasMovedWithinPager(moved);
    }

    /**
     * Rebuilds the adapter from a copy of the data array and keeps the same document selected. If
     * that document no longer exists, the pager closes.
     */
    public void refreshPages() {
        MediaPagerAdapter adapter = getPagerAdapter();
        if (adapter == null) {
            return;
        }

        DocumentItem oldItem = getCurrentDocumentItem();

        List<DocumentItem> items = Lists.newArrayList(dataArray.getChildren());
        if (items.size() > 0) {
            // Matching by document and branch id, rather than by object identity, finds the item
            // again after it was reloaded as a new object.
            Optional<DocumentItem> matchingItem = Iterables.tryFind(items, item -> item != null && item.isSameDocAndBranchId(oldItem));
            if (matchingItem.isPresent()) {
                int index = items.indexOf(matchingItem.get());
                adapter.setItems(items);
                getPager().setCurrentItem(index);
                // The rebind waits 200 ms so the pager can settle on the new index; the details
                // view, if open, is refreshed at the same time.
                getPager().postDelayed(() -> {
                    showItem(getCurrentDocumentItem());
                    if (detailsView != null && detailsView.isShowing()) {
                        detailsView.bindDocument(getCurrentDocumentItem(), delegate.getCategoryGroup());
                    }
                }, 200);
            } else {
                // The shown document disappeared while other items remain, so the pager closes and
                // a ShowFlowEvent is published.
                close();
                SkydroidEventBus.getInstance().publishAsync(new ShowFlowEvent());
            }
        } else {
            // An empty data array closes the pager without publishing anything.
            close();
        }
    }

    /**
     * Set the current {@link Delegate} responsible for providing the available buttons.
     *
     * @param delegate The current {@link Delegate}.
     */
    public void setDelegate(Delegate delegate) {
        // Buttons are recomputed at once from the new delegate's flags.
        this.delegate = delegate;
        updateButtons();
    }

    /**
     * The hidden-flag path works out the delete or remove bits from the home view. Otherwise the
     * delegate's flags are applied as they are, and nothing happens with no delegate.
     */
    private void updateButtons() {
        if (hasHiddenFlag()) {
            updateFlagsFromSettings();
        } else if (this.delegate != null) {
            applyButtonFlags(this.delegate.getFlags(), this.delegate.getExtraFlags());
        }
    }

    /**
     * Adds per-item bits before the flags reach the button bar. The extra flags become the
     * overflow mask, plus revert when an original revision is known.
     */
    private void applyButtonFlags(int flags, int extraFlags) {
        DocumentItem currentItem = getCurrentDocumentItem();
        if (currentItem != null && currentItem.getTypeCategory() == TypeCategory.IMAGE) {
            // 0x800000 is 8388608, the constant getActionListener maps to edit, so images always
            // get the edit button.
            flags |= 0x800000;
        }

        int moveCopyFlags = extraFlags;
        if (this.originalItem.isPresent()) {
            // 0x1000000 is 16777216, the constant mapped to revert.
            moveCopyFlags |= 0x1000000;
        }

        buttonBar.updateButtons(flags);
        buttonBar.setSupportedOverflowMask(moveCopyFlags);
    }

    /**
     * 0x1000 is 4096, the home-dependent constant in getActionListener.
     */
    private boolean hasHiddenFlag() {
        return this.delegate != null && ((this.delegate.getExtraFlags() & 0x1000) > 0);
    }

    private void updateFlagsFromSettings() {
        if (hasHiddenFlag()) {
            // Strip the hidden flag and both home-dependent operations from extraFlags.
            int filteredFlags = this.delegate.getExtraFlags() & ~0x1000 & ~0x80 & ~8;

            {
                // For example, if lastItem belongs to the home view, the overflow gets 0x80 (128,
                // delete); otherwise it gets 8 (remove from collection).
                Boolean isSubscribedToHome = this.lastItem != null && this.lastItem.getViewId().equals(SkydroidSettings.getInstance().getHomeViewId());
                if (isSubscribedToHome != null) {
                    applyButtonFlags(this.delegate.getFlags(), isSubscribedToHome ? filteredFlags | 0x80 : filteredFlags | 8);
                } else {
                    applyButtonFlags(this.delegate.getFlags(), filteredFlags);
                }
            }
        }
    }

    /*
     * Comments
     */
    void showCommentSheet(boolean shouldCallOnShow) {
        // Builds a fresh sheet each time for the current item. The context must be an
        // AppCompatActivity for the fragment manager cast.
        DocumentItem documentItem = this.getCurrentDocumentItem();
        commentSheet = CommentBottomSheet.newInstance(getContext(), documentItem.getViewId(), documentItem, delegate.getCategoryGroup(), commentDelegate,
                shouldCallOnShow);
        commentSheet.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
    }

    /*
     * Sharing
     */
    final void showShareSheet(boolean shouldCallOnShow) {
        // Shares only the current item. The search flag is passed so the sheet can tell a search
        // result from normal browsing.
        final List<DocumentItem> items = Lists.newArrayList(getCurrentDocumentItem());

        this.shareSheet = ShareBottomSheetDialogFragment.newInstance(getContext(), shouldCallOnShow, items, delegate.getCategoryGroup(), (delegate instanceof SearchDelegate) && ((SearchDelegate) delegate).isSearching());
        this.shareSheet.setDelegate(new ShareBottomSheetChooserView.Delegate() {
            @Override
            public void onShow() {
            }

            @Override
            public void onInviteRequested() {
                // An invite hands the same items to the delegate's share collection sheet and
                // closes this sheet.
                delegate.getShareCollectionSheet().show(items, true);
                shareSheet.dismiss();
            }

            @Override
            public void onHidden() {
                shareSheet.dismiss();
            }
        });
        this.shareSheet.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), null);
    }

    /*
     * Editing
     */

    class EditSession {
        /**
         * allowUnsupported is carried through every check. When it is false, the format and
         * resolution checkers never show their dialogs.
         */
        private final boolean allowUnsupported;

        EditSession(boolean allowUnsupported) {
            this.allowUnsupported = allowUnsupported;
        }

        EditSession startEdit() {
            // The onboarding popup appears only in portrait, while settings still ask for the
            // overlay, and when unsupported files are not allowed. Otherwise the checks start at
            // once.
            if (!SkydroidSettings.getInstance().needsEditSaveOverlay() || isLandscape || allowUnsupported) {
                checkAndEdit();
            } else {
                getEditPopup().showSliding(metadataHeader);
            }

            return this;
        }

        private void checkAndEdit() {
            // Passed as the cancel path to each checker, so cancelling at any stage ends the
            // session.
            Action resetEditSession = SingleFilePagerView.this::clearEditSession;

            final DocumentItem item = getCurrentDocumentItem();
            // Chain of checks: format, then resolution, then owner, then storage permission, then
            // the editor. Each step continues from its callback, and any cancel clears the
            // session.
            EditUnsupportedFormatChecker.checkFormat(allowUnsupported, (FragmentActivity) getContext(), item, new Consumer<Boolean>() {
                @Override
                public void accept(Boolean proceedAction) {
                    if (proceedAction) {
                        // Skip check of format since the user has acknowledged that it's unsupported.
                        checkOwner(item);
                    } else {
                        // Both answers from the resolution check continue to checkOwner; only its
                        // cancel action ends the session.
                        EditUnsupportedResolutionChecker.checkResolution(allowUnsupported, (FragmentActivity) getContext(), item, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean proceedAction) {
                                if (proceedAction) {
                                    // Skip check of resolution since the user has acknowledged that it's unsupported.
                                    checkOwner(item);
                                } else {
                                    checkOwner(item);
                                }
                            }
                        }, resetEditSession);
                    }
                }
            }, resetEditSession);
        }

        private void checkOwner(final DocumentItem item) {
            // Owners proceed straight away. Other users first see a confirmation that names the
            // owner, and declining clears the session.
            OwnerChecker.checkOwner((FragmentActivity) getContext(), item, new Action() {
                @Override
                public void run() {
                    requestPermissionsAndEdit(item);
                }
            }, new Action() {
                @Override
                public void run() {
                    clearEditSession();
                }
            });
        }

        /**
         * Built once per popup: its continue button dismisses the popup, records that the overlay
         * was seen, and then starts the checks.
         */
        private OnboardingView getOnboardingView() {
            if (onboardingView == null) {
                onboardingView = new OnboardingView(getContext());
                onboardingView.getBackgroundImage().setImageResource(R.drawable.open_edit_save_onboarding);
                onboardingView.getBodyText().setText(R.string.edit_onboarding_text);
                onboardingView.getActionButton().setText(R.string.continue_text);
                onboardingView.getActionButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getEditPopup().dismiss();
                        SkydroidSettings.getInstance().dismissEditSaveOverlay();
                        checkAndEdit();
                    }
                });
            }

            return onboardingView;
        }

        /**
         * The dismiss listener nulls both popup and onboarding view, so the next edit builds them
         * again.
         */
        private SlidingPopupWindow getEditPopup() {
            if (editPopup == null) {
                editPopup = new SlidingPopupWindow(getContext());
                editPopup.setSlidingContent(getOnboardingView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                editPopup.setOutsideClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getEditPopup().dismiss();
                    }
                });
                editPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        editPopup = null;
                        onboardingView = null;
                    }
                });
            }
            return editPopup;
        }

        private void requestPermissionsAndEdit(final DocumentItem item) {
            // Reading storage is required before the editor opens; a rejection, permanent or not,
            // ends the session.
            ForegroundPermissionsChecker.Builder.of(getContext())
                    .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                        @Override
                        public void onPermissionGranted() {
                            launchEditor(item);
                        }
                    })
                    .setRejectedListener(new ForegroundPermissionsChecker.PermissionRejectedListener() {
                        @Override
                        public void onPermissionRejected(boolean permanent) {
                            clearEditSession();
                        }
                    }).buildAndCheckReadStoragePermission();
        }

        /**
         * The cluster's view id is optional and may be null. The editor opens only from an
         * AbstractSkydroidActivity context, and the session clears when editing finishes.
         */
        private void launchEditor(final DocumentItem item) {
            ViewCluster cluster = delegate.getCluster();
            ViewId viewId = null;
            if (cluster != null) {
                viewId = cluster.getViewId();
            }
            AbstractAnalyticsEvent.Source source = AbstractAnalyticsEvent.Source.fromCategoryGroup(delegate.getCategoryGroup());

            Context ctx = getContext();
            if (ctx instanceof AbstractSkydroidActivity) {
                AbstractSkydroidActivity activity = (AbstractSkydroidActivity) ctx;
                DocumentIntentLauncher.getInstance().editDocument(activity, item, viewId, source, allowUnsupported, new Action() {
                    @Override
                    public void run() {
                        UpLog.debug(LOG_TAG, "editing has been finished");
                        clearEditSession();
                    }
                });
                // Logged right after the editor launch request, not when editing completes.
                FileEditActionsAnalyticsEvent.logFileOpened(item, source);
            }
        }
    }

    /**
     * Ends the current edit flow by dropping the session.
     */
    private void clearEditSession() {
        UpLog.debug(LOG_TAG, "destroyEditSession");
        this.editSession = null;
    }

    /**
     * Added lazily as the top child of this layout, so it covers the header and button bar once
     * created.
     */
    final UpDialogView getDialogView() {
        if (dialogView == null) {
            dialogView = new UpDialogView(getContext());
            addView(dialogView);
        }

        return dialogView;
    }

    /*
     * Analytics
     */

    private void recordAnalytics(DocumentItem documentItem, boolean start) {
        // Every view is logged as content consumption, and it is also logged as a consumed search
        // result when the delegate reports an active search.
        AbstractAnalyticsEvent.Source source = AbstractAnalyticsEvent.Source.fromCategoryGroup(delegate.getCategoryGroup());

        // Consume content - documents
        ConsumeContentAnalyticsEvent.logViewContent(documentItem, start, source);

        if (delegate instanceof SearchDelegate && ((SearchDelegate) delegate).isSearching()) {
            // Consume content - search
            SearchAnalyticsEvent.consumeSearchResult(source, documentItem, ((SearchDelegate) delegate).getSearchResults().getAttribute(),
                    ((SearchDelegate) delegate).getSearchIndex());
        }
    }

    /*
     * Scaling/Zoom
     */

    public boolean isPageScaled() {
        // Returns the page's own back handling result. handleBackPressed treats true as consumed
        // and keeps the pager open.
        ContainerPageView child = getPagerChild();
        if (child != null) {
            return child.handleBackPress();
        } else {
            return false;
        }
    }

    /*
     * Restore Original
     */

    private class RevisionHistoryTask extends SkydroidAsyncTask {
        /**
         * Background lookup of the item's original revision; the result is applied only if the
         * item is still current.
         */
        private final DocumentItem document;

        private RevisionHistoryTask(DocumentItem document) {
            this.document = document;
        }

        /**
         * Runs on the background executor; the params are the empty Void array passed by
         * loadRevisionHistory.
         */
        @Override
        protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) {
            return findOriginal(valvavan, (Void[]) params);
        }

        protected Optional<DocumentItem> findOriginal(SkydroidValvavan valvavan, Void... voids) {
            return SingleFilePagerView.this.findOriginalDocument(this.document, valvavan);
        }

        protected void onHistoryLoaded(Optional<DocumentItem> maybeOriginalDocument) {
            // Guards against a stale result: if the user paged away before the lookup finished,
            // the result is dropped.
            if (this.document.equals(getCurrentDocumentItem())) {
                originalItem = maybeOriginalDocument;
                if (maybeOriginalDocument.isPresent()) {
                    updateButtons();
                } else {
                    UpLog.debug(LOG_TAG, "do not support revert to original");
                }
            }
        }

        @Override
        protected void onSuccess(Object o) {
            onHistoryLoaded((Optional<DocumentItem>) o);
        }
    }

    /**
     * Restarts the lookup for each newly shown item, first cancelling any lookup still running for
     * the previous one.
     */
    private void loadRevisionHistory(DocumentItem document) {
        if (null == document) {
            return;
        }

        if (this.revisionHistoryTask != null && !this.revisionHistoryTask.isCancelled()) {
            this.revisionHistoryTask.cancelWithCallback();
            this.revisionHistoryTask = null;
        }

        this.revisionHistoryTask = new RevisionHistoryTask(document);
        this.revisionHistoryTask.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
    }

    /**
     * Fetches the revision history for the document and branch. On UpException it logs and returns
     * null, which findOriginalDocument treats as "no original".
     */
    private List<DocumentQueryResult> queryRevisions(DocumentItem document, SkydroidValvavan valvavan) {
        UpLog.debug(LOG_TAG, "try to do history revision query for [" + document + "]");
        DocumentQuery query = DocumentQuery.builderForRevisionHistory(document.getViewId(), document.getUpDocument().getDocumentId(), document.getUpDocument().getBranchId()).build(valvavan.getSession());

        List<DocumentQueryResult> documentQueryResults = null;
        try {
            documentQueryResults = query.fetchDefault();
            UpLog.debug(LOG_TAG, "history query has [" + (documentQueryResults == null ? -1 : documentQueryResults.size()) + "] revisions");
        } catch (UpException e) {
            UpLog.warn(LOG_TAG, "not able to do revision history query for [" + document + "]", e);
        }

        return documentQueryResults;
    }

    /**
     * Returns absent for items without a parent revision, or with fewer than two revisions.
     * Otherwise it returns the first root revision that is not the head's merge base.
     */
    private Optional<DocumentItem> findOriginalDocument(final DocumentItem item, SkydroidValvavan valvavan) {
        // Return an absent optional if the document doesn't have a parent revision.
        if (item.getParentRevisionId() == null) {
            UpLog.debug(LOG_TAG, "the document does not have parent [" + item + "]");
            return Optional.absent(); // we do not have parent revision information, so we can not support restore feature
        }

        List<DocumentQueryResult> documentQueryResults = queryRevisions(item, valvavan);

        // If more than one revision can be found, find the original. Otherwise, return an absent optional.
        if (documentQueryResults != null && documentQueryResults.size() > 1) {
            // The first result is read as the head revision; its merge base marks the root
            // revision that must not be offered as the original.
            RevisionId mergeBaseRevisionIdForHeadDocument = documentQueryResults.get(0).getTyped(MetadataKey.MERGE_BASE_REVISION_ID, RevisionId.class,
                    null);
            UpLog.debug(LOG_TAG, "history document result, " + "mergeBaseRevisionIdForHeadDocument [" + mergeBaseRevisionIdForHeadDocument + "]");

            for (DocumentQueryResult revisionDocument : documentQueryResults) {
                RevisionId parentRevisionId = revisionDocument.getTyped(MetadataKey.PARENT_REVISION_ID, RevisionId.class, null);
                UpLog.debug(LOG_TAG, "history document result, " + "parentRevisionId [" + parentRevisionId + "]");

                // A revision without a parent is a root. The first root that differs from the
                // merge base becomes the original, as a new item in the same view.
                if (parentRevisionId == null) { // the root document
                    RevisionId revisionId = revisionDocument.getRevisionId();
                    if (mergeBaseRevisionIdForHeadDocument != null && mergeBaseRevisionIdForHeadDocument.equals(revisionId)) {
                        UpLog.debug(LOG_TAG, "history document result, " + "mergeBaseRevisionIdForHeadDocument [" + mergeBaseRevisionIdForHeadDocument + "], revisionId [" + revisionId + "]");
                        continue; // this is HEAD, not ORIGINAL
                    }
                    DocumentItem originalItem = DocumentItemFactory.getInstance().createFromDocumentResult(revisionDocument, item.getViewId());
                    UpLog.debug(LOG_TAG, "history document result, *** found original document [" + originalItem + "]");
                    return Optional.of(originalItem);
                }
            }

            UpLog.debug(LOG_TAG, "history document result: we got [" + documentQueryResults.size() + "] documents");
        }

        return Optional.absent();
    }

    /**
     * Clamps value into the range from minValue to maxValue. For example, clamp(200, -128, 128)
     * gives 128 and clamp(-5, 0, 1) gives 0.
     */
    private static float clamp(float value, float minValue, float maxValue) {
        float returnValue = value;
        if (returnValue < minValue) {
            returnValue = minValue;
        }
        if (returnValue > maxValue) {
            returnValue = maxValue;
        }
        return returnValue;
    }

    /**
     * Returns this view.
     *
     * @return This instance of {@link SingleFilePagerView}.
     */
    public View getView() {
        // Lets callers treat this overlay as a plain View, as attachTo does when adding it.
        return this;
    }

    /**
     * Reverts the given document through the operations manager in the background and returns the
     * resulting document, logging success or failure.
     */
    static final class RevertDocumentSkydroidTask extends SkydroidAsyncTask {
        private static final String LOG_TAG = "RevertDocumentSkydroidTask";
        final private DocumentItem document;

        public RevertDocumentSkydroidTask(DocumentItem document) {
            this.document = document;
        }

        @Override
        protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) {
            // The caller passes no arguments (an Object[0], which is no Void[]); revertDocument uses none.
            return this.revertDocument(valvavan);
        }

        protected UpDocument revertDocument(SkydroidValvavan valvavan, Void... voids) {
            UpLog.debug(LOG_TAG, "I am trying revert the document [" + document + "]");

            // The revert is reported as a single foreground, manual, file upload whose size is the
            // document's payload size.
            final ActivityContext.Upload upload = buildUpload(valvavan);
            final RevertDocumentTask revertDocumentTask = valvavan.getOperationsManager().revertDocument(this.document.getUpDocument(), this.document.getViewId(), upload);

            return getRevertedDocument(revertDocumentTask);
        }

        private ActivityContext.Upload buildUpload(SkydroidValvavan valvavan) {
            final UploadGroupId uploadGroupId = UploadGroupId.generate();
            final ActivityContext.FileCategory category = ActivityContext.FileCategory.FILE;
            final UploadType uploadType = UploadType.FOREGROUND;
            final ImportSourceType origin = ImportSourceType.MANUAL;
            final long count = 1;
            final long totalSizeBytes = this.document.getPayloadSize();

            return valvavan.getSession().getActivityContextFactory().createUpload(category, uploadGroupId, uploadType, origin, count, totalSizeBytes, true, true);
        }

        private UpDocument getRevertedDocument(RevertDocumentTask revertDocumentTask) {
            return revertDocumentTask.getDocument();
        }

        @Override
        protected void onSuccess(Object o) {
            this.onRevertSuccess((UpDocument) o);
        }

        protected void onRevertSuccess(UpDocument upDocument) {
            // Passes the reverted document on to the base success handling before logging it.
            super.onSuccess(upDocument);

            UpLog.debug(LOG_TAG, "I have reverted the document and the result is [" + upDocument + "]");
        }

        @Override
        protected void onError(Exception exception) {
            super.onError(exception);

            UpLog.debug(LOG_TAG, "I'm failed to revert the document [" + exception + "]");
        }
    }

    private static final class EditUnsupportedFormatChecker {
        /**
         * With no activity or item, only the cancel action runs. Without allowUnsupported, or when
         * no conversion is needed, the consumer gets false. Only files that need conversion get
         * the confirmation dialog.
         */
        static void checkFormat(boolean allowUnsupported, FragmentActivity activity,
                                final DocumentItem documentItem, final Consumer<Boolean> resolutionCheckedConsumer,
                                final Action cancelAction) {
            if (activity == null || documentItem == null) {
                if (cancelAction != null) {
                    try {
                        cancelAction.run();
                    } catch (Exception e) {
                        UpLog.warn(LOG_TAG, "checkUnsupportedFormatAndShowDialogIfNecessary", e);
                    }
                }
            } else if (!allowUnsupported) {
                if (resolutionCheckedConsumer != null) {
                    try {
                        resolutionCheckedConsumer.accept(false);
                    } catch (Exception e) {
                        UpLog.debug(LOG_TAG, "checkUnsupportedFormatAndShowDialogIfNecessary", e);
                    }
                }
            } else if (PhotoEditorHelper.needsConversion(documentItem)) {
                showWrongTypeDialog(activity, resolutionCheckedConsumer, cancelAction);
            } else {
                if (resolutionCheckedConsumer != null) {
                    try {
                        resolutionCheckedConsumer.accept(false);
                    } catch (Exception e) {
                        UpLog.debug(LOG_TAG, "checkUnsupportedFormatAndShowDialogIfNecessary", e);
                    }
                }
            }
        }

        /**
         * Continue passes true to the consumer and cancel runs the cancel action. Exceptions
         * thrown by either callback are logged rather than rethrown.
         */
        private static void showWrongTypeDialog(final FragmentActivity activity,
                                                final Consumer<Boolean> resolutionCheckedConsumer, final Action cancelAction) {
            AlertHelper.showConfirmationDialog(activity,
                    activity.getResources().getString(R.string.edit_not_supported_not_proper_type_content_confirmation_title),
                    activity.getResources().getString(R.string.edit_not_supported_not_proper_type_content_confirmation),
                    activity.getResources().getString(R.string.continue_text),
                    activity.getResources().getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resolutionCheckedConsumer != null) {
                                try {
                                    resolutionCheckedConsumer.accept(true);
                                } catch (Exception e) {
                                    UpLog.warn(LOG_TAG, "proceedWithUnsupportedFormatConfirmation", e);
                                }
                            }
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cancelAction != null) {
                                try {
                                    cancelAction.run();
                                } catch (Exception e) {
                                    UpLog.warn(LOG_TAG, "proceedWithUnsupportedFormatConfirmation", e);
                                }
                            }
                        }
                    });
        }
    }

    private static final class EditUnsupportedResolutionChecker {
        /**
         * Same structure as the format check, except that it asks whether the image needs resizing
         * and shows the too-big dialog.
         */
        static void checkResolution(boolean allowUnsupported, FragmentActivity activity,
                                    final DocumentItem documentItem, final Consumer<Boolean> resolutionCheckedConsumer,
                                    final Action cancelAction) {
            if (activity == null || documentItem == null) {
                if (cancelAction != null) {
                    try {
                        cancelAction.run();
                    } catch (Exception e) {
                        UpLog.warn(LOG_TAG, "checkUnsupportedResolutionAndShowDialogIfNecessary", e);
                    }
                }
            } else if (!allowUnsupported) {
                if (resolutionCheckedConsumer != null) {
                    try {
                        resolutionCheckedConsumer.accept(false);
                    } catch (Exception e) {
                        UpLog.warn(LOG_TAG, "checkUnsupportedResolutionAndShowDialogIfNecessary", e);
                    }
                }
            } else if (PhotoEditorHelper.needsResize(documentItem)) {
                showTooBigDialog(activity, resolutionCheckedConsumer, cancelAction);
            } else {
                if (resolutionCheckedConsumer != null) {
                    try {
                        resolutionCheckedConsumer.accept(false);
                    } catch (Exception e) {
                        UpLog.warn(LOG_TAG, "checkUnsupportedResolutionAndShowDialogIfNecessary", e);
                    }
                }
            }
        }

        /**
         * Same two outcomes as the format dialog, with the too-big strings.
         */
        private static void showTooBigDialog(final FragmentActivity activity, final Consumer<Boolean> resolutionCheckedConsumer, final Action cancelAction) {
            AlertHelper.showConfirmationDialog(activity,
                    activity.getResources().getString(R.string.edit_not_supported_too_big_content_confirmation_title),
                    activity.getResources().getString(R.string.edit_not_supported_too_big_content_confirmation),
                    activity.getResources().getString(R.string.continue_text),
                    activity.getResources().getString(R.string.cancel),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (resolutionCheckedConsumer != null) {
                                try {
                                    resolutionCheckedConsumer.accept(true);
                                } catch (Exception e) {
                                    UpLog.warn(LOG_TAG, "proceedWithUnsupportedResolutionConfirmation", e);
                                }
                            }
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (cancelAction != null) {
                                try {
                                    cancelAction.run();
                                } catch (Exception e) {
                                    UpLog.warn(LOG_TAG, "proceedWithUnsupportedResolutionConfirmation", e);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Static helper that lets owners edit at once and asks other users to confirm before editing
     * someone else's file.
     */
    static final class OwnerChecker {
        private OwnerChecker() {
            // Not called.
        }

        /**
         * With no activity or item it cancels. An owner proceeds without a prompt, and anyone else
         * goes through confirmSharedOpen.
         */
        static void checkOwner(FragmentActivity activity, final DocumentItem documentItem, final Action proceedAction, final Action cancelAction) {
            if (activity == null || documentItem == null) {
                if (cancelAction != null) {
                    try {
                        cancelAction.run();
                    } catch (Exception e) {
                        UpLog.warn(LOG_TAG, "checkOwnerAndShowDialogIfNecessary", e);
                    }
                }
            } else if (isOwner(documentItem)) {
                if (proceedAction != null) {
                    try {
                        proceedAction.run();
                    } catch (Exception e) {
                        UpLog.debug(LOG_TAG, "checkOwnerAndShowDialogIfNecessary", e);
                    }
                }
            } else {
                confirmSharedOpen(activity, documentItem, proceedAction, cancelAction);
            }
        }

        /**
         * Compares the item's owner id with the session's user id; any exception during the check
         * counts as not the owner.
         */
        private static boolean isOwner(final DocumentItem documentItem) {
            boolean isOwner;
            try {
                isOwner = SkydroidValvavan.doWithSessionOrThrow((valvavan, ignore) -> documentItem.getOwnerId().equals(valvavan.getUserId()));
            } catch (Exception e) {
                isOwner = false;
                UpLog.warn(LOG_TAG, "Failed to check if current user is initiator", e);
            }

            return isOwner;
        }

        /**
         * Loads the owner's user info to name them in the confirmation. A load failure shows an
         * error alert and cancels.
         */
        private static void confirmSharedOpen(final FragmentActivity activity, final DocumentItem documentItem, final Action proceedAction, final Action cancelAction) {
            UserInfoCache.obtainUsersAsyncWithDefaultValvavan(Lists.newArrayList(documentItem.getOwnerId()), documentItem.getViewId(),
                    new UserInfoCache.OnUsersLoaded() {
                        @Override
                        public void onFailed(Exception e) {
                            UpLog.warn(LOG_TAG, "Failed to load document contributor's user info");
                            AlertHelper.showAlert(activity, activity.getResources().getString(R.string.error),
                                    activity.getResources().getQuantityString(R.plurals.error_download_failed, 1),
                                    activity.getResources().getString(android.R.string.ok));
                            if (cancelAction != null) {
                                try {
                                    cancelAction.run();
                                } catch (Exception inner) {
                                    UpLog.debug(LOG_TAG, "onFailed, proceedWithConfirmation", inner);
                                }
                            }
                        }

                        @Override
                        public void onLoaded(List<UserInfo> userInfo) {
                            // The dialog uses the first returned user's first name and the item's
                            // lowercase type name.
                            if (userInfo != null && !userInfo.isEmpty()) {
                                String owner = userInfo.get(0).getFirstName();
                                AlertHelper.showConfirmationDialog(activity,
                                        activity.getResources().getString(R.string.open_shared_content_confirmation_title, documentItem.getTypeCategory().getReadableName().toLowerCase(), owner),
                                        activity.getResources().getString(R.string.open_shared_content_confirmation, owner),
                                        activity.getResources().getString(R.string.continue_text),
                                        activity.getResources().getString(R.string.cancel),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (proceedAction != null) {
                                                    try {
                                                        proceedAction.run();
                                                    } catch (Exception e) {
                                                        UpLog.debug(LOG_TAG, "confirmCallback, proceedWithConfirmation", e);
                                                    }
                                                }
                                            }
                                        },
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (cancelAction != null) {
                                                    try {
                                                        cancelAction.run();
                                                    } catch (Exception inner) {
                                                        UpLog.debug(LOG_TAG, "cancelCallback, proceedWithConfirmation", inner);
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                // An empty or null user list is handled as a failure, so the user
                                // sees the error alert and the edit is cancelled.
                                this.onFailed(null);
                            }
                        }
                    });
        }
    }
}
