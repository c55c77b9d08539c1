/*
 * Leaf under the collection-types node whose key is its own value, so a null value gives a null
 * key.
 */
package com.valvavan.skydroid.drilldown.model;

public class NodeCollectionType extends Node<NodeCollectionTypes, NodeEmpty> {
    public NodeCollectionType() {
    }

    public NodeCollectionType(NodeCollectionTypes parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getKey() {
        return getValue();
    }
}
