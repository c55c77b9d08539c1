package com.valvavan.skydroid.events;

/**
 * Event issued when device's busy state changes: whether or not it's busy running asynchronous
 * tasks.
 */
public final class TasksBusyChangedEvent extends SkydroidEvent {
  /**
   * True while the device is running asynchronous tasks.
   */
  private final boolean busy;

  public TasksBusyChangedEvent(boolean busy) {
    this.busy = busy;
  }

  public boolean getBusy() {
    return busy;
  }
}
