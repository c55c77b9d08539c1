/*
 * Published section of the collections tree with a fixed resource label. Its child key is read
 * from a blank publicity node, whose null value makes hasChildKey false.
 */
package com.valvavan.skydroid.drilldown.model;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

/**
 * The "Published" section of the collections drilldown tree, whose children are publicity nodes.
 */
public class NodeCollectionPublished extends Node<NodeEmpty, NodeCollectionPublicity> {

    @Override
    public String getDisplayName() {
        return SkydroidApplication.getInstance().getString(R.string.share_link_toggle_title);
    }

    public NodeCollectionPublished() {
    }

    public NodeCollectionPublished(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * With no key of its own, getParentKey on its children returns null.
     */
    @Override
    public String getKey() {
        return null;
    }
}
