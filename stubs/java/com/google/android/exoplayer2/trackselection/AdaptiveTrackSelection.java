// Stand-in for ExoPlayer's AdaptiveTrackSelection (not served on Maven Central).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {
  private AdaptiveTrackSelection() {
  }

  /** Chooses tracks by the bandwidth the meter measures. */
  public static final class Factory implements TrackSelection.Factory {
    private final BandwidthMeter bandwidthMeter;

    public Factory(BandwidthMeter bandwidthMeter) {
      this.bandwidthMeter = bandwidthMeter;
    }

    public BandwidthMeter getBandwidthMeter() {
      return bandwidthMeter;
    }
  }
}
