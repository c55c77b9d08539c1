/*
 * Filter that accepts every item, null included, by returning true.
 */
package com.valvavan.skydroid.data;

public class NoFilter<T> implements Filter<T> {
	@Override
	public boolean include(T item) {
		return true;
	}
}
