package com.valvavan.skydroid.events;

/**
 * Event to hide SIV fragment
 */
public class HideSIVEvent extends SkydroidEvent {
}
