/*
 * Adapts an AbstractViewClusterArray into rows of CollectionSelectionView. Each new holder wraps a
 * new view that shares the adapter's selection listener and selectable flag, and binding hands the
 * view the cluster at a position together with that position.
 */
package com.valvavan.skydroid.collections.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.collections.view.CollectionSelectionView;
import com.valvavan.skydroid.data.AbstractViewClusterArray;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

public class ViewClusterSelectionAdapter extends AbstractDataArrayAdapter<ViewCluster> {
  private boolean selectable;
  private int selectedIndex = -1;
  private final int padding;

  public ViewClusterSelectionAdapter(
      Context context,
      AbstractViewClusterArray dataArray,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener,
      boolean selectable) {
    super(context, dataArray, selectionListener);
    this.selectable = selectable;
    // The padding is read once from the collection_selection_padding dimension when the adapter is
    // built.
    this.padding =
        getContext().getResources().getDimensionPixelSize(R.dimen.collection_selection_padding);
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    // viewType is ignored, so every row uses the same view class.
    return new SimpleViewHolder<>(
        new CollectionSelectionView(getContext(), getSelectionListener(), selectable));
  }

  /**
   * getItem comes from AbstractDataArrayAdapter and looks up the cluster for this position in the
   * data array.
   */
  @Override
  public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
    ((CollectionSelectionView) holder.getView()).bind(getItem(position), position);
  }
}
