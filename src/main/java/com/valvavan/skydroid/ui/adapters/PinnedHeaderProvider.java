package com.valvavan.skydroid.ui.adapters;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter that provides pinned floating headers.
 */

public interface PinnedHeaderProvider extends Adapter {

  /**
   * Called when the floating header view is clicked.
   *
   * @param header The floating header view
   * @param position The floating header view position
   */
  public void onHeaderClick(View header, int position);
  /**
   * Called when the floating header view gets a long press. The position is the header's position
   * in the list.
   */
  public void onHeaderLongClick(View header, int position);

  /**
   * Determines whether a view is the floating header view.
   *
   * @param v the view that may be the floating header view
   * @return <code>true</code> if the View <tt>v</tt> is the floating header view instance returned by
   * {@link Adapter#getView(int, android.view.View, android.view.ViewGroup)} or false otherwise.
   */
  public boolean isFloatingHeaderView(View v);

  /**
   * @param position
   * @return <code>true</code> if the position should be pinned to the top of the listview.
   */
  public boolean isPinnedHeader(int position);
}
