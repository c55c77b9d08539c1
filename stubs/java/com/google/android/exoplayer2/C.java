// Stand-in for ExoPlayer's C (com.google.android.exoplayer2, not served on Maven Central): the constants the app uses.
package com.google.android.exoplayer2;

public final class C {
  /** A time or duration that is not set or not known. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  /** Marks the end of a source, as in a clip that runs to the real end. */
  public static final long TIME_END_OF_SOURCE = Long.MIN_VALUE;
  /** A length that is not known. */
  public static final int LENGTH_UNSET = -1;

  private C() {
  }

  public static long usToMs(long timeUs) {
    return (timeUs == TIME_UNSET || timeUs == TIME_END_OF_SOURCE) ? timeUs : (timeUs / 1000);
  }

  public static long msToUs(long timeMs) {
    return (timeMs == TIME_UNSET || timeMs == TIME_END_OF_SOURCE) ? timeMs : (timeMs * 1000);
  }
}
