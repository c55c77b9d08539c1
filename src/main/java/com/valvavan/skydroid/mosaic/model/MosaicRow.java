package com.valvavan.skydroid.mosaic.model;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The model for a single mosaic row.
 */
public class MosaicRow {

    private final int rowHeight;

    private final List<DocumentItem> items;
    /**
     * Sum of getItemWidth over all items. It is rebuilt after every add, replace and remove, so it
     * stays valid only while items changes through those methods.
     */
    private int totalWidth = 0;

    public MosaicRow(int rowHeight, DocumentItem firstItem) {
        this.rowHeight = rowHeight;
        items = new ArrayList<>();
        // A row always starts with one item. Only removeItem can leave it empty.
        addItem(firstItem);
    }

    public List<DocumentItem> getItems() {
        // This is a read-only view over the live list, so later adds, removes and sorts show
        // through it.
        return Collections.unmodifiableList(items);
    }

    /**
     * Add the item to the row, but does not do any sorting.
     */
    public void addItem(DocumentItem item) {
        items.add(item);

        recomputeTotalWidth();
    }


    /**
     * Add the item to the row and sort the row.
     */
    public void addItemSorted(DocumentItem item, Comparator<DocumentItem> sortBy) {
        addItem(item);
        sortItems(sortBy);
    }

    /**
     * Replaces the item with the same document and branch id.
     * Returns true if the item was successfully replaced.
     */
    public boolean replaceItem(DocumentItem item, Comparator<DocumentItem> sortBy) {
        // Matching uses document and branch id, not equals, so a newer copy of the same document
        // takes the old copy's slot.
        int index = indexOfItem(items, item);
        if (index != -1) {
            items.set(index, item);
            // The new copy may have a different width at this row height, so the cached total is
            // rebuilt.
            recomputeTotalWidth();
            sortItems(sortBy);
            return true;
        }
        return false;
    }

    private void recomputeTotalWidth() {

        totalWidth = 0;

        for (DocumentItem item : items) {
            totalWidth += getItemWidth(item);
        }
    }

    /**
     * Returns the index of the first item with the same document and branch id, or -1 if there is
     * none.
     */
    private int indexOfItem(List<DocumentItem> items, DocumentItem item) {

        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (item.isSameDocAndBranchId(items.get(i))) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Removes only the first item with the same document and branch id. If nothing matches, only
     * the width is recomputed.
     */
    public void removeItem(DocumentItem item) {

        int index = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameDocAndBranchId(item)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            items.remove(index);
        }
        recomputeTotalWidth();
    }

    private void sortItems(Comparator<? super DocumentItem> sortBy) {

        // Collections.sort is stable, so items that compare equal keep their current order.
        Collections.sort(items, sortBy);
    }

    public boolean hasMultipleItems() {
        return items.size() > 1;
    }

    public boolean isClosed() {
        // Always false for this row type.
        return false;
    }

    /**
     * Returns true if the row can take one more item: it has fewer than maxItemPerRow items, and
     * its total width is at most the given width or it has fewer than two items.
     *
     * @param maxItemPerRow The maximum number of items allowed in row.
     * @param width         The maximum total width of the row.
     */
    public boolean hasRoomFor(int maxItemPerRow, int width) {
        int rowSize = items.size();
        // A row with a single item has room even if that item is wider than width. Example: with
        // width 300, one item 400 wide leaves room if maxItemPerRow is over 1. Two items totalling
        // 350 leave no room, and a total of exactly 300 still does.
        return (totalWidth <= width || rowSize < 2) && rowSize < maxItemPerRow;
    }

    /**
     * @return true if this row already contains the given item
     */
    public boolean containsItem(DocumentItem item) {
        for (DocumentItem rowItem : items) {
            // Uses equals, unlike containsDocument, which matches by document and branch id.
            if (rowItem.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if an item with the same document and branch id as the given DocumentItem is
     * present in this row
     */
    public boolean containsDocument(DocumentItem item) {
        for (DocumentItem rowItem : items) {
            if (rowItem.isSameDocAndBranchId(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of each item's width for the row height.
     */
    public List<Integer> getItemWidths() {

        // We just compute this on the fly for all items.  We could cache if it becomes a
        // performance problem.
        return Lists.transform(items, new Function<DocumentItem, Integer>() {
            @Override
            public Integer apply(DocumentItem item) {
                // Lists.transform returns a live view, so widths are recomputed on every get and
                // follow later changes to items.
                return itemWidth(item);
            }

            public Integer itemWidth(DocumentItem item) {
                return getItemWidth(item);
            }
        });
    }

    /**
     * The width of the item when scaled to rowHeight. Every item width and totalWidth use this.
     */
    private int getItemWidth(DocumentItem item) {
        return DocumentItemHelper.getIconWidthForGivenHeight(item, rowHeight);
    }

    public boolean hasItems() {
        return !items.isEmpty();
    }

    public DocumentItem getFirstItem() {
        if (hasItems()) {
            return items.get(0);
        } else {
            return null;
        }
    }

    /**
     * @return The cached total width of all items.
     */
    public int getTotalWidth() {
        return totalWidth;
    }

    /**
     * Returns the item index at the given offset.
     */
    public int getIndexAtOffset(int x) {

        // Avoids dividing by zero for an empty row or for items of zero width.
        if (totalWidth == 0) {
            return 0;
        } else {
            return (x * rowHeight / totalWidth) + 1;
        }
    }

    /**
     * If the row has items, get the last item in the row, else return null.
     */
    public DocumentItem getLastItem() {
        if (hasItems()) {
            return items.get(items.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Does the row accept the item at the start of the row?  If there are no items in the row
     * it is guaranteed to be aligned.
     */
    public boolean acceptsAtStart(DocumentItem item, Comparator<DocumentItem> sortBy) {

        if (!hasItems()) {
            return true;
        }

        // The item is accepted when it sorts at or before the first item, so ties are accepted.
        if (sortBy.compare(getFirstItem(), item) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Does the row accept the item at the end of a row?  A row without items does not accept
     * it.
     */
    public boolean acceptsAtEnd(DocumentItem item, Comparator<DocumentItem> sortBy) {

        if (!hasItems()) {
            return false;
        }

        // The item is accepted when it sorts at or after the last item, so ties are accepted.
        if (sortBy.compare(item, getLastItem()) < 0) {
            return false;
        }
        return true;

    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public float getRelativeWidth(int x) {
        return ((float) getIndexAtOffset(x) / (float) rowHeight);
    }
}
