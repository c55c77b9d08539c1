/*
 * Wraps a fixed in-memory list as a data array that never pages, never reorders and tells
 * listeners the data is present as soon as they subscribe or the list is set. It also supplies a
 * category group and a display name.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

import java.util.Comparator;
import java.util.List;

public class SimpleDataArray<T> extends AbstractDataArray<T> implements CategoryGroup.Provider {

    private CategoryGroup categoryGroup;
    private final String name;

    public SimpleDataArray(List<T> children) {
        // Without a category the group defaults to COLLECTION, so getName falls back to the
        // group's text rather than an item count.
        this(children, CategoryGroup.COLLECTION);
    }

    public SimpleDataArray(List<T> children, CategoryGroup categoryGroup) {
        this(children, categoryGroup, null);
    }

    public SimpleDataArray(List<T> children, CategoryGroup categoryGroup, String name) {
        this.categoryGroup = categoryGroup;
        this.name = name;
        setChildren(children);
    }

    @Override
    public void subscribe(OnDataChangedListener onDataChangedListener) {
        super.subscribe(onDataChangedListener);
        // A new subscriber is notified at once, since all items already exist and no fetch will
        // follow.
        callOnAdded(null);
    }

    @Override
    public Comparator<T> getResultsComparator() {
        // Every pair compares equal, so items keep the order they were given in.
        return new Comparator<T>() {
            @Override
            public int compare(T item1, T item2) {
                return 0;
            }
        };
    }

    @Override
    protected void setChildren(List<T> children) {
        super.setChildren(children);
        // Each time the list is replaced, subscribers are told data was added so they refresh.
        callOnAdded(null);
    }

    @Override
    public void setSubscriptionLimit(int limit) {
        // noop
    }

    @Override
    public CategoryGroup getCategoryGroup() {
        return categoryGroup;
    }

    @Override
    public String getName() {
        // Uses the explicit name first, then the category group's text, and only when both are
        // null a localized plural such as "3 items" built from the child count.
        if (name != null) {
            return name;
        } else if (categoryGroup != null) {
            return categoryGroup.toString();
        } else {
            return SkydroidApplication.getInstance().getResources().getQuantityString(R.plurals.plural_item_count, childrenCount(), childrenCount());
        }
    }

    @Override
    public boolean hasMoreResults() {
        // The list is complete when set, so there is never another page to load.
        return false;
    }

}
