package com.valvavan.skydroid.video;

import com.valvavan.skydroid.events.SkydroidEvent;

/**
 * Emitted by the video player when the video controller is shown/hidden.
 */
public class VideoPlayerEvent extends SkydroidEvent {

  public enum Type {
    CONTROLS_SHOWN,
    CONTROLS_HIDDEN
  }

  /**
   * Either CONTROLS_SHOWN or CONTROLS_HIDDEN; null is not rejected.
   */
  private final Type type;

  public VideoPlayerEvent(Type type) {
    this.type = type;
  }

  public Type getType() {
    return this.type;
  }

}
