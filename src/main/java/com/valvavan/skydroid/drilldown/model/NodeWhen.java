package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

/**
 * Node that represents the WHEN section of a drilldown, whose children are years
 *
 */
public class NodeWhen extends Node<NodeEmpty, NodeYear> {
    public NodeWhen() {
    }

    protected NodeWhen(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * Fixed header from a string resource regardless of value; children are years, keyed "year".
     */
    @Override
    public String getDisplayName() {
		return SkydroidApplication.getInstance().getString(R.string.drilldown_when);
    }

    @Override
    public String getKey() {
        return null;
    }
}
