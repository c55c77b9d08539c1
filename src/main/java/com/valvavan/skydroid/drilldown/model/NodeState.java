package com.valvavan.skydroid.drilldown.model;

/**
 * The state or province in WHERE / Country / State / City drilldown
 */
public class NodeState extends Node<NodeCountry, NodeCity> {
    public NodeState() {
    }

    protected NodeState(NodeCountry parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * NodeCountry's child key and NodeCity's parent key both resolve to this.
     */
    @Override
    public String getKey() {
        return "_state_or_province";
    }
}
