/*
 * Callback the event bus calls for each published event of the registered class or one of its
 * subclasses.
 */
package com.valvavan.skydroid.events;

public interface SkydroidEventListener<T extends SkydroidEvent> {

  void onEvent(T event);
}
