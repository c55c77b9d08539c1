/*
 * Keyless collection-types root; hasChildKey is false because a blank NodeCollectionType has a
 * null value and so a null key.
 */
package com.valvavan.skydroid.drilldown.model;

public class NodeCollectionTypes extends Node<NodeEmpty, NodeCollectionType> {
    public NodeCollectionTypes() {
    }

    public NodeCollectionTypes(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getKey() {
        return null;
    }
}
