package com.valvavan.skydroid.util;

import android.view.View;

import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.view.BlurrableImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for document selection state management.
 */
public class SelectionHelper {

  // On-the-fly instance.
  private static SelectionHelper instance;

  // Selection map storage.
  private Map<Integer, Set<DocumentItem>> selectedItems = new HashMap<>();

  // Current selection enabled/disabled state.
  private boolean selectionEnabled;

  // Current selection strategy.
  private BlurrableImageView.Shape shape = BlurrableImageView.DEFAULT_SHAPE;

  /**
   * Created lazily on first call and shared by every caller, so selection state survives across
   * screens.
   */
  public static SelectionHelper getInstance() {
    if (instance == null) {
      instance = new SelectionHelper();
    }
    return instance;
  }

  /**
   * Returns selected items map.
   * Map contains selected items, which are divided on clusters.
   */
  public Map<Integer, Set<DocumentItem>> getSelectedItems() {
    // Returns the live map, not a copy. Changes made by callers alter the selection.
    return selectedItems;
  }

  /**
   * Adds selected doc to selectedItems map. If doc's cluster is not presented in map, it creates a new one.
   * In other case it puts item to the cluster.
   *
   * @return Always true.
   */
  public boolean addItem(int clusterId, DocumentItem item) {
    // Duplicates collapse in the set, as decided by DocumentItem equals and hashCode.
    if (selectedItems.containsKey(clusterId)) {
      Set<DocumentItem> items = selectedItems.get(clusterId);
      items.add(item);
    } else {
      Set<DocumentItem> items = new HashSet<>();
      items.add(item);
      selectedItems.put(clusterId, items);
    }
    return true;
  }

  /**
   * Removes doc from selectedItems map.
   *
   * @return True if the item's cluster was present in the map.
   */
  public boolean removeItem(int clusterId, DocumentItem item) {
    // An emptied cluster stays in the map as an empty set, unlike removeItems. A present key
    // therefore does not imply a selected item.
    boolean containsCluster = false;
    if (selectedItems.containsKey(clusterId)) {
      Set<DocumentItem> items = selectedItems.get(clusterId);
      items.remove(item);
      containsCluster = true;
    }
    return containsCluster;
  }

  /**
   * Adds documents list to selectedItems map.
   *
   * @return True if added single cluster.
   */
  public boolean addItems(int clusterId, List<? extends DocumentItem> items) {
    // True only when a new cluster entry was created. Adding to an existing cluster returns false.
    boolean hasNoCluster = false;
    if (selectedItems.containsKey(clusterId)) {
      Set<DocumentItem> existingItems = selectedItems.get(clusterId);
      existingItems.addAll(items);
    } else {
      hasNoCluster = true;
      Set<DocumentItem> newItems = new HashSet<>();
      newItems.addAll(items);
      selectedItems.put(clusterId, newItems);
    }
    return hasNoCluster;
  }

  /**
   * Removes documents list to selectedItems map.
   *
   * @return True, if cluster was removed.
   */
  public boolean removeItems(int clusterId, List<? extends DocumentItem> items) {
    // True only when the cluster became empty and was dropped. An unknown cluster returns false.
    boolean containsCluster = false;
    if (selectedItems.containsKey(clusterId)) {
      Set<DocumentItem> existingItems = selectedItems.get(clusterId);
      existingItems.removeAll(items);
      if (existingItems.size() == 0) {
        selectedItems.remove(clusterId);
        containsCluster = true;
      }
    }
    return containsCluster;
  }

  /**
   * Clears items map.
   */
  public void clear() {
    selectedItems.clear();
  }

  /**
   * Searches if selected items contains provided document item.
   */
  public boolean containsItem(DocumentItem item) {
    boolean contains = false;
    // Searches every cluster, not one cluster id.
    for (Integer cluster : selectedItems.keySet()) {
      if (selectedItems.get(cluster).contains(item)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  /**
   * Searches if some selected item corresponds to the provided document item.
   * Use this method when in list given document items with same underlying Up document,
   * but and different revisions.
   */
  public boolean containsUpDocument(DocumentItem item) {
    // Matches by getUpDocument() equality, not item equality. A selected item whose
    // getUpDocument() is null throws when compared.
    boolean contains = false;
    for (Integer cluster : selectedItems.keySet()) {
      for (DocumentItem selectedItem : selectedItems.get(cluster)) {
        if (selectedItem.getUpDocument().equals(item.getUpDocument())) {
          contains = true;
          break;
        }
      }
      if (contains) {
        break;
      }
    }
    return contains;
  }

  /**
   * Searches for specific cluster position by doc in selected items map.
   *
   * @return cluster position.
   */
  public int getPositionOf(DocumentItem item) {
    // Returns -1 when the item is absent. If the item sits in several clusters, HashMap iteration
    // order decides which one is returned.
    int position = -1;
    for (Integer cluster : selectedItems.keySet()) {
      if (selectedItems.get(cluster).contains(item)) {
        position = cluster;
        break;
      }
    }
    return position;
  }

  /**
   * Calculates selected items size.
   *
   * @return number of selected items.
   */
  public int getSelectedCount() {
    int count = 0;
    for (Integer cluster : selectedItems.keySet()) {
      if (selectedItems.get(cluster) != null) {
        count += selectedItems.get(cluster).size();
      }
    }
    return count;
  }

  /**
   * Sets selection enabled strategy.
   */
  public void setSelectionEnabled(boolean selectionEnabled) {
    this.selectionEnabled = selectionEnabled;
  }

  /**
   * Requests current selection enabled strategy.
   */
  public boolean isSelectionEnabled() {
    return selectionEnabled;
  }

  /**
   * Requests current selection strategy.
   */
  public BlurrableImageView.Shape getShape() {
    return shape;
  }

  /**
   * Sets new selection strategy.
   */
  public void setShape(BlurrableImageView.Shape shape) {
    this.shape = shape;
  }

  public interface OnClusteredItemSelectedListener {

    /**
     * Called when item is marked as selected.
     *
     * @param clusterPosition parent array position
     * @param position        child item index
     * @param item            the document item
     */
    void onItemSelected(View view, int clusterPosition, int position, DocumentItem item);

    void onItemSelectedInArray(View view, int clusterPosition, int position, DocumentItem item, DataArray array);

    /**
     * Called when selecting of entire cluster is toggled.
     *
     * @param position parent array position
     * @param items    list of child document items
     */
    void onClusterSelected(int position, List<? extends DocumentItem> items);
  }

  public interface ClusterAdapterItemClickListener {

    void onClusterItemClick(View view, int clusterPosition, DocumentItem item);

    void onClusterItemLongClick(View view, int clusterPosition, DocumentItem item);
  }

  /**
   * Simple predicate to determine whether a range is fully selected
   *
   * @param array the range
   * @param clusterPosition the range position
   */
  public static boolean isRangeSelected(DataArray array, int clusterPosition) {
    // Counts a range as fully selected when its cluster holds at least childrenCount items and
    // both the first and last child are selected anywhere. Only ranges with loaded DocumentItem
    // children can qualify.
    return array.hasLoadedChildren() && array.childrenCount() > 0
        && array.getDataItem(0) instanceof DocumentItem
        && getInstance().getSelectedItems().containsKey(clusterPosition)
        && getInstance().getSelectedItems().get(clusterPosition).size() >= array.childrenCount()
        && getInstance().containsItem((DocumentItem) array.getDataItem(0))
        && getInstance().containsItem((DocumentItem) array.getDataItem(array.childrenCount() - 1));
  }
}
