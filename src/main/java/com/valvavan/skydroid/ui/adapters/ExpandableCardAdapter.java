/*
 * Wraps another section adapter over the same data array and shows it as a card. While collapsed,
 * the card shows only the first sectionType rows, and the last of them becomes a tap-to-expand
 * row. An optional context row can be appended after the content. View types of the expand rows
 * are moved into a separate range by a fixed offset, so the wrapped adapter's own types and the
 * context row type never collide. Holder creation, binding, titles and data events are routed to
 * the wrapped adapter, which does the real work. expand and collapse flip a flag, refresh the
 * wrapped adapter and notify an optional listener with this adapter's hashCode.
 */
package com.valvavan.skydroid.ui.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.analytics.ActivityFeedAnalyticsEvent;
import com.valvavan.skydroid.collections.adapter.ViewClusterSelectionAdapter;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.music.adapter.ArtistAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.ui.view.ClusterContextRowView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * An adapter that will nest {@link #wrappedAdapter} into it's own viewHolder.
 */

public class ExpandableCardAdapter extends AbstractDataArrayAdapter
        implements IExpandableAdapter, IPaginateAdapter {

  /**
   * Fixed view type of the context row, and the last id added to getItemIds.
   */
  private static final int CONTEXT_ROW_VIEW_TYPE = 20002;
  private final AbstractDataArrayAdapter wrappedAdapter;
  /**
   * Starts at 20001 and has the wrapped class's hashCode added, and toExpandedPosition adds 31
   * more. Example: with a hashCode of 1000, wrapped type 5 maps to 20001 + 1000 + 31 + 5 = 21037.
   */
  private int baseOffset = 20001;

  private boolean expanded = false;
  private boolean contextRowVisible = false;
  private boolean collapsible = true;
  /**
   * Number of rows shown while collapsed. getItemCount reads it as the card size, and canExpand
   * compares the wrapped count against it.
   */
  private int sectionType;
  /**
   * Built on the first getItemIds call and reused after that, so view types added later to the
   * wrapped adapter are not picked up.
   */
  private List<Integer> cachedPositions;
  private int extraRowCount = 0;
  private OnAdapterExpandedListener expandListener;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createSimpleViewHolder(parent, viewType);
  }

  private ExpandableCardAdapter(AbstractDataArrayAdapter wrapThis) {
    // Passes on the wrapped adapter's context, data array, listener and view type, so the
    // inherited getters agree with it.
    super(wrapThis.getContext(), wrapThis.getDataArray(), wrapThis.getSelectionListener(), wrapThis.getViewType());
    wrappedAdapter = wrapThis;
    baseOffset += wrapThis.getClass().hashCode();
    applySectionType();

  }


  public static ExpandableCardAdapter wrap(AbstractDataArrayAdapter adapter) {
    return new ExpandableCardAdapter(adapter);
  }

  public static ExpandableCardAdapter wrapWithListener(AbstractDataArrayAdapter adapter, OnAdapterExpandedListener
          listener) {
    return new ExpandableCardAdapter(adapter, listener);
  }

  /**
   * canExpand always returns true here, so the listener hears every expand and collapse, even of
   * short lists.
   */
  public static ExpandableCardAdapter wrapAlwaysExpandable(AbstractDataArrayAdapter wrapThis,
                                                           OnAdapterExpandedListener listener) {
    return new ExpandableCardAdapter(wrapThis, listener) {

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.createSimpleViewHolder(parent, viewType);
      }

      @Override
      public boolean canExpand() {
        return true;
      }
    };
  }

  /**
   * Always reports expanded, so every wrapped row shows. canExpand is false, so expand and
   * collapse never reach the listener.
   */
  public static ExpandableCardAdapter wrapExpandedOnly(AbstractDataArrayAdapter wrapThis, OnAdapterExpandedListener
          listener) {
    return new ExpandableCardAdapter(wrapThis, listener) {

      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.createSimpleViewHolder(parent, viewType);
      }

      @Override
      public boolean isExpanded() {
        return true;
      }

      @Override
      public boolean canExpand() {
        return false;
      }
    };
  }

  private void applySectionType() {
    // Each wrapped adapter class gets a collapsed row count: mosaic and cluster-selection adapters
    // show 2, artist adapters 1, the duplicate-detector wrapper 0, and all others 3.
    if (wrappedAdapter instanceof MosaicAdapter || wrappedAdapter instanceof ViewClusterSelectionAdapter) {
      setSectionType(2);
    } else if (wrappedAdapter instanceof ArtistAdapter) {
      setSectionType(1);
    } else if (wrappedAdapter instanceof UploadDuplicateDetectorWrapperAdapter) {
      setSectionType(0);
    } else {
      setSectionType(3);
    }

  }

  private ExpandableCardAdapter(AbstractDataArrayAdapter wrapThis, OnAdapterExpandedListener listener) {
    this(wrapThis);
    expandListener = listener;
  }

  @Override
  public void onSectionReset() {
    wrappedAdapter.onSectionReset();
  }

  @Override
  public boolean isExpandable() {
    return wrappedAdapter.isExpandable();
  }

  @Override
  public boolean isSelectable() {
    return wrappedAdapter.isSelectable();
  }

  @Override
  public void reload() {
    wrappedAdapter.reload();
  }


  public AbstractDataArrayAdapter getWrappedAdapter() {
    return wrappedAdapter;
  }

  @Override
  public String getSectionTitle() {
    return wrappedAdapter.getSectionTitle();
  }

  @Override
  public void setTitle(String title) {
    wrappedAdapter.setTitle(title);
  }

  public void setContextRowVisible(boolean visible) {
    this.contextRowVisible = visible;
  }

  public boolean isContextRowVisible() {
    return contextRowVisible;
  }

  public void setCollapsible(boolean collapsible) {
    this.collapsible = collapsible;
  }

  @Override
  public boolean isFooterEnabled() {
    return collapsible;
  }

  @Override
  public SelectionHelper.OnClusteredItemSelectedListener getSelectionListener() {
    return wrappedAdapter.getSelectionListener();
  }

  @Override
  public int getViewType() {
    return wrappedAdapter.getViewType();
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    // For an expand-row type, the wrapped adapter builds the holder for the matching original
    // type, and its view is rewrapped in a fresh holder.
    if (isExpandedRow(viewType)) {
      return new SimpleViewHolder(wrappedAdapter.createSimpleViewHolder(parent, toWrappedPosition
              (viewType)).getView());
    } else if (viewType == CONTEXT_ROW_VIEW_TYPE) {
      ClusterContextRowView row = new ClusterContextRowView(getContext());
      row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayHelper.getInstance()
              .getUpSize(getContext())));
      return new SimpleViewHolder<>(row);
    }
    return wrappedAdapter.createSimpleViewHolder(parent, viewType);
  }

  @Override
  public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
    View view = holder.getView();
    int wrappedPosition = holder.getItemViewType();
    // An expand row is bound like a normal wrapped row and then given the collapsed height and the
    // click that expands the card.
    if (isExpandedRow(wrappedPosition)) {
      wrappedAdapter.bindItem(holder, position);
      applyRowLayout(holder);
    } else if (wrappedPosition == CONTEXT_ROW_VIEW_TYPE)  {
      if (view instanceof ClusterContextRowView) {
        ((ClusterContextRowView) view).bindData(wrappedAdapter.getDataArray(), position);
      }
    } else {
      wrappedAdapter.bindItem(holder, position);
    }
  }

  private void applyRowLayout(SimpleViewHolder<? extends View> holder) {
    View view = holder.getView();
    // The height comes from the dimension resource, unless the view implements
    // ICustomExpandableListRow and supplies its own collapsed height.
    int rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen
            .list_item_expandable_row_height);
    if (view instanceof ICustomExpandableListRow) {
      ICustomExpandableListRow row = (ICustomExpandableListRow) view;
      rowHeight = row.getCollapsedHeight();
      row.prepareCollapse();
    }
    ViewGroup.LayoutParams params = view.getLayoutParams();
    if (params == null) {
      view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
    } else {
      params.height = rowHeight;
    }
    // The long-click handler is removed and the click replaced, so tapping the expand row only
    // expands the card.
    view.setOnLongClickListener(null);
    view.setOnClickListener(rowClickListener);
  }

  private View.OnClickListener rowClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View view) {
      expand();
    }
  };

  @Override
  public int getItemViewType(int position) {
    // Example: sectionType 3, 10 wrapped items, collapsed, with the context row visible. The count
    // is 4, position 2 gets the expand-row type, position 3 gets the context row type, and
    // positions 0 and 1 keep the wrapped types.
    if (!isExpanded() && position == getItemCount() - 1 - (isContextRowVisible() ? 1 : 0)) {
      return toExpandedPosition(wrappedAdapter.getItemViewType(position));
    } else if (isContextRowVisible() && position == getItemCount() - 1) {
      return CONTEXT_ROW_VIEW_TYPE;
    } else {
      return wrappedAdapter.getItemViewType(position);
    }
  }

  @NonNull
  @Override
  public List<Integer> getItemIds() {
    if (cachedPositions == null) {
      // The list holds the wrapped adapter's types, then each one shifted to its expand-row type,
      // then the context row type. It is compared against holder view types.
      List<Integer> innerItems = Lists.newArrayList(wrappedAdapter.getItemIds());
      List<Integer> outerItems = Lists.newArrayList();
      for (Integer position : innerItems) {
        outerItems.add(toExpandedPosition(position));
      }
      innerItems.addAll(outerItems);
      innerItems.add(CONTEXT_ROW_VIEW_TYPE);
      cachedPositions = ImmutableList.copyOf(innerItems);
    }
    return cachedPositions;
  }


  private int toExpandedPosition(int originalPosition) {
    return baseOffset + 31 + originalPosition;
  }

  private int toWrappedPosition(int expandedPosition) {
    return expandedPosition - baseOffset - 31;
  }

  public boolean isExpandedRow(int position) {
    // Converts the type back to the original and checks it against the wrapped adapter's types.
    int wrappedPosition = toWrappedPosition(position);
    return wrappedAdapter.getItemIds().contains(wrappedPosition);
  }

  @Override
  public int getItemCount() {
    // Counting has a side effect: a collapsed card with fewer wrapped items than sectionType is
    // marked expanded here. Example: 2 items with sectionType 3 gives 2 rows. With no wrapped
    // items the count is 0 and no context row is added.
    extraRowCount = 0;
     int size = getSectionType();
    int wrapped = wrappedAdapter.getItemCount();
    if (!isExpanded() && wrapped > 0 && wrapped < size) {
      expanded = true;
    } else if (wrapped == 0) {
      return 0;
    }
    // When collapsed, exactly sectionType rows are counted, even if there are more items.
    int items = isExpanded() ? wrapped : size;
    if (items > 0 && isContextRowVisible()) {
      items++;
      extraRowCount++;
    }
    return items;
  }


  @Override
  public Object getItem(int position) {
    // The context row has no data item; every other position maps to the same position in the
    // wrapped adapter.
    if (getItemViewType(position) == CONTEXT_ROW_VIEW_TYPE) {
      return null;
    } else {
      return wrappedAdapter.getItem(position);
    }
  }

  @Override
  public long getItemId(int position) {
    int last = getItemCount() - 1;
    int secondLast = last;
    int offset = 0;
    if (isContextRowVisible()) {
      secondLast--;
      offset = 1;
    }
    // Only positions from the count minus the context row onward take this branch. With the
    // context row visible, that is the last row, which gets the data array's hashCode plus 1.
    if (position >= getItemCount() - offset) {
      if (position == secondLast) {
        return wrappedAdapter.getDataArray().hashCode();
      } else if (position == last) {
        return wrappedAdapter.getDataArray().hashCode() + 1;
      }
      return -1L;
    }
    return wrappedAdapter.getItemId(position);
  }

  public void setSectionType(int sectionType) {
    this.sectionType = sectionType;
  }

  public int getSectionType() {
    return sectionType;
  }


  @Override
  public void expand() {
    // The flag is set before the wrapped adapter refreshes, so the refresh sees the expanded
    // count. Analytics and the listener run only when canExpand holds.
    if (!expanded) {
      expanded = true;
      wrappedAdapter.notifyDataSetChanged();
      if (canExpand()) {
        if (getDataArray() instanceof ActivityCluster) {
          ActivityFeedAnalyticsEvent.trackExpandCluster((ActivityCluster) getDataArray(), getViewType());
        }
        if (expandListener != null) {
          expandListener.onExpanded(hashCode());
        }
      }
    }
  }

  @Override
  public void collapse() {
    // Mirrors expand: the flag is cleared, the wrapped adapter refreshes, and the listener hears
    // of it only when canExpand holds.
    if (expanded) {
      expanded = false;
      wrappedAdapter.notifyDataSetChanged();
      if (expandListener != null && canExpand()) {
        expandListener.onCollapsed(hashCode());
      }
    }
  }

  @Override
  public boolean canExpand() {
    // True once the wrapped count reaches sectionType. Example: with 3, a list of 3 or more items
    // can expand.
    return wrappedAdapter.getItemCount() > getSectionType() - 1;
  }

  @Override
  public boolean isExpanded() {
    return expanded;
  }

  public void setExpanded(boolean expand) {
    this.expanded = expand;
  }

  @Override
  public void setSectionId(int sectionId) {
    this.wrappedAdapter.setSectionId(sectionId);
  }

  @Override
  public void setHeaderAdapter(StickyHeaderAdapter headerAdapter) {
    this.wrappedAdapter.setHeaderAdapter(headerAdapter);
  }

  @Override
  public int getSectionId() {
    return wrappedAdapter.getSectionId();
  }

  @Override
  public void recycleViewHolder(SimpleViewHolder<? extends View> viewHolder) {
    super.recycleViewHolder(viewHolder);
    // The wrapped adapter also recycles holders whose view type is in the cached list from
    // getItemIds.
    if (cachedPositions.contains(viewHolder.getItemViewType())) {
      wrappedAdapter.recycleViewHolder(viewHolder);
    }
  }

  @Override
  public OnDataChangedListener getDataChangedListener() {
    return wrappedDataListener;
  }

  /**
   * Forwards every data event to the wrapped adapter's listener. It skips the event when that
   * listener is null.
   */
  private OnDataChangedListener wrappedDataListener = new OnDataChangedListener() {

    @Override
    public void onAdded(List received) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onAdded(received);
        if (pendingRefresh) {
          pendingRefresh = false;
          notifyDataSetChanged();
        }
      }

    }

    @Override
    public void onInserted(List received) {
      onAdded(received);
    }

    @Override
    public void onRemoved(List removed) {

      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onRemoved(removed);
        // When a removal empties the array, this card refreshes at once, and the next add
        // refreshes it again through pendingRefresh.
        if (getDataArray().childrenCount() == 0) {
          pendingRefresh = true;
          notifyDataSetChanged();
        }
      }
    }

    @Override
    public void onUpdated(List updated) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onUpdated(updated);
      }

    }

    @Override
    public void onError(Exception e) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onError(e);
      }
    }
  };
  private boolean pendingRefresh;


  public interface OnAdapterExpandedListener {

    void onExpanded(int hashCode);

    void onCollapsed(int hashCode);
  }


  public interface ICustomExpandableListRow {

    void prepareCollapse();

    int getCollapsedHeight();

  }
}
