// Stand-in for ExoPlayer's util.Predicate (not served on Maven Central).
package com.google.android.exoplayer2.util;

public interface Predicate<T> {
  boolean evaluate(T input);
}
