// Stand-in for ExoPlayer's MediaSource (not served on Maven Central). The stand-in player asks a source only for
// the duration of its media, which the source finds by opening the media through its data source.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
  /**
   * Opens the media and returns its duration in microseconds, or C.TIME_UNSET when it can't be told. Runs on the
   * player's loading thread.
   */
  long loadDurationUs() throws IOException;

  /** {width, height} of the video frames once loaded, or null when not known. */
  default int[] getFrameSize() {
    return null;
  }
}
