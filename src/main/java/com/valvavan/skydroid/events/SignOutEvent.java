package com.valvavan.skydroid.events;

/**
 * Event for signing the user out.
 */
public class SignOutEvent extends SkydroidEvent {
  // nop
}
