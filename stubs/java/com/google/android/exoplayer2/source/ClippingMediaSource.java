// Stand-in for ExoPlayer's ClippingMediaSource (not served on Maven Central): plays part of another source.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class ClippingMediaSource implements MediaSource {
  private final MediaSource mediaSource;
  private final long startPositionUs;
  private final long endPositionUs;

  /** endPositionUs may be C.TIME_END_OF_SOURCE to run to the end of the wrapped source. */
  public ClippingMediaSource(MediaSource mediaSource, long startPositionUs, long endPositionUs) {
    this.mediaSource = mediaSource;
    this.startPositionUs = startPositionUs;
    this.endPositionUs = endPositionUs;
  }

  @Override
  public long loadDurationUs() throws IOException {
    long durationUs = mediaSource.loadDurationUs();
    long endUs = endPositionUs == C.TIME_END_OF_SOURCE ? durationUs
        : (durationUs == C.TIME_UNSET ? endPositionUs : Math.min(endPositionUs, durationUs));
    return endUs == C.TIME_UNSET ? C.TIME_UNSET : Math.max(0, endUs - startPositionUs);
  }

  @Override
  public int[] getFrameSize() {
    return mediaSource.getFrameSize();
  }
}
