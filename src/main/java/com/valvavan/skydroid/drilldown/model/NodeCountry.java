/*
 * Country level under WHERE and above states, labelled by turning its value into a localized
 * country name.
 */
package com.valvavan.skydroid.drilldown.model;

import java.util.Locale;

/**
 * The country in WHERE / Country / State / City drilldown
 */
public class NodeCountry extends Node<NodeWhere, NodeState> {
    public NodeCountry() {
    }

    protected NodeCountry(NodeWhere parent, String value, long timestamp) {
        super(parent, value, timestamp);
    }

    @Override
    public String getDisplayName() {
        if (isUnnamed()) {
            return getUnknownText();
        }
        // Uses the value as a region code: "FR" gives "France" under an English default locale.
        return new Locale("", getValue()).getDisplayCountry();
    }

    @Override
    public String getKey() {
        return "_country";
    }
}
