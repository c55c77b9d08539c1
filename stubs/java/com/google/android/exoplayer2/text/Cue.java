// Stand-in for ExoPlayer's text.Cue (not served on Maven Central): a subtitle line.
package com.google.android.exoplayer2.text;

public class Cue {
  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
