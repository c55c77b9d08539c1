/*
 * Contract for a subscribable list of items: a listener is told of changes, a limit bounds how
 * many load, children are read by position, and paging goes through a DataController.
 */
package com.valvavan.skydroid.data;

import java.util.List;

public interface DataArray<T> {

    void subscribe(OnDataChangedListener dataChangedListener);

    void closeSubscription();

    void setSubscriptionLimit(int subscriptionLimit);

    boolean isModifiedSince(long timestamp);

    T getDataItem(int position);

    boolean hasMoreResults();

    boolean hasLoadedChildren();

    int childrenCount();

    List<T> getChildren();

    DataController getDataController();


}
