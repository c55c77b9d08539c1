package com.valvavan.skydroid.drilldown.model;

/**
 * The title node in MUSIC / Genre / Artist / Album / Title drilldown tree structure
 *
 */
public class NodeTitle extends Node<NodeAlbum, NodeEmpty> {
    public NodeTitle() {
    }

    protected NodeTitle(NodeAlbum parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * Last music level: the NodeEmpty child type gives it no child key.
     */
    @Override
    public String getKey() {
        return "_title";
    }
}
