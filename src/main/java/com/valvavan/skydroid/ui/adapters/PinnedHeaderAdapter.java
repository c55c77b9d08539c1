package com.valvavan.skydroid.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.mosaic.view.FloatingHeaderView;
import com.valvavan.util.Preconditions;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link NestableAdapter} that stacks any number of {@link NestableAdapter}s into a single adapter. The
 * nested adapters are displayed one after the other, each as a section that may be preceded by a floating
 * header.
 * <p/>
 * By default, this adapter returns 2 different view types: one for floating headers and one for other views.
 */
public class PinnedHeaderAdapter<T extends NestableAdapter> extends NestableAdapter implements PinnedHeaderProvider {
  /**
   * The constructor stores this list as given, and addAdapters appends to it, so it must be
   * mutable.
   */
  private final List<T> adapters;
  private final Context context;
  protected final int headerViewType = 0;
  protected final int itemViewType = 1;
  private final int viewTypeCount = 2;

  // Internal maps to cache the computed layout
  private int cachedCount = -1;
  private OnFloatingHeaderClickedListener headerClickListener;
  private Map<Integer, T> positionToAdapter;
  private Map<T, Integer> adapterToStart;
  private OnAdapterUpdatedListener updateListener;

  /**
   * Creates a new PinnedHeaderAdapter, which may contain multiple adapters.
   *
   * @param context the application context
   * @param adapters the list of adapters managed by this PinnedHeaderAdapter
   * @param headerClickListener the click listener for the header
   */
  public PinnedHeaderAdapter(Context context, List<T> adapters, OnFloatingHeaderClickedListener headerClickListener) {
    Preconditions.checkNotNull(adapters);
    Preconditions.checkNotNull(context);
    this.context = context;
    this.adapters = adapters;
    this.headerClickListener = headerClickListener;
    // Both maps stay empty until computeCount fills them and are cleared by notifyDataSetChanged.
    this.positionToAdapter = Maps.newHashMap();
    this.adapterToStart = Maps.newHashMap();
    registerAdapters();
  }

  private void registerAdapters() {
    for (T adapter : adapters) {
      adapter.setParentAdapter(this);
    }
  }

  public int getViewTypeCount() {
    return viewTypeCount;
  }

  /**
   * {@inheritDoc}
   * <p/>
   * The result is cached until {@link #notifyDataSetChanged()} resets it.
   */
  public int getCount() {
    return computeCount(0);
  }

  /**
   * Computes the count relative to the passed in position and caches the layout of the nested adapters.
   *
   * @param startPosition the position used as a base for computing
   * @return the count of the elements
   */
  protected int computeCount(int startPosition) {
    // The layout is rebuilt only while cachedCount is negative. For example, adapter A has 3 items
    // and a header, and adapter B has 2 items and none. A starts at 0 and covers 0 to 3, B starts
    // at 4 and covers 4 to 5, and the count is 6.
    if (cachedCount < 0) {
      // No cached value, rebuild the cached layout
      cachedCount = startPosition;
      positionToAdapter.clear();
      adapterToStart.clear();

      for (int i = 0; i < adapters.size(); i++) {
        T adapter = adapters.get(i);
        int count = adapter.getCount();
        boolean hasHeader = adapter.shouldShowHeader();
        // An adapter with no items gets no positions and no start, even when its header is
        // visible.
        if (count > 0) {
          int adapterEntryCount = hasHeader ? count + 1 : count;
          adapterToStart.put(adapter, cachedCount);
          for (int j = cachedCount; j < cachedCount + adapterEntryCount; j++) {
            positionToAdapter.put(j, adapter);
          }
          cachedCount += adapterEntryCount;
        }
      }
    }
    return cachedCount;
  }

  private Map<Integer, T> getPositionMap() {
    // An empty map is taken to mean the cache was reset, so the layout is rebuilt before use.
    if (positionToAdapter.isEmpty()) {
      cachedCount = -1;
      getCount();
    }
    return positionToAdapter;
  }

  private Map<T, Integer> getAdapterStartMap() {
    if (adapterToStart.isEmpty()) {
      cachedCount = -1;
      getCount();
    }
    return adapterToStart;
  }

  /**
   * {@inheritDoc}
   * <p/>
   * Note: Headers have no item.
   */
  public Object getItem(int position) {
    if (getItemViewType(position) == headerViewType) {
      return null; // Headers don't have values
    }
    final T adapter = getAdapterForPosition(position);
    return adapter.getItem(getAdapterPosition(adapter, position));
  }

  /**
   * Returns the real <code>position</code> for a stitched <code>position</code>.
   */
  public int getPositionInAdapter(int position) {
    T adapter = getAdapterForPosition(position);
    int firstChild = getPositionOfAdapter(adapter, 0);
    return position - firstChild;
  }

  /*
   * Returns the ID of the item. Headers get the negated position as their ID, items get the ID from
   * their nested adapter.
   */
  public long getItemId(int position) {
    if (getItemViewType(position) == headerViewType) {
      // A header's ID is its negated position, which keeps header IDs out of the range of item IDs
      // from nested adapters. A header at 0 gets ID 0.
      return position * -1; // We need to do this to prevent id's of views from clashing.
    }
    T adapter = getAdapterForPosition(position);
    return adapter.getItemId(getAdapterPosition(adapter, position));
  }

  public int getItemViewType(int position) {
    // Position 0 is a header whenever the first adapter with items shows a header.
    if (position == 0 && !adapters.isEmpty()) {
      for (T adapter : adapters) {
        if (adapter.getCount() > 0) {
          return adapter.shouldShowHeader() ? headerViewType : itemViewType;
        }
      }
    }

    int count = 0;
    for (int i = 0; i < adapters.size(); i++) {
      NestableAdapter adapter = adapters.get(i);
      int adapterCount = adapter.getCount();
      int headerCount = adapterCount > 0 && adapter.shouldShowHeader() ? 1 : 0;
      count += adapterCount + headerCount;
      // A position just past adapter i's entries is a header if the next adapter with items shows one.
      if (position == count) {
        int adapterPos = i + 1;
        while (adapterPos < adapters.size() && adapters.get(adapterPos).getCount() == 0) {
          adapterPos++;
        }
        if (adapterPos < adapters.size() && adapters.get(adapterPos).shouldShowHeader()) {
          return headerViewType;
        }
        return itemViewType;
      } else if (position < count) {
        return itemViewType;
      }
    }
    // Positions beyond every adapter's entries report the header type.
    return headerViewType; // handle the headerViewType for every following position after the last one
  }

  /**
   * {@inheritDoc}
   */
  public View getView(int position, View convertView, ViewGroup parent) {
    if (getItemViewType(position) == headerViewType) {
      View headerView = createHeaderView(position, convertView, parent);
      bindHeaderView(position, headerView, parent);
      return headerView;
    }
    T adapter = getAdapterForPosition(position);
    // This is the item's index inside its adapter, after skipping the adapter's start and header.
    int adapterPos = position - getPositionOfAdapter(adapter, 0);
    // Check that the position being fetched is within the nested adapter's range.
    if (adapterPos >= 0 && adapterPos < adapter.getCount()) {
      return adapter.getView(adapterPos, convertView, parent);
    } else {
      // A blank view is returned for positions outside the nested adapter's items, so the list
      // never asks an adapter for an index it lacks.
      return new View(getContext());
    }
  }

  /**
   * Creates a <tt>View</tt> for a section header. Subclasses may override this to create their own
   * header view.
   *
   * @param position
   * @param convertView
   * @param parent
   * @return the header <tt>View</tt>
   */
  protected View createHeaderView(int position, View convertView, ViewGroup parent) {
    // A recycled FloatingHeaderView is reused, and any other convertView is ignored.
    if (convertView instanceof FloatingHeaderView) {
      return (FloatingHeaderView) convertView;
    }
    return new FloatingHeaderView(context);
  }

  /**
   * Binds the header title and click listener to the provided header view if it is a
   * <code>FloatingHeaderView</code>.
   */
  protected void bindHeaderView(int position, View headerView, ViewGroup parent) {
    if (headerView instanceof FloatingHeaderView) {
      String title = getHeaderText(position);
      // The section title "_none" is shown with the localized unknown string.
      if ("_none".equals(title)) {
        title = getContext().getString(R.string.unknown);
      }
      ((FloatingHeaderView) headerView).setText(title);
      headerView.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              if (headerClickListener != null) {
                // The listener gets the stitched list position, not a position inside the section.
                headerClickListener.onHeaderClicked(v, position);
              }
            }
          });
    }
  }

  /**
   * Gets the section title for given header position from the data source.
   *
   * @param position
   * @return The section title as a String. NOTE: This method can be overridden
   * to provide custom header title, e.g. for Menu item.
   */
  protected String getHeaderText(int position) {
    NestableAdapter adapter = getAdapterForPosition(position);
    if (adapter == null) {
      return "";
    }
    return adapter.getSectionTitle();
  }


  /**
   * Determines whether a view is the pinned header view.
   *
   * @param v the view of the floating header type
   * @return <code>true</code> if the View is a floating header view as returned by {@link #createHeaderView(int,
   * android.view.View, android.view.ViewGroup)} or false
   * otherwise.
   */
  public boolean isFloatingHeaderView(View v) {
    return v instanceof FloatingHeaderView;
  }

  /**
   * @param adapter The adapter on which to rebase the position
   * @param position The position within the adapter.
   * @return The position relative to the start of this section adapter.
   */
  protected int getAdapterPosition(T adapter, int position) {
    return position - getPositionOfAdapter(adapter, 0);
  }

  /**
   * @param adapter The adapter to find the position of.
   * @param position The offset position within the adapter to be rebased.
   * @return The position relative to the start of this section adapter.
   */
  public int getPositionOfAdapter(T adapter, int position) {
    // Use the cached start position when available.
    if (getAdapterStartMap().containsKey(adapter)) {
      // This returns the start plus one for a visible header plus the offset. With A at start 0
      // and a header, A's first item is at 1.
      return getAdapterStartMap().get(adapter) + position + (adapter.shouldShowHeader() ? 1 : 0);
    }

    // This walk is used when the adapter has no cached start, for example when it has no items. It
    // applies the same header rule as the cache.
    int sum = 0;
    for (int i = 0; i < adapters.size(); i++) {
      NestableAdapter currAdapter = adapters.get(i);
      if (currAdapter == adapter) {
        sum += position + (currAdapter.shouldShowHeader() ? 1 : 0);
        break;
      }
      // Add one element for the header.
      sum += currAdapter.getCount() + (currAdapter.shouldShowHeader() ? 1 : 0);
    }

    return sum;
  }

  /**
   *
   * @param start
   * @param end
   * @return the set that contains the adapters within the range
   */
  public Set<T> getAdaptersInRange(int start, int end) {
    Set<T> range = Sets.newHashSet();
    // Both ends are inclusive. The set holds each adapter once, even when the range covers many of
    // its positions.
    for (int i = start; i <= end; i++) {
      range.add(getAdapterForPosition(i));
    }
    return range;
  }

  /**
   * @param position The position of interest. The position should only be a fully stitched position.
   * @return The adapter the position is mapped to.
   */
  public T getAdapterForPosition(int position) {

    if (getPositionMap().containsKey(position)) {
      return getPositionMap().get(position);
    }

    int sum = 0;
    for (int i = 0; i < adapters.size(); i++) {
      NestableAdapter currAdapter = adapters.get(i);

      int adapterCount = currAdapter.getCount() + (currAdapter.shouldShowHeader() ? 1 : 0);
      if (adapterCount != 0) {
        if (position < sum + adapterCount) {
          return (T) currAdapter;
        }
        // Add one element for the header.
        sum += adapterCount;
      }
    }
    // A position past every adapter maps to the last adapter. With no adapters this get throws.
    return adapters.get(adapters.size() - 1);
  }

  public boolean isPinnedHeader(int position) {
    // Only the first position is ever pinned.
    return position == 0;
  }

  protected Context getContext() {
    return context;
  }

  protected OnFloatingHeaderClickedListener getHeaderClickListener() {
    return headerClickListener;
  }

  @Override
  public void notifyDataSetChanged() {
    // reset cache
    cachedCount = -1;
    adapterToStart.clear();
    positionToAdapter.clear();
    super.notifyDataSetChanged();
    if (updateListener != null) {
      updateListener.onAdaptersUpdated();
    }
  }

  public void setUpdateListener(OnAdapterUpdatedListener listener) {
    this.updateListener = listener;
  }

  public List<T> getAdapters() {
    return this.adapters;
  }

  public void addAdapters(List<T> adapters) {
    this.adapters.addAll(adapters);
    // This registers every adapter again, so each one has this adapter as its parent before the
    // layout is rebuilt.
    registerAdapters();
    notifyDataSetChanged();
  }

  @Override public String getSectionTitle() {
    return null;
  }

  @Override public void onHeaderClick(View view, int position) {
    // do nothing
  }

  @Override public void onHeaderLongClick(View view, int position) {
    // do nothing
  }

  /**
   * The callback interface indicating the header has been clicked.
   */
  public interface OnFloatingHeaderClickedListener {
    public void onHeaderClicked(View v, int position);
    public void onHeaderLongClicked(View v, int position);
  }

  public interface OnAdapterUpdatedListener {
    public void onAdaptersUpdated();
  }
}
