package com.valvavan.skydroid.activityfeed.util;

import android.support.annotation.Nullable;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.List;

/**
 * An ordering that compares elements by the order in which they appear in the given list. Elements
 * not appearing in the list are considered greater than elements appearing in the list, unless nullsFirst is set,
 * in which case they are considered smaller.
 *
 * <p>Indices are kept in a map and looked up during compare, and comparing an item that is not in the list
 * does not throw.
 *
 * nullsFirst by default is false. Use {@link FlexibleExplicitOrdering#withNullsFirst} to set nullsFirst to true.
 */
public final class FlexibleExplicitOrdering<T> extends Ordering<T> implements Serializable {

    /**
     * Applies only to elements missing from the list, not to null references as such. It is
     * mutable, so changing it after sorting has started changes results.
     */
    private boolean nullsFirst = false;
    final ImmutableMap<T, Integer> indexMap;

    /**
     * Package-private so an already built index map can be wrapped without rebuilding it.
     */
    FlexibleExplicitOrdering(ImmutableMap<T, Integer> indexMap) {
        this.indexMap = indexMap;
    }

    /**
     * Constructs a new instance of this class with the specified list as leastValue to greatestValue values.
     *
     * @param leastValueToGreatestValue the unique values in the order that should be used by the `compare()` method
     */
    public FlexibleExplicitOrdering(List<T> leastValueToGreatestValue) {
        this(buildIndexMap(leastValueToGreatestValue));
    }

    /**
     * Returns the difference of the indices when both elements are in the list, and 0 when neither is. Otherwise,
     * with nullsFirst false, returns 1 if the left element is not in the list and -1 if only the right one is not; with nullsFirst true,
     * returns -1 if the left element is not in the list and 1 if only the right one is not.
     */
    @Override
    public int compare(T left, T right) {
        Integer a = indexOf(left);
        Integer b = indexOf(right);
        if (a == null && b == null) {
            return 0;
        }
        if (nullsFirst) {
            // Both indices are non-negative positions in one list, so the subtraction cannot
            // overflow.
            return (a == null) ? -1 : (b == null) ? 1 : (a - b);
        } else {
            return (a == null) ? 1 : (b == null) ? -1 : (a - b);
        }
    }

    private Integer indexOf(T value) {
        Integer resultInteger = indexMap.get(value);
        return resultInteger == null ? null : resultInteger;
    }

    /**
     * Each element maps to its position, e.g. [x, y, z] gives x=0, y=1, z=2. ImmutableMap.Builder
     * rejects null elements, and build() throws on duplicate elements.
     */
    private static <T> ImmutableMap<T, Integer> buildIndexMap(List<T> leastValueToGreatestValue) {
        ImmutableMap.Builder<T, Integer> builder = ImmutableMap.builder();
        int i = 0;
        for (T e : leastValueToGreatestValue) {
            builder.put(e, i++);
        }
        return builder.build();
    }

    /**
     * Sets nullsFirst to true and returns 'this' for convenience.
     */
    public FlexibleExplicitOrdering<T> withNullsFirst() {
        // Mutates this instance rather than returning a copy, so every holder of the ordering sees
        // the change.
        nullsFirst = true;
        return this;
    }

    /**
     * Sets nullsFirst to false and returns 'this' for convenience.
     */
    public FlexibleExplicitOrdering<T> withNullsLast() {
        nullsFirst = false;
        return this;
    }

    /**
     * This does not consider nullFirst setting.
     */
    @Override
    public boolean equals(@Nullable Object object) {
        // Two orderings with the same indices but different nullsFirst settings are equal.
        if (object instanceof FlexibleExplicitOrdering<?>) {
            FlexibleExplicitOrdering<?> that = (FlexibleExplicitOrdering<?>) object;
            return this.indexMap.equals(that.indexMap);
        }
        return false;
    }

    /**
     * This does not consider nullFirst setting.
     */
    @Override
    public int hashCode() {
        return indexMap.hashCode();
    }

    /**
     * This does not consider nullFirst setting.
     */
    @Override
    public String toString() {
        return "Ordering.explicit(" + indexMap.keySet() + ")";
    }

    private static final long serialVersionUID = 0;
}
