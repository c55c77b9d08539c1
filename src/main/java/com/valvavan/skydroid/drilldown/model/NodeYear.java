package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

/**
 * The year node in the form WHEN / Year / Month drilldown tree structure
 */
public class NodeYear extends Node<NodeWhen, NodeMonth> {
    /**
     * Years below this count as unnamed: 1969 shows the "earlier" text, while 1970 shows 1970.
     */
    public static final int EARLIEST_YEAR = 1970;

    public NodeYear() {
    }

    protected NodeYear(NodeWhen parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * A non-numeric value throws NumberFormatException here, and so does getDisplayName.
     */
    @Override
    public boolean isUnnamed() {
        // treat year values prior to 1970 as unnamed, shown with the "earlier" text
        return getValue() == null || Integer.valueOf(getValue()) < EARLIEST_YEAR;
    }

    @Override
    protected String getUnknownText() {
        return SkydroidApplication.getInstance().getString(R.string.earlier);
    }

    @Override
    public String getKey() {
        return "year";
    }
}
