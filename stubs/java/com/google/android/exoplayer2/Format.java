// Stand-in for ExoPlayer's Format (not served on Maven Central): a media format, only passed through listeners here.
package com.google.android.exoplayer2;

public final class Format {
  public final String sampleMimeType;
  public final int width;
  public final int height;

  public Format(String sampleMimeType, int width, int height) {
    this.sampleMimeType = sampleMimeType;
    this.width = width;
    this.height = height;
  }
}
