package com.valvavan.skydroid.ui.adapters;

/**
 * Marker interface for showing pagination material for displaying more items
 */
public interface IPaginateAdapter {
}
