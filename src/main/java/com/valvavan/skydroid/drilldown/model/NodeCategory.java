/*
 * Category level of the drill-down tree: its parent is the WHAT section, its children are document
 * types, and its labels come from a category-label map.
 */
package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.util.UtiNameMapper;

/**
 * Node that represents a category (like "Music", "Video", etc)
 */
public class NodeCategory extends Node<NodeWhat, NodeType> {
    /**
     * Returns the mapped label, or the raw value itself when the map has no entry for it.
     */
    public static String displayNameOf(String value) {
        String displayName = UtiNameMapper.getCategoryLabels().get(value);
        if (displayName != null) {
            return displayName;
        } else {
            return value;
        }
    }

    public NodeCategory() {
    }

    protected NodeCategory(NodeWhat parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getDisplayName() {
        return displayNameOf(getValue());
    }

    @Override
    public String getKey() {
        return "uti_group";
    }
}
