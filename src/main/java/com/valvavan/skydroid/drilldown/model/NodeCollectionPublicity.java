/*
 * Leaf under the Published node whose key is its own value, so a blank instance made by keyOf
 * reports a null key.
 */
package com.valvavan.skydroid.drilldown.model;

public class NodeCollectionPublicity extends Node<NodeCollectionPublished, NodeEmpty> {
    public NodeCollectionPublicity() {
    }

    public NodeCollectionPublicity(NodeCollectionPublished parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getKey() {
        return getValue();
    }
}
