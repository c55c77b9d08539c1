package com.valvavan.skydroid.data;

import java.util.List;

/**
 * Interface definition for a callback to be invoked when a data set changes.
 */
public interface OnDataChangedListener<T> {

	/**
	 * Callback method to be invoked when items have been added to the data set.
	 *
	 * @param items List of the items added to the data
	 */
	public void onAdded(List<T> items);

	/**
	 * Callback method to be invoked when items have been inserted into the data set.
	 *
	 * @param items List of the items inserted to the data
	 */
	public void onInserted(List<T> items);

	/**
	 * Callback method to be invoked when items have been removed from to the data set.
	 *
	 * @param items List of the items removed from the data
	 */
	public void onRemoved(List<T> items);

	/**
	 * Callback method to be invoked when items have been updated.
	 *
	 * @param items List of the items updated
	 */
	public void onUpdated(List<T> items);

	/**
	 * Callback method to be invoked when an error happened.
	 *
	 * @param e The exception that raised the error
	 */
	public void onError(Exception e);
}
