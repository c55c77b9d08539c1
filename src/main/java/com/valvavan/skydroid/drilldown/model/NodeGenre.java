package com.valvavan.skydroid.drilldown.model;

/**
 * The genre in MUSIC / Genre / Artist / Album drilldown.
 */
public class NodeGenre extends Node<NodeMusic, NodeArtist> {
    public NodeGenre() {
    }

    protected NodeGenre(NodeMusic parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * NodeMusic's child key and NodeArtist's parent key both resolve to this.
     */
    @Override
    public String getKey() {
        return "_genre";
    }
}
