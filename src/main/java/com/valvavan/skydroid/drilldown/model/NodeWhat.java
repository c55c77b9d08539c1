package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

/**
 * Node that represents the WHAT section of a drilldown, whose children are categories
 */
public class NodeWhat extends Node<NodeEmpty, NodeCategory> {
    public NodeWhat() {
    }

    protected NodeWhat(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * Section header from a string resource; the value is ignored, so the unknown text never
     * appears.
     */
    @Override
    public String getDisplayName() {
		return SkydroidApplication.getInstance().getString(R.string.drilldown_what);
    }

    @Override
    public String getKey() {
        return null;
    }
}
