// Stand-in for ExoPlayer's BandwidthMeter (not served on Maven Central).
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
  long NO_ESTIMATE = -1;

  /** Estimated bits per second, or NO_ESTIMATE. */
  long getBitrateEstimate();
}
