/*
 * Bottom action bar for multi-selection. The constructor inflates a fixed set of text buttons and
 * wires each one to a click listener from the UpMultiChoiceManager; the selection owner then
 * drives the bar through setSelectionCount and showActionItem. Whether the buttons are enabled
 * depends on both the selection count and network connectivity, and a weakly registered offline
 * listener re-checks this while the view is attached. Showing and hiding go through a
 * BottomSheetBehavior passed to attachBottomSheet, which must be called before expand or dismiss
 * can move anything. While the bar is shown, a back-press listener on the hosting activity closes
 * it, and orientation or configuration changes re-pad it around the software navigation bar.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * A {@link View} which shows actions once they become available. You can call {@link #expand()}
 * to show the action bar and {@link #dismiss()} to slide the action bar out of view at the bottom
 * of the screen.
 */
public class UpContextualButtonBarView extends LinearLayout implements SelectionActionBarView {

    private final UpTextView shareButton;
    private final UpTextView addToCollectionButton;
    private final UpTextView saveToDownloadsButton;
    private final UpTextView removeFromCollectionButton;
    private final UpTextView deleteButton;
    private final UpTextView countToastView;
    private final LinearLayout buttonContainer;
    /**
     * Supplies the click listeners for the buttons and is fixed at construction.
     */
    private final UpMultiChoiceManager multiChoiceManager;

    /**
     * Null until attachBottomSheet is called; every use checks for null, and isShowing treats null
     * as showing.
     */
    private BottomSheetBehavior<View> bottomSheetBehavior;

    /**
     * Raw-typed anonymous listener, so onEvent receives a plain SkydroidEvent and casts it;
     * onAttachedToWindow registers it only for NetworkOfflineEvent.
     */
    private SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener = new SkydroidEventListener() {

        @Override
        public void onEvent(SkydroidEvent event) {
            onNetworkOfflineEvent((NetworkOfflineEvent) event);
        }

        public void onNetworkOfflineEvent(NetworkOfflineEvent event) {
            // Going offline disables every button; coming back online asks to enable them, and
            // setActionButtonsEnabled still checks that request against current connectivity.
            setActionButtonsEnabled(!event.getOffline());
        }
    };

    /**
     * Added to the orientation singleton on attach and removed on detach, so the padding tracks
     * rotation only while the view is in a window.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener
            = new SkydroidOrientationListener.OrientationListener() {

        @Override
        public void onOrientationChanged(int toOrientation) {
            updateNavigationBarPadding();
        }
    };

    /**
     * Registered with the host activity by expand and removed by dismiss; returning true consumes
     * the back press, so a visible bar is closed instead of the activity handling back.
     */
    private AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener = new AbstractSkydroidBaseActivity.OnBackPressedListener() {

        @Override
        public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
            if (isShowing()) {
                dismiss();
                return true;
            }
            return false;
        }
    };

    public UpContextualButtonBarView(Context context, UpMultiChoiceManager multiChoiceManager) {
        this(context, multiChoiceManager, null);
    }

    public UpContextualButtonBarView(Context context, UpMultiChoiceManager multiChoiceManager,
                                     @Nullable AttributeSet attrs) {
        this(context, multiChoiceManager, attrs, 0);
    }

    public UpContextualButtonBarView(Context context, UpMultiChoiceManager multiChoiceManager,
                                     @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating into this view must happen before the findViewById calls below, which look up
        // the buttons inside the inflated layout.
        inflate(context, R.layout.view_contextual_button_bar, this);
        this.multiChoiceManager = multiChoiceManager;
        countToastView = (UpTextView) findViewById(R.id.countToast);
        buttonContainer = (LinearLayout) findViewById(R.id.buttonContainer);
        shareButton = (UpTextView) findViewById(R.id.menu_item_share);
        addToCollectionButton = (UpTextView) findViewById(R.id.menu_item_add_to_collection);
        saveToDownloadsButton = (UpTextView) findViewById(R.id.menu_item_save_to_downloads);
        removeFromCollectionButton = (UpTextView) findViewById(R.id.menu_item_remove_from_collection);
        deleteButton = (UpTextView) findViewById(R.id.menu_item_delete);

        setOrientation(VERTICAL);
        // Needs multiChoiceManager, so it runs after that field is set.
        setupClickListeners();
    }

    /**
     * These flag values must match the masks in showActionItem, so a button made visible for a
     * flag fires the listener for that same flag.
     */
    private void setupClickListeners() {
        shareButton.setOnClickListener(multiChoiceManager.getClickListener(UpMultiChoiceManager.MODE_SHARE));
        addToCollectionButton.setOnClickListener(multiChoiceManager.getClickListener(UpMultiChoiceManager.MODE_ADD_TO_COLLECTION));
        saveToDownloadsButton.setOnClickListener(multiChoiceManager.getClickListener(UpMultiChoiceManager.MODE_DOWNLOAD));
        removeFromCollectionButton.setOnClickListener(multiChoiceManager.getClickListener(UpMultiChoiceManager.MODE_REMOVE_FROM_COLLECTION));
        deleteButton.setOnClickListener(multiChoiceManager.getClickListener(UpMultiChoiceManager.MODE_DELETE));
    }

    @Override
    public void setTitle(String title) {
        countToastView.setText(title);
    }

    @Override
    public void setSelectionCount(int count) {
        // Zero or a negative count disables the buttons and shows the prompt string. For example,
        // a count of 3 enables them (if connected) and formats 3 into the share-selected title.
        if (count <= 0) {
            setActionButtonsEnabled(false);
            setTitle(getResources().getString(R.string.select_items));
        } else {
            setActionButtonsEnabled(true);
            setTitle(getResources().getString(R.string.action_bar_share_selected, count));
        }
    }

    /**
     * A request to enable is downgraded to disabled when NetworkStateReceiver reports no
     * connection, so buttons are enabled only when both the caller and connectivity allow it;
     * disabling is applied without a check.
     */
    private void setActionButtonsEnabled(boolean enabled) {
        if (enabled) {
            enabled = NetworkStateReceiver
                    .isNetworkConnected(getContext());
        }
        shareButton.setEnabled(enabled);
        addToCollectionButton.setEnabled(enabled);
        saveToDownloadsButton.setEnabled(enabled);
        removeFromCollectionButton.setEnabled(enabled);
        deleteButton.setEnabled(enabled);

        // Text colors are read back from each button's isEnabled, so they must be refreshed after
        // the setEnabled calls above.
        updateTextColors();
    }

    /**
     * Enabled buttons get the normal text color and disabled ones the helper color, so disabled
     * actions look greyed out.
     */
    private void updateTextColors() {
        shareButton.setTextColor(getResources()
                .getColor(shareButton.isEnabled() ? R.color.normal_text_color_light_bg : R.color.helper_text_color_light_bg));
        addToCollectionButton.setTextColor(getResources()
                .getColor(addToCollectionButton.isEnabled() ? R.color.normal_text_color_light_bg : R.color.helper_text_color_light_bg));
        saveToDownloadsButton.setTextColor(getResources()
                .getColor(saveToDownloadsButton.isEnabled() ? R.color.normal_text_color_light_bg : R.color.helper_text_color_light_bg));
        removeFromCollectionButton.setTextColor(getResources()
                .getColor(removeFromCollectionButton.isEnabled() ? R.color.normal_text_color_light_bg : R.color.helper_text_color_light_bg));
        deleteButton.setTextColor(getResources()
                .getColor(deleteButton.isEnabled() ? R.color.normal_text_color_light_bg : R.color.helper_text_color_light_bg));
    }

    @Override
    public void showActionItem(int actionItem) {
        // Each tested bit of actionItem shows one button, and a clear bit hides it. For example,
        // actionItem 9 (1 | 8) shows share and remove-from-collection and hides the other three.
        shareButton.setVisibility((actionItem & 1) > 0 ? VISIBLE : GONE);
        addToCollectionButton.setVisibility((actionItem & 4) > 0 ? VISIBLE : GONE);
        saveToDownloadsButton.setVisibility((actionItem & 0x200000) > 0 ? VISIBLE : GONE);
        removeFromCollectionButton.setVisibility((actionItem & 8) > 0 ? VISIBLE : GONE);
        deleteButton.setVisibility(((actionItem & 0x80) > 0) ? VISIBLE : GONE);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateNavigationBarPadding();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
        SkydroidEventBus.getInstance().registerWeak(networkOfflineListener, NetworkOfflineEvent.class);
    }

    @Override
    protected void onDetachedFromWindow() {
        SkydroidEventBus.getInstance().unregisterWeak(networkOfflineListener, NetworkOfflineEvent.class);
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
        super.onDetachedFromWindow();
    }

    /**
     * Each case sets both the container's padding and this view's padding, which clears whichever
     * side the previous navigation bar position used. A bottom bar pads only the button
     * container's bottom by the bar height, while a side bar pads this whole view on that side by
     * the bar width.
     */
    public void updateNavigationBarPadding() {
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case NONE:
                buttonContainer.setPadding(0, 0, 0, 0);
                setPadding(0, 0, 0, 0);
                break;
            case BOTTOM:
                buttonContainer.setPadding(0, 0, 0,
                        DisplayHelper.getInstance().getNavigationBarHeight(getContext()));
                setPadding(0, 0, 0, 0);
                break;
            case LEFT:
                buttonContainer.setPadding(0, 0, 0, 0);
                setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0, 0, 0);
                break;
            case RIGHT:
                buttonContainer.setPadding(0, 0, 0, 0);
                setPadding(0, 0, DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;
        }
    }

    /**
     * Hideable plus skip-collapsed lets the sheet go straight between expanded and hidden, and it
     * starts hidden until expand is called; the drag callback keeps user drags from moving it.
     */
    public void attachBottomSheet(View bottomSheet) {
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setBottomSheetCallback(new DragDisabledBottomSheetCallback());
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setPeekHeight(-1);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /**
     * Returns true when no sheet is attached, and otherwise for any state other than hidden,
     * including while it is settling.
     */
    public boolean isShowing() {
        return bottomSheetBehavior == null
                || bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Registers the back listener before expanding so that back closes the bar. Only a context
     * that is an AbstractSkydroidBaseActivity gets the listener, and without an attached sheet
     * only the listener step happens.
     */
    public void expand() {
        if (getContext() instanceof AbstractSkydroidBaseActivity) {
            ((AbstractSkydroidBaseActivity) getContext()).addOnBackPressedListener(backPressedListener);
        }
        // show up the menu
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Mirrors expand: drops the back listener, then hides the sheet if one is attached.
     */
    public void dismiss() {
        if (getContext() instanceof AbstractSkydroidBaseActivity) {
            ((AbstractSkydroidBaseActivity) getContext()).removeOnBackPressedListener(backPressedListener);
        }
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    @Override
    public void addAction(String name, View.OnClickListener clickListener) {
        // no-op: the buttons come from the layout and are wired to multiChoiceManager
    }

    @Override
    public void hide() {
        // no-op
    }

    @Override
    public void show() {
        // show maps to expand, while hide is a no-op, so callers use dismiss to close the bar.
        expand();
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Puts the sheet back to expanded as soon as the user starts dragging it.
     */
    class DragDisabledBottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Reads the outer bottomSheetBehavior, which attachBottomSheet sets before installing
            // this callback; other state changes pass through untouched.
            if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
            /*
             No-op added to satisfy API contract.
             */
        }
    }
}
