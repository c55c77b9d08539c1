/*
 * Builds a vertical list of action items, wraps it in a NestedScrollView and shows that scroll
 * view in a lazily created PopupWindow placed relative to an anchor view. The constructor creates
 * every item once. Callers then use updateItemVisibility with a bit mask and updateItemLabels with
 * a selection count before calling show or toggle. Clicks go either to the UpMultiChoiceManager or
 * to the ClickDelegate, depending on the Type, and each item then dismisses the popup. Style,
 * layout size and width equalization all depend on whether the Type is SINGLE_FILE.
 */
package com.valvavan.skydroid.ui.menu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.NestedScrollView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.manager.UpMultiChoiceManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.ui.MenuStyle;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.List;

/**
 * A popup menu used for presenting additional actions and information about a single item.
 * When used in a multiselect context, this menu can be used to perform actions on multiple
 * selected items.
 */
public class UpOverflowMenu extends LinearLayout {
  private static final String TAG = "UpOverflowMenu";

  /**
   * Supplies click listeners and data when the menu is not backed by a multi-choice manager.
   */
  public interface ClickDelegate {
    /**
     * Looked up at click time for SINGLE_FILE menus, and onClick is called on the result directly,
     * so it must return a listener for every action id whose item can be shown.
     */
    OnClickListener getActionListener(int actionId);

    /**
     * Read only once, while items are built, and only when no multi-choice manager was given; a
     * non-null result switches the import label.
     */
    ViewCluster getViewCluster();

    CategoryGroup getCategoryGroup();
  }

  /**
   * Determines how the menu is laid out and how its actions are dispatched.
   */
  public enum Type {
    /**
     * Action listeners come from EnterSelectionOnClickListener.
     */
    MULTISELECT,
    /**
     * Action listeners call the manager's listener for the action, and are null without a manager.
     */
    CONFIRM,
    /**
     * Fills its parent, keeps a plain color background, stretches items to screen width and
     * dispatches through the ClickDelegate.
     */
    SINGLE_FILE
  }

  /**
   * When non-null it wins over clickDelegate for the view cluster, the category group and the
   * settings action.
   */
  private final UpMultiChoiceManager multiChoiceManager;
  private final Type type;

  private ClickDelegate clickDelegate;

  /**
   * Sole parent of this layout and the popup's content view; an ACTION_UP on it dismisses the
   * popup.
   */
  private NestedScrollView scrollView;
  /**
   * Kept at child index 0 and skipped when updateItemVisibility checks for visible children.
   */
  private View dividerView;

  private PopupWindow popupWindow;

  private UpMenuItem getInfoItem;
  private UpMenuItem shareItem;
  private UpMenuItem inviteItem;
  private UpMenuItem addToCollectionItem;
  private UpMenuItem makeCopyItem;
  private UpMenuItem revertToOriginalItem;
  private UpMenuItem exportItem;
  private UpMenuItem editWithItem;

  private UpMenuItem openWithItem;
  private UpMenuItem importItem;
  private UpMenuItem removeFromCollectionItem;
  private UpMenuItem leaveCollectionItem;
  private UpMenuItem renameCollectionItem;
  private UpMenuItem setAsItem;
  private UpMenuItem saveToDownloadsItem;
  private UpMenuItem hideItem;
  private UpMenuItem unhideItem;
  private UpMenuItem deleteItem;
  private UpMenuItem copyLinkItem;
  private UpMenuItem settingsItem;

  @Nullable private View anchorView;

  /**
   * Starts as UNDEFINED so that the constructor's setStyle(LIGHT) passes the equality check and
   * colors everything.
   */
  private MenuStyle style = MenuStyle.UNDEFINED;

  /**
   * Items in creation order, which is also their on-screen order below the divider.
   */
  private List<UpMenuItem> menuItems = Lists.newArrayList();

  /** Dismiss listener */
  private OnClickListener dismissListener =
      new OnClickListener() {
        @Override
        public void onClick(View v) {
          getPopupWindow().dismiss();
        }
      };

  private UpOverflowMenu(Context context, UpMultiChoiceManager multiChoiceManager,
      ClickDelegate clickDelegate, @Nullable View anchorView, Type type) {
    super(context);

    // At least one source is required because later code dereferences clickDelegate whenever
    // multiChoiceManager is null.
    Preconditions.checkTrue(multiChoiceManager != null || clickDelegate != null,
        "objects must be non-null");

    // scrollView and anchorView must be set before createMenuItems, because each addMenuItem calls
    // getPopupWindow, which builds the popup around scrollView and sizes it from anchorView.
    scrollView = new NestedScrollView(context);
    this.anchorView = anchorView;
    scrollView.addView(this);

    // type and both sources must be assigned before updateLayoutParams and createMenuItems, which
    // branch on them.
    this.multiChoiceManager = multiChoiceManager;
    this.clickDelegate = clickDelegate;
    this.type = type;

    setOrientation(VERTICAL);

    updateLayoutParams();
    createMenuItems();

    // Divider
    dividerView = new View(getContext());
    LayoutParams vg = new LayoutParams(LayoutParams.MATCH_PARENT,
        getResources().getDimensionPixelSize(R.dimen.divider_height));
    dividerView.setLayoutParams(vg);
    // Index 0 puts the divider above the items that were added first.
    addView(dividerView, 0);

    // Touch listener used for dismissing the menu when the user taps outside the menu but within
    // the popup.
    scrollView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
          // The touch is consumed, so a release anywhere on the scroll view closes the popup.
          case MotionEvent.ACTION_UP:
            getPopupWindow().dismiss();
            return true;
        }
        return false;
      }
    });

    // Default to a light menu style.
    setStyle(MenuStyle.LIGHT);
  }

  public UpOverflowMenu(Context context, UpMultiChoiceManager multiChoiceManager,
      View anchorView, Type type) {
    this(context, multiChoiceManager, null, anchorView, type);
  }

  /**
   * Simplified constructor for single-file views.
   */
  public UpOverflowMenu(Context context, ClickDelegate clickDelegate, View anchorView) {
    this(context, null, clickDelegate, anchorView, Type.SINGLE_FILE);
  }

  NestedScrollView getScrollingParent() {
    return scrollView;
  }

  /**
   * Resets the style of this menu and those of its menu items. If the provided style is the
   * same as the existing menu style, no updates are performed.
   *
   * @param style MenuStyle
   */
  public void setStyle(MenuStyle style) {
    // A repeated style returns early without touching items or colors.
    if (this.style != style) {
      this.style = style;
      switch (this.style) {
        case LIGHT:
          setBackgroundColor(getResources().getColor(R.color.white));
          dividerView.setBackgroundColor(getResources().getColor(R.color.divider_color_opaque));
          break;
        case DARK:
          setBackgroundColor(getResources().getColor(R.color.darker_overlay));
          dividerView.setBackgroundColor(getResources().getColor(R.color.divider_color_dark));
          break;
      }

      // For non-single menus the drawable replaces the background color set just above.
      if (type != Type.SINGLE_FILE) {
        setBackgroundResource(R.drawable.overflow_menu_background);
      }

      for (UpMenuItem menuItem : menuItems) {
        menuItem.setStyle(style);
      }
    }
  }

  /**
   * Returns whether the menu was detached, which is true only when its parent is a ViewGroup.
   */
  public boolean removeFromParent() {
    if (getParent() instanceof ViewGroup) {
      ((ViewGroup) getParent()).removeView(this);
      return true;
    }
    return false;
  }

  private void updateLayoutParams() {
    if (type == Type.SINGLE_FILE) {
      // FrameLayout params fit the NestedScrollView parent.
      setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    } else {
      setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * The item receives the current style field and is appended after the existing children.
   */
  private UpMenuItem addMenuItem(@IdRes int id, @StringRes int resId, OnClickListener clickListener) {
    UpMenuItem menuItem = new UpMenuItem(getPopupWindow(), getContext(), id, getLabel(resId), style);
    menuItem.setOnClickListener(clickListener);
    addView(menuItem);
    menuItems.add(menuItem);
    return menuItem;
  }

  /**
   * Creates the UI components for each button and its associated action.
   */
  private void createMenuItems() {
    // Only the list is cleared; views already added stay attached, so this is safe only on a fresh
    // layout.
    menuItems.clear();
    // Every action id passed to createActionListener equals that item's bit in
    // updateItemVisibility, for example 262144 is 0x40000 for get info. Invite, rename, leave and
    // copy link have no listener.
    getInfoItem = addMenuItem(R.id.menu_item_get_info, R.string.menu_get_info, createActionListener(262144));
    inviteItem = addMenuItem(R.id.menu_item_invite, R.string.upshot_invite_confirm, null);
    shareItem = addMenuItem(R.id.menu_item_share, R.string.menu_share, createActionListener(1));
    addToCollectionItem = addMenuItem(R.id.menu_item_add_to_collection, (type == Type.SINGLE_FILE)? R.string.menu_add_to_collection_single : R.string.menu_add_to_collection_long, createActionListener(4));
    renameCollectionItem = addMenuItem(R.id.menu_item_rename_collection, R.string.menu_rename_collection, null);
    makeCopyItem = addMenuItem(R.id.menu_item_make_copy, R.string.menu_make_copy, createActionListener(65536));
    exportItem = addMenuItem(R.id.menu_item_export, R.string.menu_export_long, createActionListener(32));
    editWithItem = addMenuItem(R.id.menu_item_edit_with, R.string.menu_open_for_edit_with, createActionListener(32768));
    openWithItem = addMenuItem(R.id.menu_item_open_with, R.string.menu_open_with, createActionListener(131072));
    setAsItem = addMenuItem(R.id.menu_item_set_as, R.string.menu_set_as, createActionListener(4194304));

    // Without a manager this dereferences clickDelegate, which the constructor's precondition
    // guarantees is present.
    ViewCluster viewCluster = multiChoiceManager != null ?
        multiChoiceManager.getViewCluster() :
        clickDelegate.getViewCluster();

    importItem = addMenuItem(R.id.menu_item_import,
                                          viewCluster != null ? R.string.menu_import_loop : R.string.menu_import,
                                          createImportListener(viewCluster, multiChoiceManager != null ? multiChoiceManager.getCategoryGroup() : clickDelegate.getCategoryGroup()));
    saveToDownloadsItem = addMenuItem(R.id.menu_item_save_to_downloads, R.string.menu_save_to_downloads_long, createActionListener(2097152));
    revertToOriginalItem = addMenuItem(R.id.menu_item_revert_to_original, R.string.menu_revert_to_original, createActionListener(16777216));
    removeFromCollectionItem = addMenuItem(R.id.menu_item_remove_from_collection, (type == Type.SINGLE_FILE)? R.string.menu_remove : R.string.menu_remove_from_collection_long, createActionListener(8));
    leaveCollectionItem = addMenuItem(R.id.menu_item_remove_collection, R.string.menu_leave_collection, null);
    hideItem = addMenuItem(R.id.menu_item_hide, R.string.menu_hide_long, createActionListener(2));
    unhideItem = addMenuItem(R.id.menu_item_unhide, R.string.menu_unhide_long, createActionListener(64));
    deleteItem = addMenuItem(R.id.menu_item_delete, (type == Type.SINGLE_FILE)? R.string.menu_delete_single : R.string.menu_delete_long, createActionListener(128));
    copyLinkItem = addMenuItem(R.id.menu_item_copy_link, R.string.menu_copy_link, null);
    // Null unless a multi-choice manager exists.
    settingsItem = addMenuItem(R.id.menu_item_settings, R.string.menu_settings, getSettingsClickListener());
  }

  private LaunchImportOnClickListener createImportListener(@Nullable ViewCluster viewCluster, CategoryGroup categoryGroup) {
    // The analytics source is derived from the category group, and the listener is given the
    // dismiss listener.
    return new LaunchImportOnClickListener(getContext(), viewCluster, AbstractAnalyticsEvent.Source.fromCategoryGroup(categoryGroup), dismissListener);
  }

  /**
   * Only six labels change. A size of 1 picks singular strings; 0 or 3, for example, keep the long
   * forms.
   */
  public void updateItemLabels(int selectionSize) {
    boolean singleItem = selectionSize == 1;
    addToCollectionItem.setText(singleItem ? R.string.menu_add_to_collection_single : R.string.menu_add_to_collection_long);
    removeFromCollectionItem.setText(singleItem ? R.string.menu_remove : R.string.menu_remove_from_collection_long);
    hideItem.setText(singleItem ? R.string.menu_hide_single : R.string.menu_hide_long);
    unhideItem.setText(singleItem ? R.string.menu_unhide_single : R.string.menu_unhide_long);
    deleteItem.setText(singleItem ? R.string.menu_delete_single : R.string.menu_delete_long);
    saveToDownloadsItem.setText(singleItem ? R.string.menu_save_to_downloads_single : R.string.menu_save_to_downloads_long);
  }

  /**
   * Creates a click listener for the settings action, or null without a multi-choice manager.
   */
  public OnClickListener getSettingsClickListener() {
    if (multiChoiceManager != null) {
      return new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Runs the manager's settings action first and then dismisses the popup; each call
          // builds a new listener.
          multiChoiceManager.getClickListener(
              UpMultiChoiceManager.MODE_SETTINGS_ACTION).onClick(v);
          dismissListener.onClick(v);
        }
      };
    }
    return null;
  }

  /**
   * Creates a listener that runs the given action according to the menu type and then
   * dismisses the menu.
   */
  private OnClickListener createActionListener(final int action) {
    // MULTISELECT passes multiChoiceManager even when it is null, as with the single-file
    // constructor's Type.
    if (type == Type.MULTISELECT) {
      return new EnterSelectionOnClickListener(multiChoiceManager, action, dismissListener);
    } else if (type == Type.SINGLE_FILE) {
      return new OnClickListener() {
        @Override
        public void onClick(View v) {
          // The delegate's listener is fetched on each click, not when the item is created.
          clickDelegate.getActionListener(action).onClick(v);
          dismissListener.onClick(v);
        }
      };
    } else if (multiChoiceManager != null) {
      return new OnClickListener() {
        @Override
        public void onClick(View v) {
          multiChoiceManager.getClickListener(action).onClick(v);
          dismissListener.onClick(v);
        }
      };
    }
    return null;
  }

  /**
   * Updates the visibility of menu items based on the supplied flags.
   *
   * @param flags int
   * @return whether any menu item is visible
   */
  public boolean updateItemVisibility(int flags) {
    // Get info and settings ignore connectivity; every other item needs a network connection.
    boolean networkConnected = NetworkStateReceiver.isNetworkConnected(getContext());

    getInfoItem.setVisibility((flags & 0x40000) > 0 ? VISIBLE : GONE);
    inviteItem.setVisibility(networkConnected && (flags & 0x800) > 0 ? VISIBLE : GONE);
    shareItem.setVisibility(networkConnected && (flags & 1) > 0 ? VISIBLE : GONE);
    addToCollectionItem.setVisibility(networkConnected && (flags & 4) > 0 ? VISIBLE : GONE);
    renameCollectionItem.setVisibility(networkConnected && (flags & 0x100) > 0 ? VISIBLE : GONE);
    removeFromCollectionItem.setVisibility(networkConnected && (flags & 8) > 0 ? VISIBLE : GONE);
    leaveCollectionItem.setVisibility(networkConnected && (flags & 0x400) > 0 ? VISIBLE : GONE);
    makeCopyItem.setVisibility(networkConnected && (flags & 0x10000) > 0 ? VISIBLE : GONE);
    exportItem.setVisibility(networkConnected && (flags & 0x20) > 0 ? VISIBLE : GONE);
    setAsItem.setVisibility(networkConnected && (flags & 0x400000) > 0 ? VISIBLE : GONE);
    openWithItem.setVisibility(networkConnected && (flags & 0x20000) > 0 ? VISIBLE : GONE);
    saveToDownloadsItem.setVisibility(
        networkConnected && (flags & 0x200000) > 0 ? VISIBLE : GONE);
    revertToOriginalItem.setVisibility(
        networkConnected && (flags & 0x1000000) > 0 ? VISIBLE : GONE);
    editWithItem.setVisibility(networkConnected && (flags & 0x8000) > 0 ? VISIBLE : GONE);
    importItem.setVisibility(networkConnected && (flags & 0x4000) > 0 ? VISIBLE : GONE);
    hideItem.setVisibility(networkConnected && (flags & 2) > 0 ? VISIBLE : GONE);
    unhideItem.setVisibility(networkConnected && (flags & 0x40) > 0 ? VISIBLE : GONE);
    deleteItem.setVisibility(networkConnected && (flags & 0x80) > 0 ? VISIBLE : GONE);
    settingsItem.setVisibility((flags & 0x100000) > 0 ? VISIBLE : GONE);
    copyLinkItem.setVisibility(networkConnected && (flags & 0x200) > 0 ? VISIBLE : GONE);

    // Example: offline with flags 0x40001 shows get info only and returns true; offline with flags
    // 1 hides share and returns false.
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) != dividerView && getChildAt(i).getVisibility() == VISIBLE) {
        return true;
      }
    }

    return false;
  }

  /**
   * Applies the same flag and network rules as updateItemVisibility without building a menu, so
   * both must change together.
   */
  public static boolean hasAnyAction(Context context, int flags) {
    if (NetworkStateReceiver.isNetworkConnected(context)) {
      return ((flags & 0x800) > 0) ||
          ((flags & 1) > 0) ||
          ((flags & 4) > 0) ||
          ((flags & 0x100) > 0) ||
          ((flags & 8) > 0) ||
          ((flags & 0x400) > 0) ||
          ((flags & 0x40000) > 0) ||
          ((flags & 0x10000) > 0) ||
          ((flags & 0x20) > 0) ||
          ((flags & 0x400000) > 0) ||
          ((flags & 0x20000) > 0) ||
          ((flags & 0x8000) > 0) ||
          ((flags & 0x200000) > 0) ||
          ((flags & 0x1000000) > 0) ||
          ((flags & 0x4000) > 0) ||
          ((flags & 2) > 0) ||
          ((flags & 0x40) > 0) ||
          ((flags & 0x80) > 0) ||
          ((flags & 0x200) > 0) ||
          ((flags & 0x100000) > 0);
    } else {
      // Offline, only the get info bit 0x40000 and the settings bit 0x100000 count.
      return ((flags & 0x40000) > 0) ||
          ((flags & 0x100000) > 0);
    }
  }

  private String getLabel(int resId) {
    return getResources().getString(resId);
  }

  /** PopupWindow subclass hosting the menu. */
  private class UpPopupWindow extends PopupWindow {
    private UpPopupWindow(View contentView, int width, int height) {
      super(contentView, width, height);
    }
  }

  /** Lazy-loads popup window - does not initialize until requested. */
  private PopupWindow getPopupWindow() {
    // A background drawable combined with outside touchability lets taps outside the window
    // dismiss it.
    if (popupWindow == null) {
      popupWindow = new UpPopupWindow(scrollView,
          LayoutParams.MATCH_PARENT,
          computePopupHeight());
      popupWindow.setBackgroundDrawable(new BitmapDrawable());
      popupWindow.setOutsideTouchable(true);
      popupWindow.setFocusable(true);
      popupWindow.setAnimationStyle(R.style.MenuAnimation);
    } else {
      // Later calls keep the same window and only refresh its height.
      popupWindow.setHeight(computePopupHeight());
    }
    return popupWindow;
  }

  /**
   * Hides the menu while its popup shows, otherwise shows it.
   */
  public void toggle() {
    // Dismisses only when the popup exists and is showing; otherwise it shows the menu.
    if ((popupWindow != null) && popupWindow.isShowing()) {
      popupWindow.dismiss();
    } else {
      show();
    }
  }

  /**
   * Shows this menu anchored to the view supplied during construction.
   */
  public void show() {
    // Without an anchor there is no position to use, so only a warning is logged.
    if (anchorView == null) {
      UpLog.warn(TAG, "show() cannot be called if anchorView is null");
      return;
    }
    final int[] location = new int[2];
    anchorView.getLocationOnScreen(location);
    PopupWindow popupWindow = getPopupWindow();
    // y is the anchor's top minus its height; an anchor at y 500 with height 100 places the popup
    // at 400.
    popupWindow.showAtLocation(anchorView, Gravity.TOP, 0, location[1] - anchorView.getHeight());
    // The menu's width is known only after layout, so horizontal placement waits for the first
    // global layout pass.
    getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // for navigation bar on the left
        setX(location[0] - getWidth() -
            (DisplayHelper.getInstance().getSoftwareNavLocation(getContext()) == DisplayHelper.SoftwareNavLocation.LEFT ? DisplayHelper.getInstance().getNavigationBarWidth(getContext()): 0));

        equalizeItemWidths();
        // Removing itself makes the placement run once per show call.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // dismiss the current popup menu
    getPopupWindow().dismiss();

    // Showing again is posted so that it happens after the configuration change has been applied.
    UiThreadHelper.getInstance().post(() -> show());
  }

  /**
   * Makes all child item widths equal.
   */
  public void equalizeItemWidths() {
    // MIN_VALUE survives only for a non-single menu with no items, in which case no width is set.
    int maxWidth = Integer.MIN_VALUE;
    if (type == Type.SINGLE_FILE) {
      maxWidth = DisplayHelper.getInstance().getScreenSize(getContext()).x;
    } else {
      for (UpMenuItem menuItem : menuItems) {
        // Item widths 200, 340 and 280 make every item 340 wide.
        maxWidth = Math.max(maxWidth, menuItem.getMenuItemWidth());
      }
    }

    if (maxWidth != Integer.MIN_VALUE) {
      for (UpMenuItem menuItem : menuItems) {
        menuItem.setMenuItemWidth(maxWidth);
      }
    }
  }

  /**
   * @return the screen height minus the status bar, the up size and the anchor height, or
   * MATCH_PARENT when there is no anchor
   */
  private int computePopupHeight() {
    if (anchorView != null) {
      // Screen 1920 minus status bar 72, up size 168 and anchor 144 gives 1536.
      return DisplayHelper.getInstance().getScreenSize(getContext()).y
          - DisplayHelper.getInstance().getStatusBarHeight(getContext())
          - DisplayHelper.getInstance().getUpSize(getContext())
          - anchorView.getMeasuredHeight();
    }

    return ViewGroup.LayoutParams.MATCH_PARENT;
  }
}
