package com.valvavan.skydroid.drilldown.model;

/**
 * The music node, whose child is NodeGenre for drilldown
 */
public class NodeMusic extends Node<NodeEmpty, NodeGenre> {

    public NodeMusic() {
    }

    /**
     * Creates a music node without parent or value
     */
    public static NodeMusic createRoot() {
        // No parent, so NavigationState.toString leaves this root out.
        return new NodeMusic(null, null, 0);
    }

    protected NodeMusic(NodeEmpty parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * A fixed literal, not a string resource, and never the unknown text.
     */
    @Override
    public String getDisplayName() {
        return "Music";
    }

    @Override
    public String getKey() {
        return null;
    }
}
