/*
 * Document-type leaf under a category, keyed as content type, whose label comes from a MIME-type
 * label map.
 */
package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.util.UtiNameMapper;

/**
 * Node that represents a document type, like Photo, Video, Sheet, etc
 *
 */
public class NodeType extends Node<NodeCategory, NodeEmpty> {
    public NodeType() {
    }

    protected NodeType(NodeCategory parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getDisplayName() {
        // Looks up the raw value; on a miss the value itself is shown, so an unmapped type string
        // appears as it is.
        String displayName = UtiNameMapper.getMimeTypeLabels().get(getValue());
        if (displayName == null) {
            return getValue();
        } else {
            return displayName;
        }
    }

    @Override
    public String getKey() {
        return "_content_type";
    }
}
