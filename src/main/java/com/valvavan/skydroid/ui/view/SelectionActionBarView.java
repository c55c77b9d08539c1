package com.valvavan.skydroid.ui.view;

import android.view.View;

/**
 * An action bar view that is used in selection mode.
 */
@Deprecated
public interface SelectionActionBarView {
  /**
   * Update the title of the selection view
   *
   * @param title the title to update to
   */
  void setTitle(String title);

  /**
   * Update the number of items that are selected
   */
  void setSelectionCount(int count);

  /**
   * Add an action with the given title to the action bar
   */
  void addAction(String title, View.OnClickListener clickListener);

  /**
   * Show the action item on the action bar at the given position
   *
   * @param position the position of the action item in the action bar view
   */
  void showActionItem(int position);

  /**
   * Hide the selection action bar view
   */
  void hide();

  /**
   * Show the selection action bar view
   */
  void show();

  /**
   * @return the actual implementation of the SelectionActionBarView
   */
  View getView();
}
