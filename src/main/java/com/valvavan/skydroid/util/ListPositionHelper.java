/*
 * Keeps list scroll positions in memory as pairs of position and offset, inside a lazily created
 * shared instance. One map stores holders by integer id through savePosition and getPosition, and
 * getPosition returns null for an id that was never saved. A second map starts with an empty
 * SparseArray for each of five category groups. getPositionsByGroup hands that live map to
 * callers, who read and write it directly.
 */
package com.valvavan.skydroid.util;

import android.util.SparseArray;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.data.CategoryGroup;

import java.util.Map;

public class ListPositionHelper {
    private static ListPositionHelper instance;
    private Map<CategoryGroup, SparseArray<ListPositionHelper.PositionHolder>> positionsByGroup = Maps.newHashMap();
    private Map<Integer, PositionHolder> positionsById = Maps.newHashMap();

    public static ListPositionHelper getInstance() {
        if (instance == null) {
            instance = new ListPositionHelper();
        }
        return instance;
    }

    /**
     * The constructor is public, so separate instances with their own maps can exist alongside the
     * shared one.
     */
    public ListPositionHelper() {
        positionsByGroup.put(CategoryGroup.ACTIVITY, new SparseArray<>());
        positionsByGroup.put(CategoryGroup.PHOTOS_AND_VIDEOS, new SparseArray<>());
        positionsByGroup.put(CategoryGroup.MUSIC, new SparseArray<>());
        positionsByGroup.put(CategoryGroup.DOCUMENTS, new SparseArray<>());
        positionsByGroup.put(CategoryGroup.COLLECTION, new SparseArray<>());
    }

    public Map<CategoryGroup, SparseArray<ListPositionHelper.PositionHolder>> getPositionsByGroup() {
        return positionsByGroup;
    }

    /**
     * Saving again under the same id replaces the earlier holder.
     */
    public void savePosition(int id, PositionHolder holder) {
        positionsById.put(id, holder);
    }

    public ListPositionHelper.PositionHolder getPosition(int id) {
        return positionsById.get(id);
    }

    /**
     * Immutable pair of a list position and an offset, fixed at construction.
     */
    public static class PositionHolder {
        private final int position;
        private final int offset;

        public PositionHolder(int position, int offset) {
            this.position = position;
            this.offset = offset;
        }

        public int getOffset() {
            return offset;
        }

        public int getPosition() {
            return position;
        }
    }
}
