/*
 * Turns a data array of documents into RecyclerView rows of a mosaic, where each adapter position
 * is one MosaicGrid row and not one document. Data changes arrive through the
 * OnDataChangedListener field. A first load, or any change made while an asynchronous layout is
 * running, lays out all children again. Later additions, removals and updates edit the grid row by
 * row. The grid reports each row change back through gridChangeListener, which turns it into
 * RecyclerView notifications and, on a full reset, into a reload callback. Binding sizes each cell
 * of a fixed-size row view by scaling the row's item widths to the container width.
 */
package com.valvavan.skydroid.recycler.mosaic;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.watcher.AsyncTaskDataArray;
import com.valvavan.skydroid.mosaic.model.MosaicRow;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.mosaic.view.MosaicRowView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.IPaginateAdapter;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

import java.util.List;

public class MosaicAdapter extends AbstractDataArrayAdapter<DocumentItem> implements IPaginateAdapter {

  private static final String LOG_TAG = "MosaicAdapter";
  /**
   * The only view type this adapter reports; getItemViewType returns the same value for every
   * position.
   */
  private static final List<Integer> viewTypes = ImmutableList.of(20007);

  private boolean showInvertedColors;
  private boolean showDocumentOwners;
  private boolean paginationEnabled;
  private boolean unusedFlag;

  private ReloadListener reloadListener;

  /**
   * Field initializers run after the superclass constructor and before the constructor body, which
   * then attaches the change listener and comparator to this grid.
   */
  private MosaicGrid grid = new MosaicGrid(getContext());

  private final OnDataChangedListener<DocumentItem> dataListener = new OnDataChangedListener<DocumentItem>() {

    @Override
    public void onAdded(List<DocumentItem> added) {
      // While the grid has no rows, or when the data array is an AsyncTaskDataArray, the whole
      // child list is laid out again and the added list is not merged in.
      if (grid.isEmpty() || getDataArray() instanceof AsyncTaskDataArray) {
        UpLog.info(LOG_TAG, "FIRST INSERT : " + getDataArray().childrenCount() + " new results size: " + (added != null ? added.size() : "null"));
        // With no children there is nothing to lay out, so the header adapter is asked for more
        // sections and the list is refreshed as a whole.
        if (getDataArray().childrenCount() > 0) {
          grid.layoutItemsAsync(getDataArray().getChildren());
        } else {
          if (getHeaderAdapter() != null) {
            getHeaderAdapter().loadMoreSections();
          }
          notifyDataSetChanged();
        }
      } else if (added != null && !relayoutIfPending()) {
        UpLog.info(LOG_TAG, "ADDITIONAL INSERT :" + added.size());
        insertItems(added);
      } else if (added == null) {
        refreshRows();
      }
    }

    @Override
    public void onInserted(List<DocumentItem> inserted) {
      // Inserted items go through the same path as added ones; their row is chosen by the
      // comparator, not by where they were inserted.
      onAdded(inserted);
    }

    @Override
    public void onRemoved(List<DocumentItem> removed) {
      UpLog.info(LOG_TAG, "REMOVED : " + removed.size());
      if (relayoutIfPending()) {
        return;
      }
      // Goes through removeItem, which drops the item from its row, or drops the whole row when
      // the item is alone in it.
      removeItems(removed);
    }

    @Override
    public void onUpdated(List<DocumentItem> updated) {
      UpLog.info(LOG_TAG, "UPDATED : " + updated.size());
      if (relayoutIfPending()) {
        return;
      }
      updateItems(updated);
    }

    @Override
    public void onError(Exception e) {
    }
  };

  /**
   * Grid positions are row indices, which are also adapter positions. A range insert refreshes the
   * whole list. A reset also tells the reload listener, after the refresh.
   */
  private MosaicGrid.OnChangeListener gridChangeListener = new MosaicGrid.OnChangeListener() {
    @Override
    public void onItemChanged(int position) {
      notifyItemChanged(position);
    }

    @Override
    public void onItemRemoved(int position) {
      notifyItemRemoved(position);
    }

    @Override
    public void onItemInserted(int position) {
      notifyItemInserted(position);
    }

    @Override
    public void onItemsInserted(int position, int numItems) {
      notifyDataSetChanged();
    }

    @Override
    public void onReset() {
      notifyDataSetChanged();
      if (reloadListener != null) {
        reloadListener.onReload();
      }
    }
  };

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
    return createSimpleViewHolder(viewGroup, i);
  }

  /**
   * The grid's listener and comparator are set before any layout starts, so the first reset
   * already reaches this adapter and searches use the right order.
   */
  public MosaicAdapter(
    final Context context,
    final DataArray<DocumentItem> dataArray,
    SelectionHelper.OnClusteredItemSelectedListener listener,
    int viewType) {

    super(context, dataArray, listener, viewType);

    grid.setOnChangeListener(gridChangeListener);

    // Only an AbstractDataArray supplies a comparator. Otherwise the grid's comparator stays null,
    // and Collections.binarySearch then uses the items' natural ordering.
    if (dataArray instanceof AbstractDataArray) {
      grid.setComparator(((AbstractDataArray) dataArray).getResultsComparator());
    }

    // Children that are already loaded are laid out at once; otherwise the first onAdded call
    // starts the layout.
    if (dataArray.hasLoadedChildren()) {
      grid.layoutItemsAsync(dataArray.getChildren());
    }
  }

  public void setReloadListener(ReloadListener reloadListener) {
    this.reloadListener = reloadListener;
  }

  @Override
  public OnDataChangedListener getDataChangedListener() {
    return dataListener;
  }

  /**
   * A change that arrives while an asynchronous layout is still running is not applied to the
   * rows, because that layout's snapshot would overwrite it when it lands. The layout is started
   * again from the children, which already hold the change.
   */
  private boolean relayoutIfPending() {
    if (!grid.isLayoutPending()) {
      return false;
    }
    refreshRows();
    return true;
  }

  /**
   * Cancels any layout still running and lays out all current children in the background. The
   * result replaces every row and is reported as a reset.
   */
  public void refreshRows() {
    grid.layoutItemsAsync(getDataArray().getChildren());
  }

  /**
   * When the grid finds no row holding the item, the whole list is refreshed. A found item is
   * notified through the grid listener instead.
   */
  public void removeItem(DocumentItem item) {
    boolean removed = grid.removeItem(item);

    if (!removed) {
      UpLog.debug(LOG_TAG, "item not found in rowList : " + item.getName());
      notifyDataSetChanged();
    }
  }

  private void updateItems(List<DocumentItem> updated) {
    grid.updateItems(updated);
  }

  private void removeItems(List<DocumentItem> removed) {
    for (DocumentItem item : removed) {
      removeItem(item);
    }
  }

  /**
   * Example with three columns: five contiguous items are merged in one addItems pass. Two items,
   * or a non-contiguous set, are placed one by one through addItem.
   */
  private void insertItems(List<DocumentItem> inserted) {

    if (inserted == null || inserted.isEmpty()) {
      return;
    }

    boolean isOverflowNeeded = inserted.size() > grid.getColumns();

    if (isContiguous(inserted) && isOverflowNeeded) {
      grid.addItems(inserted);
    } else {
      for (DocumentItem item : inserted) {
        grid.addItem(item);
      }
    }
  }

  /**
   * Only the children positions of the first and last added items are compared. Example: items at
   * children indices 4 to 7 give a difference of 3, which equals size 4 minus 1, so the result is
   * true.
   */
  private boolean isContiguous(List<DocumentItem> added) {
    List<DocumentItem> children = getDataArray().getChildren();
    int startIndex = children.indexOf(added.get(0));
    int endIndex = children.indexOf(added.get(added.size() - 1));
    int diff = endIndex - startIndex;
    int maxUsefulDiff = added.size() - 1;

    if (diff == maxUsefulDiff) {
      return true;
    }
    return false;
  }

  @Override
  public int getItemCount() {
    return grid.getRowCount();
  }

  @Override
  public long getItemId(int position) {
    if (grid.getRowCount() == 0) {
      return -1L;
    }
    if (position >= 0 && position < grid.getRowCount()) {
      return grid.getItemId(position);
    }
    return -1L;
  }

  @Override
  public void bindItem(SimpleViewHolder<? extends View> holder, final int position) {

    View view = holder.getView();
    if (!(view instanceof MosaicRowView)) {
      return;
    }

    // get the current row
    MosaicRow changedRow = grid.getRow(position);
    if (changedRow == null || changedRow.isEmpty()) {
      return;
    }

    // get the items of the row

    List<DocumentItem> items = changedRow.getItems();
    List<Integer> itemWidths = changedRow.getItemWidths();

    // get the container width
    int containerWidth = grid.getContainerWidth();
    // Both values are computed by the row from the container width and are shared by every cell in
    // the row.
    int offset = changedRow.getIndexAtOffset(containerWidth);
    float relativeWidth = changedRow.getRelativeWidth(containerWidth);

    MosaicRowView rowView = (MosaicRowView) view;

    int columns = grid.getColumns();
    // Holders always carry MAX_COLUMNS cells, so the loop visits every cell of the holder. Cells
    // beyond the row's items are hidden.
    for (int column = 0; column < Math.max(columns, rowView.getChildCount()); column++) {

      if (column >= rowView.getChildCount()) {
        break;
      }

      MosaicRowItemView cellView = (MosaicRowItemView) rowView.getChildAt(column);

      if (column < items.size()) {

        final DocumentItem item = items.get(column);

        cellView.setVisibility(View.VISIBLE);
        cellView.setTag(R.id.listItemImage, item);
        cellView.setShowDocumentOwners(showDocumentOwners);
        cellView.setData(item);
        final BlurrableImageView imageView = cellView.getImageView();

        // Every cell but the last gets right padding, and every row but the first gets top
        // padding, so spacing appears only between cells.
        int columnPadding = column != items.size() - 1 ? grid.getPadding() : 0;
        int rowPadding = position == 0 ? 0 : grid.getPadding();

        cellView.setPadding(0, rowPadding, columnPadding, 0);

        int cellWidth;
        // Inner cells are truncated and the last cell is rounded up, which narrows the gap the
        // truncations leave at the right edge. Example: widths 100 and 100 scaled by 1.505 give
        // 150 and 151.
        if (column == items.size() - 1) {
          cellWidth = (int) Math.ceil(itemWidths.get(column) * relativeWidth);
        } else {
          cellWidth = (int) (itemWidths.get(column) * relativeWidth);
        }

        cellView.setSize(cellWidth, offset);

        boolean selected = false;
        // Selection is checked only while selection mode is on. ActivityCluster arrays match
        // documents with containsUpDocument, and other arrays use containsItem.
        if (SelectionHelper.getInstance().isSelectionEnabled()) {
          if (getDataArray() instanceof ActivityCluster) {
            selected = SelectionHelper.getInstance().containsUpDocument(item);
          } else {
            selected = SelectionHelper.getInstance().containsItem(item);
          }
        }
        imageView.setSelected(selected);

        cellView.setShowInvertedColors(showInvertedColors);
        // Recycled holders may still show an earlier image, so it is cleared before the load state
        // is set. Single-item rows span the width, so they load the display-sized thumbnail
        // (startDisplaySizedImageLoad) instead.
        cellView.resetImage();
        if (items.size() == 1) {
          cellView.startDisplaySizedImageLoad();
        } else {
          cellView.startImageLoad();
        }

        // Both listeners look up the item's index in the children when the click happens, so the
        // index reflects inserts or removals made after binding. The long-click handler returns
        // true to consume the event.
        imageView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (getSelectionListener() != null) {
              getSelectionListener()
                  .onItemSelectedInArray(imageView, getViewType(), getDataArray().getChildren().indexOf(item), item, getDataArray());
            }
          }
        });

        imageView.setOnLongClickListener(new View.OnLongClickListener() {
          @Override
          public boolean onLongClick(View v) {
            if (getSelectionListener() != null) {
              getSelectionListener().onItemSelected(imageView, getViewType(), getDataArray().getChildren().indexOf(item), item);
            }
            return true;
          }
        });
      } else {
        // Unused cells are set to GONE so they take no width in the row.
        cellView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onSectionReset() {
    if (!isExpandable()) {
      super.onSectionReset();
    } else {
      getDataArray().getDataController().loadNextPage();
    }
  }

  @NonNull
  @Override
  public List<Integer> getItemIds() {
    return viewTypes;
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    return new SimpleViewHolder<>(createRowView(MosaicGrid.MAX_COLUMNS));
  }

  private View createRowView(int maxColumns) {
    MosaicRowView rowView = new MosaicRowView(getContext());
    for (int i = 0; i < maxColumns; i++) {
      MosaicRowItemView item = new MosaicRowItemView(getContext());
      rowView.addView(item, 0);
    }

    return rowView;
  }

  public void setShowInvertedColors(boolean showInvertedColors) {
    this.showInvertedColors = showInvertedColors;
  }

  public int getItemIndex(DocumentItem item) {
    // Binary search over the rows' first items, so this returns the row an item sorts into, not
    // proof that the item is present.
    return grid.findItemIndex(item);
  }

  public int getRowIndex(DocumentItem item) {
    // Linear scan using the row's containsItem; returns -1 when no row matches.
    return grid.indexOfRowContaining(item);
  }

  public DocumentItem getFirstItemFromRow(int position) {
    // Negative positions give null. Otherwise the grid scans forward to the first row that has a
    // first item.
    return position >= 0 ? grid.getFirstItemFrom(position) : null;
  }

  public void setShowDocumentOwners(boolean showDocumentOwners) {
    this.showDocumentOwners = showDocumentOwners;
  }

  public void setPaginationEnabled(boolean paginationEnabled) {
    this.paginationEnabled = paginationEnabled;
  }

  @Override
  public boolean isFooterEnabled() {
    // The footer appears only while pagination is enabled.
    return paginationEnabled;
  }

  @Override
  public int getItemViewType(int position) {
    return 20007;
  }

  public interface ReloadListener {
    void onReload();
  }
}
