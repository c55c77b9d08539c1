// Stand-in for ExoPlayer's LoopingMediaSource (not served on Maven Central): the player repeats it at its end.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class LoopingMediaSource implements MediaSource {
  private final MediaSource childSource;

  public LoopingMediaSource(MediaSource childSource) {
    this.childSource = childSource;
  }

  @Override
  public long loadDurationUs() throws IOException {
    return childSource.loadDurationUs();
  }

  @Override
  public int[] getFrameSize() {
    return childSource.getFrameSize();
  }
}
