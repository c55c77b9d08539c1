/*
 * Splits a sorted list of documents into the rows of a mosaic and keeps those rows current. A full
 * layout runs on a background executor over a copy of the items, then replaces every row on the
 * main thread. Single additions, removals and updates edit rows in place. Alongside the rows the
 * grid keeps a list of each row's first item. OnChangeWrapper updates that list on every change it
 * reports, so findItemIndex can binary-search it with the comparator. Columns, padding, container
 * width and row height are read again from the Context each time rows are laid out.
 */
package com.valvavan.skydroid.recycler.mosaic;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.mosaic.model.MosaicRow;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MosaicGrid {

  private static final String LOG_TAG = "MosaicGrid";

  /**
   * Equals the landscape column count set in computeLayoutMetrics; the adapter creates this many
   * cells in every row view.
   */
  public static final int MAX_COLUMNS = 12;

  private List<MosaicRow> rows = new ArrayList<>();

  // the first item of each row, kept in row order for binary search
  private List<DocumentItem> items = new ArrayList<>();

  private int columns;
  private int padding;
  private int containerWidth;
  private int rowHeight;
  /**
   * The most recent asynchronous layout; isLayoutPending checks it, and a new layout cancels it
   * while it runs.
   */
  private AsyncTask<Void, Void, List<MosaicRow>> layoutTask;
  private Context context;
  private Comparator<DocumentItem> comparator;

  /**
   * Every row change the grid reports passes through this wrapper, which updates items before
   * forwarding the change.
   */
  private final OnChangeWrapper changeWrapper;

  public MosaicGrid(Context context) {
    this.context = context;
    this.changeWrapper = new OnChangeWrapper(this);
  }

  /**
   * Returns the row whose first item is the greatest one not after the given item. Example: first
   * items [A, D, G] and item E make binarySearch return -3, giving insertion point 2 and so row 1.
   * An item before A gives 0, an exact first-item match gives its own row, and an empty grid gives
   * 0.
   */
  public int findItemIndex(DocumentItem item) {
    int index = Collections.binarySearch(items, item, comparator);

    if (index < 0) {
      index = index * -1 - 1;
      index = Math.max(0, index - 1);
    }

    return index;
  }

  /**
   * Both scans are linear and return -1 when no row matches. This one uses containsItem, and the
   * next uses containsDocument, which removal and update rely on.
   */
  public int indexOfRowContaining(DocumentItem item) {
    for (int index = 0; index < rows.size(); ++index) {
      if (rows.get(index).containsItem(item)) {
        return index;
      }
    }
    return -1;
  }

  public int indexOfRowHolding(DocumentItem item) {
    for (int index = 0; index < rows.size(); ++index) {
      if (rows.get(index).containsDocument(item)) {
        return index;
      }
    }
    return -1;
  }

  private List<DocumentItem> flattenRows(List<MosaicRow> rows) {
    // Lists.transform returns a lazy view. Callers copy it at once through addAll, so later row
    // edits do not change items.
    return Lists.transform(rows, new Function<MosaicRow, DocumentItem>() {
      @Override
      public DocumentItem apply(MosaicRow input) {
        return input.getFirstItem();
      }
    });
  }

  /**
   * Returns null when the offset is past the last row or no row from there on has a first item.
   */
  public DocumentItem getFirstItemFrom(int rowOffset) {

    DocumentItem item = null;
    for (int index = rowOffset; index < rows.size(); ++index) {
      item = rows.get(index).getFirstItem();
      if (item != null) {
        break;
      }
    }

    return item;
  }

  /**
   * Positions at or past the end give null; negative positions are not checked.
   */
  public MosaicRow getRow(int position) {
    MosaicRow row = null;

    if (position < rows.size()) {
      row = rows.get(position);
    }

    return row;
  }

  /**
   * Replaces the rows without notifying. Callers follow with onReset so that items is rebuilt to
   * match.
   */
  public void setRows(List<MosaicRow> rows) {
    this.rows.clear();
    this.rows.addAll(rows);
  }

  public long getItemId(int position) {
    if (rows.get(position) == null || rows.get(position).getItems() == null || !rows.get(position).hasItems()) {
      return -1L;
    }
    MosaicRow row = rows.get(position);
    return computeRowId(row);
  }

  /**
   * The id changes only when the row's first item or the grid changes. The product and sum are
   * computed in int, so they may wrap before being widened to long.
   */
  private long computeRowId(MosaicRow row) {
    return row.getFirstItem().hashCode() * 31 + this.hashCode();
  }

  public int getRowCount() {
    return rows.size();
  }

  /**
   * The wrapper reads the new rows back from rows by range, so they must be added before it is
   * called.
   */
  private void insertRows(int position, List<MosaicRow> newRows) {
    rows.addAll(position, newRows);
    changeWrapper.onItemsInserted(position, newRows.size());
    UpLog.debug(LOG_TAG, "ADD - notifyItemRangeInserted : " + position + " / " + newRows.size());
  }

  public boolean isEmpty() {
    return rows.isEmpty();
  }

  private void removeRow(int position) {
    rows.remove(position);
    changeWrapper.onItemRemoved(position);
    UpLog.debug(LOG_TAG, "removed : " + position);
  }

  public int getColumns() {
    return columns;
  }

  public void setColumns(int columns) {
    this.columns = columns;
  }

  public boolean removeItem(DocumentItem item) {
    int index = indexOfRowHolding(item);
    return removeItemFromRow(item, index);
  }

  /**
   * An index of -1 from a failed lookup returns false with no change. Otherwise only the item
   * leaves a shared row, or its sole-item row is removed, and true is returned.
   */
  private boolean removeItemFromRow(DocumentItem item, int index) {
    if (!isInvalidIndex(index)) {

      MosaicRow row = getRow(index);
      if (row.hasMultipleItems()) {
        row.removeItem(item);
        changeWrapper.onItemChanged(index);
        UpLog.debug(LOG_TAG, "changed : " + index);
      } else {
        removeRow(index);
        UpLog.debug(LOG_TAG, "removed : " + index);
      }
      return true;
    }
    return false;
  }

  public void setOnChangeListener(OnChangeListener listener) {
    this.changeWrapper.setListener(listener);
  }

  /**
   * Starts at the row the first item sorts into and fills it while it has room, reporting one
   * change per item placed. The overflow is laid out into new rows. Those go before the row if
   * acceptsAtStart holds for the overflow's first item, or after it if acceptsAtEnd holds.
   * Otherwise the row is removed, its items are merged into the overflow and sorted, and
   * everything is laid out again at that position.
   */
  public void addItems(List<DocumentItem> items) {

    if (items == null || items.isEmpty()) {
      return;
    }

    int index = findItemIndex(items.get(0));
    // An invalid index falls back to the last row, or to row 0 when the grid is empty.
    if (isInvalidIndex(index)) {
      int rowCount = getRowCount();
      index = rowCount > 0 ? rowCount - 1 : rowCount;
    }

    ArrayList<DocumentItem> list = new ArrayList<>();
    MosaicRow row = getRow(index);
    if (row == null) {
      insertRows(index, layoutRows(items));
      return;
    }

    // Room is checked before each item, so once the row fills, every remaining item goes to the
    // overflow list.
    for (DocumentItem item : items) {
      if (row.hasRoomFor(getColumns(), containerWidth)) {
        row.addItemSorted(item, comparator);
        changeWrapper.onItemChanged(index);
        UpLog.debug(LOG_TAG, "ADD - notifyItemChanged : " + index);
      } else {
        list.add(item);
      }
    }

    if (list.size() > 0) {

      DocumentItem successor = list.get(0);

      if (!row.acceptsAtStart(successor, comparator)) {

        if (row.acceptsAtEnd(successor, comparator)) {
          index++;
        } else {
          List<DocumentItem> rowItems = row.getItems();
          removeRow(index);
          list.addAll(rowItems);
          Collections.sort(list, comparator);
        }
      }

      List<MosaicRow> newRows = layoutRows(list);
      insertRows(index, newRows);
    }
  }

  public void addItem(DocumentItem item) {
    int index = findItemIndex(item);

    addItemAt(item, index);
  }

  /**
   * Whichever item is left over goes into the row at the resulting index if that row has room;
   * otherwise a new single-item row is inserted there. Example: with a full row 2, an item that
   * sorts into its middle replaces the row's last item, and that last item moves on to row 3.
   */
  private void addItemAt(DocumentItem newItem, int index) {
    if (isInvalidIndex(index)) {
      int rowCount = getRowCount();
      index = rowCount > 0 ? rowCount - 1 : rowCount;
    }

    MosaicRow row = getRow(index);

    if (row == null) {
      insertRows(index, layoutRows(Lists.newArrayList(newItem)));
    } else {

      // a full row either takes the item at its start, passes it to the next row,
      // or swaps it in and moves its last item on to the next row

      if (row.hasRoomFor(columns, containerWidth)) {
        row.addItemSorted(newItem, comparator);
        changeWrapper.onItemChanged(index);
        UpLog.debug(LOG_TAG, "ADD - notifyItemChanged : " + index);
      } else {
        if (row.acceptsAtStart(newItem, comparator)) {
          // do nothing
        } else if (row.acceptsAtEnd(newItem, comparator)) {
          index++;
        } else {
          DocumentItem loser = row.getLastItem();
          row.removeItem(loser);
          row.addItemSorted(newItem, comparator);
          changeWrapper.onItemChanged(index);
          index++;
          newItem = loser;
        }

        MosaicRow nextRow = getRow(index);
        if (nextRow != null && nextRow.hasRoomFor(columns, containerWidth)) {
          nextRow.addItemSorted(newItem, comparator);
          changeWrapper.onItemChanged(index);
        } else {
          insertRows(index, layoutRows(Lists.newArrayList(newItem)));
        }
      }
    }
  }

  /**
   * Negative indices and indices at or past the row count are invalid. On an empty grid every
   * index is invalid, and callers then fall back to row 0.
   */
  private boolean isInvalidIndex(int index) {
    return index < 0 || index > getRowCount() - 1;
  }

  /**
   * Whether a layout started by layoutItemsAsync has not yet replaced the rows. Its rows come from
   * a snapshot, so an incremental change made meanwhile would be overwritten when it lands.
   */
  public boolean isLayoutPending() {
    return layoutTask != null && layoutTask.getStatus() == AsyncTask.Status.RUNNING;
  }

  public void layoutItemsAsync(List<DocumentItem> originalItems) {
    if (originalItems == null || originalItems.isEmpty()) {
      // A layout still running would land rows the children no longer hold, so it is dropped. The
      // rows are emptied in every case.
      if (isLayoutPending()) {
        layoutTask.cancel(true);
      }
      setRows(new ArrayList<MosaicRow>());
      changeWrapper.onReset();
      return;
    }

    // The background layout reads this copy, so changes to the caller's list after this call do
    // not reach it.
    final List<DocumentItem> copy = new ArrayList<>(originalItems);

    if (layoutTask != null) {
      AsyncTask.Status status = layoutTask.getStatus();
      if (AsyncTask.Status.RUNNING == status) {
        layoutTask.cancel(true);
      }
    }
    // Each call replaces the field with a new task. layoutRows also rewrites the grid's columns,
    // padding, width and row height, and it does so on the background thread.
    layoutTask = new AsyncTask<Void, Void, List<MosaicRow>>() {

      @Override
      protected List<MosaicRow> doInBackground(Void... params) {
        if (isCancelled()) {
          return null;
        }
        return layoutRows(copy);
      }

      @Override
      protected void onPostExecute(List<MosaicRow> mosaicRows) {
        // Only a task that was not cancelled lands its rows. This runs on the main thread, and
        // onReset rebuilds items to match.
        if (mosaicRows != null && !isCancelled()) {
          onLayoutComplete(mosaicRows);
        }
      }

      protected void onLayoutComplete(List<MosaicRow> rows) {
        setRows(rows);
        changeWrapper.onReset();
      }
    };
    layoutTask.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
  }

  /**
   * Greedy fill: each item joins the current row until hasRoomFor fails, and then it starts a new
   * row. Example: a portrait display 1920 pixels tall gives rows 640 pixels high.
   */
  private List<MosaicRow> layoutRows(List<DocumentItem> documentItems) {
    // no items, no rows
    if (documentItems == null || documentItems.isEmpty()) {
      return new ArrayList<>();
    }

    computeLayoutMetrics();

    // get container width
    containerWidth = context.getResources().getDisplayMetrics().widthPixels;

    // add each item to the current row until the row is full
    int count = documentItems.size();
    MosaicRow row = null;
    List<MosaicRow> newRows = new ArrayList<>();
    Resources resources = context.getResources();
    final int displayHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
      resources.getDisplayMetrics().heightPixels : resources.getDisplayMetrics().widthPixels;
    this.rowHeight = displayHeight / 3;

    for (int i = 0; i < count; i++) {
      DocumentItem documentItem = documentItems.get(i);

      if (row == null || !row.hasRoomFor(columns, containerWidth)) {
        // start a new row
        row = new MosaicRow(rowHeight, documentItem);
        newRows.add(row);
      } else {
        // add item to current row
        row.addItem(documentItem);
      }
    }

    return newRows;
  }

  private void computeLayoutMetrics() {
    // get padding
    padding = context.getResources().getDimensionPixelSize(R.dimen.up_padding_small);

    // compute number of columns
    int orientation = context.getResources().getConfiguration().orientation;
    // Three columns in portrait, twelve in any other orientation.
    setColumns(orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 12);
  }

  public int getPadding() {
    return padding;
  }

  public int getContainerWidth() {
    return containerWidth;
  }

  public int getRowHeight() {
    return rowHeight;
  }

  public void setComparator(@NonNull Comparator<DocumentItem> comparator) {
    Preconditions.checkNotNull(comparator);

    this.comparator = comparator;
  }

  /**
   * For each item, the row its sort order points to is compared with the row that actually holds
   * it. If they differ, the item is removed from the old row and placed again. An item found in no
   * row gives -1, which never equals the other index, since findItemIndex never returns a negative
   * value, so the item is simply added. Otherwise the item is replaced in place, and a change is
   * reported only when replaceItem returns true.
   */
  public void updateItems(List<DocumentItem> updated) {

    for (DocumentItem item : updated) {

      int indexFromItemOrder = findItemIndex(item);
      int indexFromRows = indexOfRowHolding(item);

      if (indexFromItemOrder != indexFromRows) {
        removeItemFromRow(item, indexFromRows);
        addItem(item);
      } else {
        if (!isInvalidIndex(indexFromItemOrder)) {
          MosaicRow row = getRow(indexFromItemOrder);
          if (row.replaceItem(item, comparator)) {
            changeWrapper.onItemChanged(indexFromItemOrder);
            UpLog.debug(LOG_TAG, "changed : " + indexFromItemOrder);
          }
        }
      }
    }
  }

  /**
   * Mirrors each row change onto items at the same positions, so items keeps one first item per
   * row. onItemChanged and onItemInserted read the row's current first item, so they must run
   * after the row is edited.
   */
  private static class OnChangeWrapper implements OnChangeListener {

    private final MosaicGrid grid;

    private OnChangeListener listener;

    public OnChangeWrapper(MosaicGrid grid) {
      this.grid = grid;
    }

    @Override
    public void onItemChanged(int position) {
      grid.items.set(position, grid.getRow(position).getFirstItem());
      if (listener != null) {
        listener.onItemChanged(position);
      }
    }

    @Override
    public void onItemRemoved(int position) {
      grid.items.remove(position);
      if (listener != null) {
        listener.onItemRemoved(position);
      }
    }

    @Override
    public void onItemInserted(int position) {
      grid.items.add(position, grid.getRow(position).getFirstItem());
      if (listener != null) {
        listener.onItemInserted(position);
      }
    }

    @Override
    public void onItemsInserted(int positionStart, int itemCount) {
      // The inserted rows are read back by range and their first items are spliced into items at
      // the same position.
      List<MosaicRow> subList = grid.rows.subList(positionStart, positionStart + itemCount);
      grid.items.addAll(positionStart, grid.flattenRows(subList));
      if (listener != null) {
        listener.onItemsInserted(positionStart, itemCount);
      }
    }

    @Override public void onReset() {
      grid.items.clear();
      grid.items.addAll(grid.flattenRows(grid.rows));
      if (listener != null) {
        listener.onReset();
      }
    }

    public void setListener(OnChangeListener listener) {
      this.listener = listener;
    }
  }

  /**
   * Positions passed to these methods are row indices in the grid.
   */
  public interface OnChangeListener {
    void onReset();
    void onItemChanged(int position);
    void onItemsInserted(int position, int numItems);
    void onItemRemoved(int position);
    void onItemInserted(int position);
  }
}
