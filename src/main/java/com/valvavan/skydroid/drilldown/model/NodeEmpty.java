/*
 * Placeholder type for a missing parent or child level; because its key is null, a class that
 * declares it as its child type reports hasChildKey false.
 */
package com.valvavan.skydroid.drilldown.model;

public class NodeEmpty extends Node<NodeEmpty, NodeEmpty> {
    public NodeEmpty() {
    }

    protected NodeEmpty(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getKey() {
        return null;
    }
}
