/*
 * Builds a custom action bar from an inflated layout. It has a title area with an optional icon,
 * glyph or indicator text, a primary text or icon action button, a secondary button and an
 * overflow menu button. Actions come either from a multi-choice manager, which wraps each option
 * in a selection listener, or from a click delegate, and the constructors require one of the two.
 * Setters store integer options for the primary, secondary and overflow slots, and
 * setActionPanelVisibility, setSelectionUI and setOfflineMode replay those stored options to
 * rebuild the buttons. While attached to a window the view listens on the event bus for offline
 * events, and it creates the overflow menu lazily, refreshing it with the stored overflow option
 * and current style on each access.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.MenuStyle;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.menu.EnterSelectionOnClickListener;
import com.valvavan.skydroid.ui.menu.LaunchImportOnClickListener;
import com.valvavan.skydroid.ui.menu.UpMenuItem;
import com.valvavan.skydroid.ui.menu.UpOverflowMenu;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.Preconditions;

/**
 * This class serves at a basis to extend our global custom actionbar.
 */
public class UpActionBarCustomView extends LinearLayout implements SelectionActionBarView {
    /**
     * Static, so one instance serves every bar; setDisabledActionButtonText installs it so a tap
     * on the disabled button runs nothing.
     */
    private final static View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {}
    };

    /**
     * The glyphs that can be shown with the title.
     */
    public enum ArrowGlyph {
        /**
         * SEARCH and the CLOSE and PLUS glyphs draw into the bordered icon view, DOWN_ARROW and
         * UP_ARROW use the separate arrow image, AB_UP puts a drawable at the start of the title
         * text, and GONE clears the icon and arrow images.
         */
        SEARCH,
        DOWN_ARROW,
        UP_ARROW,
        AB_UP,
        GONE,
        CLOSE_GRAY,
        CLOSE_WHITE,
        CLOSE_DARK,
        PLUS}

    private CategoryGroup categoryGroup;
    private UpTextView subtitleView;
    private View iconBorder;
    private UpTextView secondaryActionButton;
    private LinearLayout contentContainer;
    private ViewGroup actionsContainer;
    protected LinearLayout titleTouchTarget;
    protected UpTextView titleView;
    protected UpTextView actionButton;
    protected ImageButton overflowButton;
    /**
     * Starts as UNDEFINED so that the setStyle(LIGHT) call in initViews differs from it and is not
     * skipped by setStyle's equality check.
     */
    protected MenuStyle style = MenuStyle.UNDEFINED;
    private ImageButton actionIconButton;
    private UpMultiChoiceManager multiChoiceManager;
    private View overflowDivider;
    private View leftActionDivider;
    private TextView indicatorText;
    private ImageView icon;
    private ImageView activityFeedArrow;
    /**
     * Last glyph passed to setIcon; setTitleViewEnabled reads it to swap the plus icon for its
     * disabled variant.
     */
    private ArrowGlyph glyph = ArrowGlyph.GONE;

    /**
     * The three option fields keep the last values set for the primary, secondary and overflow
     * slots. setActionPanelVisibility(true) replays them, showOfflineState and hasInfoOption read
     * the primary and overflow values, and getMenuSafe passes the overflow value to the menu. All
     * start at 0, which means an empty slot.
     */
    private int actionButtonOption;
    private int secondaryOption;
    private int overflowOption;

    /**
     * Set only by the delegate constructor; the other constructors leave it null and rely on the
     * multi-choice manager instead.
     */
    private UpOverflowMenu.ClickDelegate clickDelegate;


    /**
     * Initializes a menu backed by a multi-choice manager.
     */
    public UpActionBarCustomView(final Context context, final UpMultiChoiceManager multiChoiceManager,
        CategoryGroup categoryGroup) {
        super(context);
        this.multiChoiceManager = multiChoiceManager;
        this.categoryGroup = categoryGroup;
        // Runs after both fields are assigned because the precondition in initViews reads them.
        this.initViews(context);
    }


    /**
     * Initializes a menu whose actions are provided by a click delegate.
     */
    public UpActionBarCustomView(final Context context,
            final UpOverflowMenu.ClickDelegate clickDelegate) {
        super(context);
        this.clickDelegate = clickDelegate;
        // The delegate form has no category argument, so it uses the same default group as the
        // two-argument manager constructor; the group later picks the bar height and the share
        // analytics source.
        this.categoryGroup = CategoryGroup.PHOTOS_AND_VIDEOS;
        this.initViews(context);
    }

    /**
     * Initializes a menu backed by a multi-choice manager for the photos and videos category group.
     */
    public UpActionBarCustomView(final Context context,
            final UpMultiChoiceManager multiChoiceManager) {
        // Leaves clickDelegate null, so a null manager here fails the precondition in initViews.
        this(context, multiChoiceManager, CategoryGroup.PHOTOS_AND_VIDEOS);
    }

    protected void initViews(final Context context) {
        // At least one action source must exist; createOptionClickListener and getMenuSafe pick
        // whichever of the two is non-null, preferring the manager.
        Preconditions.checkTrue(multiChoiceManager != null || clickDelegate != null, "objects are null");

        // Inflates the layout directly into this LinearLayout, so the findViewById calls below
        // search this view's own children.
        inflate(getContext(), R.layout.view_action_bar_custom_view, this);

        contentContainer = (LinearLayout) findViewById(R.id.contentContainer);

        titleTouchTarget = (LinearLayout) findViewById(R.id.headerTitleTouchTarget);
        titleView = (UpTextView) findViewById(R.id.actionBarTitle);

        subtitleView = (UpTextView) findViewById(R.id.actionBarSubTitle);
        actionIconButton = (ImageButton) findViewById(R.id.actionBarActionIconButton);
        actionButton = (UpTextView) findViewById(R.id.actionBarActionButton);
        leftActionDivider = findViewById(R.id.leftActionDivider);
        secondaryActionButton = (UpTextView) findViewById(R.id.secondaryActionButton);
        overflowDivider = findViewById(R.id.overflowDivider);
        overflowButton = (ImageButton) findViewById(R.id.actionBarOverflow);
        indicatorText = (TextView) findViewById(R.id.actionBarIndicatorText);
        icon = (ImageView) findViewById(R.id.actionBarIcon);
        iconBorder = findViewById(R.id.actionBarIconBorder);
        actionsContainer = (ViewGroup) findViewById(R.id.actionsContainer);

        activityFeedArrow = (ImageView) findViewById(R.id.activityFeedArrow);
        // The icon and its border stay hidden until setIcon or setIndicatorText chooses what the
        // title area shows.
        icon.setVisibility(INVISIBLE);
        iconBorder.setVisibility(INVISIBLE);
        indicatorText.setVisibility(GONE);

        // The overflow click handler goes through getMenuSafe, so the menu is only built on the
        // first tap.
        initOverflowButton(context);
        // Hides every action button; the option fields are still 0 at this point, so nothing needs
        // replaying yet.
        setActionPanelVisibility(false);
        setStyle(MenuStyle.LIGHT);

        // Applies the normal, non-full-screen height, which depends on the category group chosen
        // by the constructor.
        setActionBarLayoutParams(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with onDetachedFromWindow, so offline events reach the bar only
        // while it is attached.
        registerNetworkListener();
    }


    /**
     * Sets the text of the indicator.
     * @param text The indicator text.
     */
    public void setIndicatorText(String text) {
        // The indicator text replaces the icon inside the bordered area, so the border stays
        // visible while the icon is removed from layout.
        indicatorText.setText(text);
        indicatorText.setVisibility(VISIBLE);
        icon.setVisibility(GONE);
        iconBorder.setVisibility(VISIBLE);
    }

    /**
     * Sets the actionbar title icon (with border) and, optionally, the small arrow glyph.
     *
     * @param glyph the glyph to be used.
     */
    public void setIcon(ArrowGlyph glyph) {
        // Stored before the switch so setTitleViewEnabled can react to the current glyph; every
        // case also hides any indicator text.
        this.glyph = glyph;

        indicatorText.setVisibility(GONE);
        switch (glyph) {
            case SEARCH:
                icon.setVisibility(VISIBLE);
                iconBorder.setVisibility(VISIBLE);
                setFitCenterTitleIconDrawable(R.drawable.drilldown_search);
                // Resource id 0 clears the arrow image so only the search icon shows.
                activityFeedArrow.setImageResource(0);
                break;
            case DOWN_ARROW:
                icon.setVisibility(GONE);
                iconBorder.setVisibility(GONE);
                activityFeedArrow.setImageResource(R.drawable.arrow_down);
                break;
            case UP_ARROW:
                icon.setVisibility(GONE);
                iconBorder.setVisibility(GONE);
                activityFeedArrow.setImageResource(R.drawable.arrow_up);
                break;
            case AB_UP:
                icon.setVisibility(GONE);
                iconBorder.setVisibility(GONE);
                // Adds padding between the up drawable and the title text, then places the
                // drawable at the start of the title.
                titleView.setCompoundDrawablePadding(getResources().getDimensionPixelSize(
                        R.dimen.normal_padding));
                titleView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.actionbar_up, 0, 0, 0);
                activityFeedArrow.setImageResource(0);
                break;
            case GONE:
                // Clears the icon image as well as hiding it, so a later VISIBLE call without a
                // new resource shows nothing.
                icon.setImageResource(0);
                icon.setVisibility(GONE);
                iconBorder.setVisibility(GONE);
                activityFeedArrow.setImageResource(0);
                break;
            case CLOSE_GRAY:
                icon.setVisibility(VISIBLE);
                iconBorder.setVisibility(VISIBLE);
                // The close glyphs draw over a transparent background inside the border and also
                // drop any title drawable that AB_UP may have added.
                icon.setBackgroundColor(getResources().getColor(R.color.transparent));
                setFitCenterTitleIconDrawable(R.drawable.close_gray);
                activityFeedArrow.setImageResource(0);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case CLOSE_WHITE:
                icon.setVisibility(VISIBLE);
                iconBorder.setVisibility(VISIBLE);
                icon.setBackgroundColor(getResources().getColor(R.color.transparent));
                setFitCenterTitleIconDrawable(R.drawable.close_white);
                activityFeedArrow.setImageResource(0);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
            case CLOSE_DARK:
                icon.setVisibility(VISIBLE);
                iconBorder.setVisibility(VISIBLE);
                icon.setBackgroundColor(getResources().getColor(R.color.transparent));
                setFitCenterTitleIconDrawable(R.drawable.close_black);
                activityFeedArrow.setImageResource(0);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null );
                break;
            case PLUS:
                icon.setVisibility(VISIBLE);
                // The plus glyph is the only visible icon shown without the border;
                // setTitleViewEnabled swaps its image when the title is disabled.
                iconBorder.setVisibility(GONE);
                icon.setBackgroundColor(getResources().getColor(R.color.transparent));
                setFitCenterTitleIconDrawable(R.drawable.import_plus);
                activityFeedArrow.setImageResource(0);
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                break;
        }

    }

    /**
     * FIT_CENTER scales the whole drawable to fit inside the icon bounds while keeping its aspect
     * ratio.
     */
    private void setFitCenterTitleIconDrawable(int resId) {
        setIconResource(resId, ImageView.ScaleType.FIT_CENTER);
    }

    private void setIconResource(int resId, ImageView.ScaleType scaleType) {
        icon.setImageResource(resId);
        icon.setScaleType(scaleType);
    }

    public void setTitleViewEnabled(boolean enabled) {
        titleTouchTarget.setEnabled(enabled);
        titleView.setEnabled(enabled);

        // Only the plus glyph has a disabled image; other glyphs keep their drawable whatever the
        // enabled state.
        if (glyph == ArrowGlyph.PLUS) {
            setFitCenterTitleIconDrawable(enabled ? R.drawable.import_plus : R.drawable.import_plus_disabled);
        }
    }

    /**
     * Sets the title text.
     */
    public void setText(CharSequence title) {
        titleView.setText(title);
    }


    /**
     * Register a onclick listener with the title view.
     */
    public void setOnTitleClickListener(OnClickListener listener) {
        titleTouchTarget.setOnClickListener(listener);
    }


    /**
     * Runs the title's click action, as a tap on the title does.
     */
    public void performHeaderAction() {
        // Fires whatever listener setOnTitleClickListener registered on the touch target, with the
        // click feedback a real tap would give.
        titleTouchTarget.performClick();
    }

    /**
     * Lays out and redraws the bar after its content changed.
     */
    public void refresh() {
        requestLayout();
        invalidate();
    }

    /**
     * Register a onclick listener with the icon view.
     */
    public void setOnIconClickListener(OnClickListener listener) {
        // Used by initConfirmMenu to make the icon exit multi-selection.
        icon.setOnClickListener(listener);
    }


    public void setActionButtonText(String text) {
        actionButton.setText(text);
        // Setting text always shows and enables the button, whatever state it was in before.
        actionButton.setVisibility(VISIBLE);
        setActionButtonEnabled(true);
    }


    public void setActionButtonEnabled(final boolean enabled) {
        actionButton.setEnabled(enabled);
        // The text color depends on both the enabled flag and the style: LIGHT uses
        // light-background colors and any other style, including UNDEFINED, uses the
        // dark-background ones.
        if (enabled) {
            if (style == MenuStyle.LIGHT) {
                actionButton.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
            } else {
                actionButton.setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
            }
        } else {
            if (style == MenuStyle.LIGHT) {
                actionButton.setTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
            } else {
                actionButton.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
            }
        }
    }


    public void setDisabledActionButtonText(final String text) {
        // setActionButtonText enables the button, so the lines below must disable it again
        // afterward.
        setActionButtonText(text);
        // a no-op listener replaces any previous click action
        actionButton.setEnabled(false);
        actionButton.setOnClickListener(noOpClickListener);
        setActionButtonEnabled(false);
    }


    public void setOnActionButtonClickListener(OnClickListener listener) {
        // The same listener serves the text button and the icon button, so whichever one
        // updateActionButton shows responds to it.
        actionIconButton.setOnClickListener(listener);
        actionButton.setOnClickListener(listener);
        actionButton.setEnabled(true);
        setActionButtonEnabled(true);
    }

    public void setActionPanelVisibility(final boolean visible) {
        if (visible) {
            // The secondary button starts hidden and the primary button and overflow start
            // visible; the replayed option calls below then hide or show each slot according to
            // the stored values.
            actionButton.setVisibility(VISIBLE);
            secondaryActionButton.setVisibility(GONE);
            overflowDivider.setVisibility(VISIBLE);
            overflowButton.setVisibility(VISIBLE);

            // Order matters: updateActionButton may switch to the offline state, and
            // setSecondaryOption and updateOverflowVisibility then adjust what remains; an
            // unsupported stored option throws UnsupportedOperationException from here.
            updateActionButton(actionButtonOption);
            setSecondaryOption(secondaryOption);
            updateOverflowVisibility(overflowOption);

        } else {
            actionButton.setVisibility(GONE);
            secondaryActionButton.setVisibility(GONE);
            overflowDivider.setVisibility(GONE);
            overflowButton.setVisibility(GONE);

            // The info icon button is hidden only on this path, since the visible path lets
            // updateActionButton decide about it.
            actionIconButton.setVisibility(GONE);
        }
    }


    protected void showOfflineState() {
        // Even offline the overflow button is shown whenever the stored overflow option has
        // actions, so menu items stay reachable.
        if (UpOverflowMenu.hasAnyAction(getContext(), overflowOption)) {
            overflowButton.setVisibility(VISIBLE);
        } else {
            overflowButton.setVisibility(GONE);
        }

        // The primary button is reused as a disabled label reading the offline text rather than
        // being hidden.
        actionButton.setText(getResources().getString(R.string.offline));
        actionButton.setVisibility(VISIBLE);

        // The info icon stays only when the stored primary option is the info option.
        actionIconButton.setVisibility(hasInfoOption() ? VISIBLE : GONE);

        secondaryActionButton.setVisibility(GONE);
        leftActionDivider.setVisibility(GONE);
        // Disables the label and gives it the disabled color for the current style.
        setActionButtonEnabled(false);
    }


    private void initOverflowButton(final Context context) {
        OnClickListener onMenuClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap rebuilds the menu's item visibility and style before toggling it open
                // or closed.
                getMenuSafe().toggle();
            }
        };

        overflowButton.setOnClickListener(onMenuClickListener);
    }

    @Override
    public void hide() {
        // Only toggles the overflow menu, and only while its button is visible; the bar's own
        // visibility is left unchanged.
        if (this.overflowButton.getVisibility() == View.VISIBLE) {
            getMenuSafe().toggle();
        }
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    /**
     * Select the action bar to be in selection mode or default mode
     * @param selectMode true to place the UI in selection mode
     */
    public void setSelectionUI(boolean selectMode) {
        if (selectMode) {
            this.showSelectionActions();
            // Hides the overflow button and divider without changing overflowOption, so leaving
            // selection mode restores them.
            updateOverflowVisibility(0);
        }
        else {
            setActionPanelVisibility(true);
        }
    }

    /**
     * Show the actions for selection mode
     */
    private void showSelectionActions() {
        // In selection mode both primary controls are hidden and the secondary button becomes a
        // cancel button.
        actionButton.setVisibility(View.GONE);
        actionIconButton.setVisibility(View.GONE);

        secondaryActionButton.setVisibility(VISIBLE);
        secondaryActionButton.setText(getContext().getString(R.string.cancel));
        // cancelClickListener exits multi-selection, and does nothing when the bar was built with
        // a click delegate.
        secondaryActionButton.setOnClickListener(cancelClickListener);
    }


    /**
     * Get or create the overflow menu lazily, then update its items and style.
     */
    private UpOverflowMenu getMenuSafe() {
        // Created on first use. A manager gives the multi-select menu type, otherwise the delegate
        // drives the menu; initConfirmMenu sets the field early so this branch then keeps the
        // confirm menu.
        if (overflowMenu == null) {
            if (multiChoiceManager != null) {
                overflowMenu = new UpOverflowMenu(getContext(), multiChoiceManager, overflowButton, UpOverflowMenu.Type.MULTISELECT);
            } else {
                overflowMenu = new UpOverflowMenu(getContext(), clickDelegate, overflowButton);
            }
        }

        // Runs on every access, so option and style changes made after creation reach the menu
        // before it is shown.
        overflowMenu.updateItemVisibility(overflowOption);
        overflowMenu.setStyle(this.style);
        return overflowMenu;
    }

    /**
     * Returns the overflow menu item with the given view id.
     */
    public UpMenuItem findMenuItem(final int item) {
        // Building the menu if needed, so it works before the overflow button has ever been
        // tapped.
        return (UpMenuItem) getMenuSafe().findViewById(item);
    }

    /**
     * Sets the primary action button to the specified option. If not specified, the button is hidden.
     */
    public void setActionButtonOption(int option) {
        // Stored even when the device is offline, so the option is reapplied once
        // setActionPanelVisibility(true) or setSelectionUI(false) runs later.
        actionButtonOption = option;

        updateActionButton(option);
    }

    private void updateActionButton(int option) {
        UpTextView actionButton = this.actionButton;
        View.OnClickListener listener = null;

        // Offline, the offline label replaces the option and no listener is attached; the method
        // returns before touching the switch.
        if (!NetworkStateReceiver.isNetworkConnected(getContext())) {
            this.showOfflineState();
            return;
        }

        actionButton.setVisibility(View.VISIBLE);
        this.actionIconButton.setVisibility(View.GONE);
        // Only the single values listed are accepted; a combined value such as 3 (share plus hide)
        // reaches the default branch and throws.
        switch (option) {
            case 0:
                actionButton.setText("");
                // Option 0 empties the slot: no text, no listener and no space taken in the
                // layout.
                actionButton.setOnClickListener(null);
                actionButton.setVisibility(View.GONE);
                return;

            case 1:
                setActionButtonText(getContext().getResources().getString(R.string.menu_share));
                listener = createOptionClickListener(option);
                setOnActionButtonClickListener(listener);

                break;
            case 2:
                setActionButtonText(getContext().getResources().getString(R.string.menu_hide_short));
                listener = createOptionClickListener(option);
                setOnActionButtonClickListener(listener);

                break;
            case 4:
                setActionButtonText(getContext().getResources().getString(R.string.menu_add_to_collection_short));
                listener = createOptionClickListener(option);
                setOnActionButtonClickListener(listener);

                break;
            case 8:
                setActionButtonText(
                        getContext().getResources().getString(R.string.menu_remove_from_collection_short));
                listener = createOptionClickListener(option);
                setOnActionButtonClickListener(listener);

                break;
            case 32:
                setActionButtonText(getResources().getString(R.string.menu_export_short));
                listener = createOptionClickListener(option);
                setOnActionButtonClickListener(listener);

                break;

            // The info option shows the icon button instead of the text button; no listener is set
            // here, so whatever setOnActionButtonClickListener last attached stays on the icon.
            case 0x2000:
                this.actionIconButton.setVisibility(View.VISIBLE);
                this.actionIconButton.setImageResource(R.drawable.info_glyph_black);
                actionButton.setVisibility(View.GONE);
                break;
            default:
                throw new UnsupportedOperationException("MultiSelection option " + option
                        + " not implemented");
        }

    }

    public void setSecondaryOption(int option) {
        // Stored first so setActionPanelVisibility can replay it, even when the offline branch
        // below returns early.
        secondaryOption = option;

        // Offline, the button is disabled but keeps its current visibility and text.
        if (!NetworkStateReceiver.isNetworkConnected(getContext())) {
            secondaryActionButton.setEnabled(false); // offline
            return;
        }

        secondaryActionButton.setVisibility(View.VISIBLE); // online
        switch (option) {
            case 0:
                secondaryActionButton.setText("");
                secondaryActionButton.setOnClickListener(null);
                secondaryActionButton.setVisibility(View.GONE);
                leftActionDivider.setVisibility(View.GONE);
                break;

            // The import option shows the divider before the secondary button and launches the
            // import flow, tagged with the activity source for analytics.
            case 0x4000:
                leftActionDivider.setVisibility(View.VISIBLE);
                secondaryActionButton.setText(getContext().getResources().getString(R.string.menu_import_short));
                secondaryActionButton.setEnabled(true);
                secondaryActionButton.setOnClickListener(new LaunchImportOnClickListener(getContext(), AbstractAnalyticsEvent.Source.ACTIVITY));
                break;

            default:
                // Any value other than 0 or the import option is rejected here.
                throw new UnsupportedOperationException("MultiSelection option " + option
                        + " not implemented");
        }
    }

    /**
     * @param option
     * @return a listener for the option, or null if there is neither a multi-choice manager nor a click delegate
     */
    private View.OnClickListener createOptionClickListener(int option) {
        // With a manager, every option goes through an EnterSelectionOnClickListener built from
        // the manager and the option number.
        if (multiChoiceManager != null) {
            View.OnClickListener listener = null;
            // Only the share option gets the extra listener, which records the share analytics
            // event.
            if (option == 1) { // share
                listener = shareClickListener;
            }

            return new EnterSelectionOnClickListener(multiChoiceManager, option, listener);
        } else if (clickDelegate != null) {
            // With only a delegate, the delegate decides what listener an option gets.
            return clickDelegate.getActionListener(option);
        }
        return null;
    }

    @Override
    public void showActionItem(final int option) {
        // Stored so that getMenuSafe, showOfflineState and setActionPanelVisibility all use the
        // same overflow option later.
        overflowOption = option;
        updateOverflowVisibility(option);
    }

    private void updateOverflowVisibility(final int option) {
        // Zero means no overflow actions; other values still hide both views when UpOverflowMenu
        // reports no actions for the option.
        if (option == 0) { // and you must hide the divider as well.
            overflowDivider.setVisibility(View.GONE);
            overflowButton.setVisibility(View.GONE);
        } else {
            boolean hasActions = UpOverflowMenu.hasAnyAction(getContext(), option);
            overflowDivider.setVisibility(hasActions ? View.VISIBLE : View.GONE);
            overflowButton.setVisibility(hasActions ? View.VISIBLE : View.GONE);
        }
    }

    public LinearLayout getContentContainer() {
        return contentContainer;
    }


    public void setActionBarLayoutParams(boolean layOutInFullScreenMode) {
        // Full-screen mode fills the parent both ways; the other mode fills the width only and
        // uses a fixed height chosen by category group.
        if (layOutInFullScreenMode) {
            // Stretch to fill the parent in both dimensions.
            ViewGroup.LayoutParams params = this.getLayoutParams();

            if (params == null) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            } else {
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            this.setLayoutParams(params);
            // Drops only the horizontal padding of the title target and keeps its vertical
            // padding.
            titleTouchTarget.setPadding(0, titleTouchTarget.getPaddingTop(), 0, titleTouchTarget.getPaddingBottom());

            // Use the large text size for the title and the action button.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.textsize_large));
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.textsize_large));
        } else {
            int height;

            // Height and padding depend on the category group.
            if ((categoryGroup == CategoryGroup.COLLECTION || categoryGroup == CategoryGroup.ACTIVITY)) {
                height = getResources().getDimensionPixelSize(R.dimen.up_and_a_half);
                contentContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.third_up), 0, 0, 0);
            } else {
                height = DisplayHelper.getInstance().getUpSize(getContext());
                contentContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.up_padding_normal), 0, 0, 0);
            }

            // Without a parent, the view is laid out with list view layout params.
            if (this.getParent() == null) {
                AbsListView.LayoutParams params = (AbsListView.LayoutParams) this.getLayoutParams();

                if (params == null) {
                    params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.width = AbsListView.LayoutParams.MATCH_PARENT;
                    params.height = height;
                }

                // Both branches end with full width and the computed height; only the params class
                // differs.
                this.setLayoutParams(params);
            } else { // attached to a parent
                ViewGroup.LayoutParams params = this.getLayoutParams();

                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
                } else {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.height = height;
                }

                this.setLayoutParams(params);
            }

            // Use the large text size for the title and the action button.
            this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.textsize_large));
            this.actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.textsize_large));
        }
    }

    public void registerNetworkListener() {
        // Listens only for NetworkOfflineEvent; the listener calls setOfflineMode with the event's
        // flag.
        SkydroidEventBus.getInstance().register(networkOfflineListener, NetworkOfflineEvent.class);
    }

    public void unregisterNetworkListener() {
        // Uses the same listener instance as registration so the bus can match and remove it.
        SkydroidEventBus.getInstance().unregister(networkOfflineListener, NetworkOfflineEvent.class);
    }

    public void setOfflineMode(final boolean offlineMode) {
        if (offlineMode) {
            this.showOfflineState();
        } else {
            // Going back online rebuilds the bar from the global selection state: the selection
            // layout when selection is enabled, otherwise the stored options.
            this.setSelectionUI(SelectionHelper.getInstance().isSelectionEnabled());
        }
    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Records the share press with a source derived from this bar's category group.
            ShareButtonAnalyticsEvent.pressShare(
                    AbstractAnalyticsEvent.Source.fromCategoryGroup(getCategoryGroup()), false);
        }
    };


    /**
     * Returns whether the primary action is the info option.
     */
    private boolean hasInfoOption() {
        // 0x2000 is the same option value that updateActionButton turns into the info icon button.
        return actionButtonOption == 0x2000;
    }

    private final View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A bar built from a click delegate has no manager, so cancel then does nothing.
            if (multiChoiceManager != null) {
                multiChoiceManager.exitMultiSelection();
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with the registration in onAttachedToWindow so a detached view receives no more
        // offline events.
        unregisterNetworkListener();
    }

    /**
     * Declared with a raw listener type, so the bus calls the SkydroidEvent overload, which casts
     * and forwards to the typed overload below.
     */
    private final SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener = new SkydroidEventListener() {
        @Override
        public void onEvent(SkydroidEvent event) {
            // Registration is only for NetworkOfflineEvent, which is what makes this cast match
            // the events that arrive.
            NetworkOfflineEvent offline = (NetworkOfflineEvent) event;
            onEvent(offline);
        }

        public void onEvent(final NetworkOfflineEvent event) {
            // true switches to the offline state; false restores the selection or normal layout.
            setOfflineMode(event.getOffline());
        }

    };

    public UpTextView getTitleView() {
        return this.titleView;
    }

    public UpTextView getSubtitleView() {
        return subtitleView;
    }

    public UpTextView getActionButton() {
        return this.actionButton;
    }

    public ViewGroup getActionsContainer() {
        return this.actionsContainer;
    }

    /**
     * Used by the share listener to pick the analytics source.
     */
    protected CategoryGroup getCategoryGroup() {
        return this.categoryGroup;
    }

    public void setStyle(MenuStyle style) {
        // Calling with the current style does nothing. UNDEFINED matches neither case, yet when it
        // differs from the current style it is still stored and the action button color is still
        // reapplied.
        if (this.style != style) {
            this.style = style;
            switch (style) {
                case LIGHT:
                    this.setBackgroundResource(R.drawable.floating_header_bg);
                    this.titleView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
                    this.subtitleView.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
                    this.overflowButton.setImageResource(R.drawable.actions_double_arrow_black);
                    this.overflowButton.setBackground(getResources().getDrawable(R.drawable.main_selector));
                    this.actionButton.setBackground(getResources().getDrawable(R.drawable.main_selector));
                    this.titleTouchTarget.setBackground(getResources().getDrawable(R.drawable.main_selector));
                    iconBorder.setBackgroundColor(getResources().getColor(R.color.divider_color_opaque));
                    break;
                case DARK:
                    // The dark style paints a plain overlay color, while the light style uses a
                    // background drawable.
                    this.setBackgroundColor(getResources().getColor(R.color.darker_overlay));
                    this.titleView.setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
                    this.subtitleView.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
                    this.overflowButton.setImageResource(R.drawable.actions_double_arrow_white);
                    this.overflowButton.setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
                    this.titleTouchTarget.setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
                    this.actionButton.setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
                    iconBorder.setBackgroundColor(getResources().getColor(R.color.divider_color_dark));
                    break;
            }
            // the color of disabled buttons depends on the style, so call this again.
            this.setActionButtonEnabled(this.actionButton.isEnabled());
        }
    }

    private UpOverflowMenu overflowMenu;

    /**
     * Creates an action bar whose overflow button opens a confirm menu.
     */
    public static UpActionBarCustomView create(final Context context,
            final UpMultiChoiceManager multiChoiceManager) {
        // Built through the manager constructor, so the precondition has already made sure the
        // manager is non-null.
        UpActionBarCustomView customView = new UpActionBarCustomView(context, multiChoiceManager);
        customView.initConfirmMenu(context);
        return customView;
    }

    /**
     * Makes the icon exit multi-selection and the overflow button open a confirm menu.
     */
    private void initConfirmMenu(final Context context) {
        // The manager is non-null here because this path never sets a click delegate, so the
        // precondition required the manager.
        OnClickListener onExitClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                multiChoiceManager.exitMultiSelection();
            }
        };
        setOnIconClickListener(onExitClickListener);

        // Assigned before any tap so getMenuSafe finds a menu and keeps this confirm-type menu
        // instead of building a multi-select one.
        overflowMenu = new UpOverflowMenu(context, multiChoiceManager, overflowButton, UpOverflowMenu.Type.CONFIRM);
        OnClickListener onMenuClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                overflowMenu.toggle();
            }
        };
        // Replaces the lazy listener from initOverflowButton; this one toggles the confirm menu
        // directly without refreshing its items or style.
        overflowButton.setOnClickListener(onMenuClickListener);
        // Overflow option 0 hides the overflow button and divider until showActionItem is called
        // with a non-zero option.
        showActionItem(0);
    }

    /********
    // implementation of SelectionActionBarView interface
    */
    @Override
    public void setTitle(String title) {
        getTitleView().setText(title);
    }

    @Override
    public void setSelectionCount(int selectionCount) {
        // Zero selected items disables the action button; for example a count of 3 enables it and
        // shows 3 in the formatted title.
        setActionButtonEnabled(selectionCount > 0);
        getTitleView().setText(getResources().getString(R.string.action_bar_share_selected, selectionCount));
        // Builds the overflow menu if it does not exist yet so its labels can reflect the count.
        getMenuSafe().updateItemLabels(selectionCount);
    }

    @Override
    public void addAction(String title, View.OnClickListener listener) {
        // Shows and enables the text button, then attaches the listener to both the text and icon
        // buttons.
        setActionButtonText(title);
        setOnActionButtonClickListener(listener);
    }

    public void applyNavigationBarPadding() {
        // Resets all padding, then insets the side that holds the software navigation bar by the
        // bar's width; NONE and BOTTOM leave the bar flush.
        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {
            case NONE:
            case BOTTOM:
                setPadding(0,0,0,0);
                break;
            case LEFT:
                setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0,0,0);
                break;
            case RIGHT:
                setPadding(0,0,DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;
        }
    }

    /**
     * Each call resets the icon to the dark close glyph before handing the bar out as the
     * selection view.
     */
    @Override
    public View getView() {
        // default selection view state
        setIcon(ArrowGlyph.CLOSE_DARK);

        return this;
    }
}
