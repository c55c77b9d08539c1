package com.valvavan.skydroid.data;

import java.util.List;

/**
 * Folds the add, remove, update and insert notifications into a single onDataChanged call, for
 * listeners that only need to redraw; errors are ignored.
 */
public abstract class SimpleOnDataChangedListener implements OnDataChangedListener<Object> {
    @Override
    public void onAdded(List<Object> added) {
        onDataChanged();
    }

    @Override
    public void onRemoved(List<Object> removed) {
        onDataChanged();
    }

    @Override
    public void onUpdated(List<Object> removed) {
        onDataChanged();
    }

    @Override
    public void onInserted(List<Object> removed) {
        onDataChanged();
    }

    /**
     * Called once per notification of any kind, with no details of what changed.
     */
    public abstract void onDataChanged();

    @Override
    public void onError(Exception e) {
        // no op
    }
}
