package com.valvavan.skydroid.drilldown.model;

/**
 * The album in MUSIC / Genre / Artist / Album drilldown.
 */
public class NodeAlbum extends Node<NodeArtist, NodeTitle> {
    public NodeAlbum() {
    }

    private NodeAlbum(NodeArtist parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    /**
     * NodeArtist's child key and NodeTitle's parent key both resolve to this.
     */
    @Override
    public String getKey() {
        return "_album";
    }
}
