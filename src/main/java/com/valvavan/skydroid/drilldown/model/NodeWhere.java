package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

/**
 * Node that represents the WHERE section of a drilldown, whose children are countries
 *
 */
public class NodeWhere extends Node<NodeEmpty, NodeCountry> {
    public NodeWhere() {
    }

    protected NodeWhere(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * Fixed header from a string resource regardless of value; child countries resolve the child
     * key "_country".
     */
    @Override
    public String getDisplayName() {
		return SkydroidApplication.getInstance().getString(R.string.drilldown_where);
    }

    @Override
    public String getKey() {
            return null;
    }
}
