package com.valvavan.skydroid.events;

public abstract class SkydroidEvent {

  /**
   * Wall-clock time in milliseconds, captured when the event object is built.
   */
  private final long creationTime = System.currentTimeMillis();

  /**
   * Name of the event. By default value will be the same as Class name. Override this method in
   * the subclass if you need better naming.
   */
  public String getEventName() {
    return getClass().getName();
  }

  public final long getCreationTime() {
    return creationTime;
  }
}
