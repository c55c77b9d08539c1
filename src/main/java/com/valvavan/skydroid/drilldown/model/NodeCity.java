package com.valvavan.skydroid.drilldown.model;

/**
 * The city in WHERE / Country / State / City drilldown
 */
public class NodeCity extends Node<NodeState, NodeEmpty> {
    public NodeCity() {
    }

    protected NodeCity(NodeState parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * Last WHERE level: its NodeEmpty child type makes hasChildKey false.
     */
    @Override
    public String getKey() {
        return "_city";
    }
}
