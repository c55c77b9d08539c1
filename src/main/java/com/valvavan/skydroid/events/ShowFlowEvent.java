package com.valvavan.skydroid.events;

/**
 * Event to show flow fragment
 */
public class ShowFlowEvent extends SkydroidEvent {
}
