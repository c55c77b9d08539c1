/*
 * Feeds a horizontal RecyclerView row with the document items of one data array, creating a
 * HorizontalListItemViewGeneric for each holder and binding it to the item at that position.
 * getItemViewType tags loaded audio items with a separate type unless the music style is ALBUM,
 * and getItemIds reports both types, but the holder factory builds the same view class for either.
 * Clicks and long clicks on an item view come back through the shared click listener, which
 * forwards them to the selection listener together with the cluster position given at
 * construction.
 */
package com.valvavan.skydroid.ui.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.view.HorizontalListItemViewGeneric;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

import valvavan.fodos.TypeCategory;

/**
 * The adapter for a horizontal list of mixed files.
 *
 * @param <D> the data array type
 */
public class MixedFilesHorizontalListAdapter<D extends DataArray<DocumentItem>> extends AbstractDataArrayAdapter
    <DocumentItem> {

  /**
   * Both view types come from the class hash code, so they always differ by exactly one.
   */
  private static final int audioViewType = MixedFilesHorizontalListAdapter.class.hashCode();
  private static final int defaultViewType = MixedFilesHorizontalListAdapter.class.hashCode() + 1;
  private static final List<Integer> viewTypes =
      ImmutableList.of(defaultViewType, audioViewType);
  private final Context context;
  private final int clusterPosition;
  private final int thumbnailSize;
  private final int itemStyle;
  private boolean isCompact;
  private MusicStyle musicStyle = MusicStyle.SMALL;

  /**
   * A click passes the data array along through onItemSelectedInArray, while a long click uses
   * onItemSelected without it; both do nothing when no selection listener is set.
   */
  private SelectionHelper.ClusterAdapterItemClickListener
      itemClickListener = new SelectionHelper.ClusterAdapterItemClickListener() {
    @Override
    public void onClusterItemClick(View view, int itemPosition, DocumentItem itemId) {
      if (getSelectionListener() != null) {
        getSelectionListener().onItemSelectedInArray(view, clusterPosition, itemPosition, itemId, getDataArray());
      }
    }

    @Override
    public void onClusterItemLongClick(View view, int itemPosition, DocumentItem itemId) {
      if (getSelectionListener() != null) {
        getSelectionListener().onItemSelected(view, clusterPosition, itemPosition, itemId);
      }
    }
  };

  /**
   * Constructs a new adapter with the specified data array, selection listener, and style.
   *
   * @param context      the context
   * @param dataArray    the data array
   * @param clusterPos   the cluster position where the data array resides in
   * @param listener     the selection listener
   * @param itemStyle    the item style
   */
  public MixedFilesHorizontalListAdapter(Context context, D dataArray, int clusterPos,
      SelectionHelper.OnClusteredItemSelectedListener
      listener, int itemStyle) {
    super(context, dataArray, listener);
    this.context = context;
    clusterPosition = clusterPos;
    thumbnailSize = context.getResources().getDimensionPixelSize(R.dimen.list_item_thumbnail_size);
    this.itemStyle = itemStyle;
    isCompact = CollectionUtils.hasMixedTypeCategories(dataArray);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createSimpleViewHolder(parent, viewType);
  }

  /**
   * Sets the style for music files.
   *
   * @param style the music style
   */
  public void setMusicStyle(MusicStyle style) {
    // Only getItemViewType reads this; ALBUM makes every position use the default view type.
    musicStyle = style;
  }

  @Override
  public int getItemViewType(int position) {
    // The audio type needs all four conditions: an array, loaded children, a style other than
    // ALBUM and an AUDIO item. For example, a loaded audio item under SMALL or LARGE gets
    // audioViewType, while any item in an unloaded array gets defaultViewType.
    if (getDataArray() != null && getDataArray().hasLoadedChildren() && musicStyle != MusicStyle.ALBUM
        && TypeCategory.AUDIO.equals(getDataArray().getDataItem(position).getTypeCategory())) {
      return audioViewType;
    } else {
      return defaultViewType;
    }

  }

  @NonNull @Override public List<Integer> getItemIds() {
    return viewTypes;
  }

  @Override public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent,
      int position) {
    // The viewType argument is ignored, so every holder wraps a new HorizontalListItemViewGeneric
    // that shares the one click listener and the item style from construction.
    return new SimpleViewHolder(new HorizontalListItemViewGeneric(context, itemClickListener, itemStyle));
  }

  @Override public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
    DocumentItem document = getItem(position);
    // The cast holds because createSimpleViewHolder only builds this view class.
    HorizontalListItemViewGeneric itemView = (HorizontalListItemViewGeneric)holder.getView();
    itemView.bind(document, position);

  }

  public enum MusicStyle {
    SMALL, LARGE, ALBUM
  }
}
