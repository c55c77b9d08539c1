/*
 * Shows the children of one data array as a section in a sectioned recycler list. The item count
 * stays 0 until the array reports loaded children, and items and ids come straight from the array.
 * On section reset the adapter subscribes its data listener to the array, and clearing the header
 * adapter closes that subscription again. The listener refreshes the rows on changes. After an add
 * that leaves the array empty, it asks the header adapter to load more sections instead.
 */
package com.valvavan.skydroid.ui.adapters;

import android.content.Context;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.Preconditions;

import java.util.List;

/**
 * Base class for a SectionAdapter that holds a reference to a DataArray
 */
public abstract class AbstractDataArrayAdapter<T> extends SectionAdapter {
  private final DataArray<T> dataArray;
  private int viewType;
  private final Context context;
  private String customTitle;
  private SelectionHelper.OnClusteredItemSelectedListener selectionListener;

  public AbstractDataArrayAdapter(Context context, DataArray<T> dataArray, SelectionHelper
          .OnClusteredItemSelectedListener selectionListener, int viewType) {
    // The view type goes to SectionAdapter and is also kept here for getViewType; the shorter
    // constructor passes -1.
    super(viewType);
    Preconditions.checkNotNull(context);
    Preconditions.checkNotNull(dataArray);
    this.dataArray = dataArray;
    this.viewType = viewType;
    this.context = context;
    this.selectionListener = selectionListener;
  }

  public AbstractDataArrayAdapter(Context context, DataArray<T> dataArray, SelectionHelper
          .OnClusteredItemSelectedListener selectionListener) {
    this(context, dataArray, selectionListener, -1);
  }

  @Override
  public void onSectionReset() {
    // Subscribes again on each reset, using the listener returned by getDataChangedListener, which
    // subclasses may replace.
    dataArray.subscribe(getDataChangedListener());
  }

  @Override
  public boolean isExpandable() {
    return dataArray.hasLoadedChildren();
  }

  @Override
  public boolean isSelectable() {
    return dataArray.hasMoreResults();
  }

  public void reload() {
    if (dataArray instanceof AbstractDataArray) {
      ((AbstractDataArray) dataArray).reloadData();
    }
  }

  protected OnDataChangedListener dataChangedListener = new OnDataChangedListener() {

    @Override
    public void onAdded(List received) {
      // With children present, the rows are refreshed. Otherwise the header adapter, when one is
      // set, is asked to load further sections.
      if (getDataArray().childrenCount() > 0) {
        notifyDataSetChanged();
      } else {
        if (getHeaderAdapter() != null) {
          getHeaderAdapter().loadMoreSections();
        }
      }
    }

    @Override
    public void onInserted(List received) {
      onAdded(received);
    }

    @Override
    public void onRemoved(List removed) {
      notifyDataSetChanged();
    }

    @Override
    public void onUpdated(List updated) {
      notifyDataSetChanged();
    }

    @Override
    public void onError(Exception e) {

    }
  };

  public OnDataChangedListener getDataChangedListener() {
    return dataChangedListener;
  }

  protected final Context getContext() {
    return context;
  }

  @Override
  public long getItemId(int position) {
    // Until children load, and for positions outside 0..count-1, the id is -1. Otherwise it is the
    // item's hashCode, so equal items share an id.
    if (!dataArray.hasLoadedChildren()) {
      return -1L;
    }
    if (position >= 0 && position < dataArray.childrenCount()) {
      return getItem(position).hashCode();
    } else {
      return -1L;
    }
  }

  @Override
  public int getItemCount() {
    if (!dataArray.hasLoadedChildren()) {
      return 0;
    }
    return dataArray.childrenCount();
  }

  public T getItem(int position) {
    return dataArray.getDataItem(position);
  }

  public final DataArray<T> getDataArray() {
    return dataArray;
  }

  @Override
  public String getSectionTitle() {
    // The title is chosen in this order: a title from setTitle, then the AbstractDataArray's name,
    // then a plural count string such as the one for 5 items.
    if (customTitle != null) {
      return customTitle;
    } else if (dataArray instanceof AbstractDataArray) {
      return ((AbstractDataArray) dataArray).getName();
    } else {
      return getContext().getResources().getQuantityString(R.plurals
              .plural_item_count, getDataArray().childrenCount(), getDataArray().childrenCount());
    }
  }

  public void setTitle(String title) {
    this.customTitle = title;
  }

  public SelectionHelper.OnClusteredItemSelectedListener getSelectionListener() {
    return selectionListener;
  }

  public int getViewType() {
    return viewType;
  }

  public void setViewType(int viewType) {
    this.viewType = viewType;
  }

  @Override
  public void clearHeaderAdapter() {
    super.clearHeaderAdapter();
    // Closes the array subscription that onSectionReset opened.
    getDataArray().closeSubscription();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AbstractDataArrayAdapter)) return false;

    AbstractDataArrayAdapter<?> that = (AbstractDataArrayAdapter<?>) o;

    // Equality and hashCode depend only on the data array, so two adapters over the same array are
    // treated as the same section.
    if (!dataArray.equals(that.dataArray)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return dataArray.hashCode();
  }

  public boolean allowsSelection() {
    return true;
  }


}
