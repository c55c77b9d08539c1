/*
 * Unchecked error emitted on the results stream when loading is requested with no query set.
 */
package com.valvavan.data;

public class QueryNotSuppliedException extends IllegalStateException {
	
	public QueryNotSuppliedException(String message) {
		super(message);
	}
}
