// Stand-in for ExoPlayer's text.TextRenderer (not served on Maven Central): only its output interface is used.
package com.google.android.exoplayer2.text;

import java.util.List;

public final class TextRenderer {
  private TextRenderer() {
  }

  /** Receives the subtitle cues to show. */
  public interface Output {
    void onCues(List<Cue> cues);
  }
}
