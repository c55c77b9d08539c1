// Stand-in for ExoPlayer's TrackGroupArray (not served on Maven Central): the stand-in player reports no tracks.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
  public static final TrackGroupArray EMPTY = new TrackGroupArray();

  public final int length = 0;
}
