// Stand-in for ExoPlayer's TrackSelectionArray (not served on Maven Central).
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
  public final int length;

  public TrackSelectionArray(TrackSelection... trackSelections) {
    this.length = trackSelections.length;
  }
}
