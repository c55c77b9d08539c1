/*
 * Month leaf under a year, labelled by DocumentItemHelper; NavigationState.toString appends the
 * year's label after it.
 */
package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.data.DocumentItemHelper;

/**
 * The month node in WHEN / Year / Month drilldown.
 */
public class NodeMonth extends Node<NodeYear, NodeEmpty> {
    public NodeMonth() {
    }

    protected NodeMonth(NodeYear parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

	/**
	 * Does not consult isUnnamed, so getUnknownText is never used for months.
	 */
	@Override
	public String getDisplayName() {
		return DocumentItemHelper.valueToMonthString(getValue());
	}

    @Override
    public String getKey() {
        return "month";
    }
}
