/*
 * Builds a value from a session; QueryStreamManager calls it in its constructor and in setQuery.
 */
package com.valvavan.data;

import valvavan.ValvavanSession;

public interface QuerySupplier<T> {

	T get(ValvavanSession valvavan);
}
