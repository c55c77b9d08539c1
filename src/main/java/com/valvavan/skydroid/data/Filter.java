/*
 * Predicate: include reports whether a given item passes.
 */
package com.valvavan.skydroid.data;

public interface Filter<T> {
	public boolean include(T item);
}
