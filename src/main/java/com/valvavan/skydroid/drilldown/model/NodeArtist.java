package com.valvavan.skydroid.drilldown.model;

/**
 * The artist in MUSIC / Genre / Artist / Album drilldown.
 */
public class NodeArtist extends Node<NodeGenre, NodeAlbum> {
    public NodeArtist() {
    }

    protected NodeArtist(NodeGenre parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * NodeGenre's child key and NodeAlbum's parent key both resolve to this.
     */
    @Override
    public String getKey() {
        return "author_1";
    }
}
