/*
 * Change kinds that a MutationResult attaches to its list of query results.
 */
package com.valvavan.data;

public enum MutationType {
	
	INSERT, REMOVE, UPDATE
}
