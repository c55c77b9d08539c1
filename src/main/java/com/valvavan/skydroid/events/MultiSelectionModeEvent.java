/*
 * Event carrying a flag for whether multi-selection mode is on.
 */
package com.valvavan.skydroid.events;

public class MultiSelectionModeEvent extends SkydroidEvent{

    private final boolean multiSelectionMode;
    public MultiSelectionModeEvent(boolean multiSelectionMode) {
        this.multiSelectionMode = multiSelectionMode;
    }

    public boolean getMultiSelectionMode () { return multiSelectionMode; }
}
