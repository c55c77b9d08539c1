// Stand-in for ExoPlayer's TrackSelection (not served on Maven Central).
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
  /** Makes track selections. */
  interface Factory {
  }
}
