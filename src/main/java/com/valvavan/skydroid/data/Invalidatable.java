/*
 * Deprecated contract asking an implementer to refresh its views.
 */
package com.valvavan.skydroid.data;

@Deprecated
public interface Invalidatable {

	public void invalidateViews();
}
