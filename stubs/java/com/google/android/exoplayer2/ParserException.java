// Stand-in for ExoPlayer's ParserException (not served on Maven Central): media data that can't be parsed.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {

  public ParserException(String message) {
    super(message);
  }
}
