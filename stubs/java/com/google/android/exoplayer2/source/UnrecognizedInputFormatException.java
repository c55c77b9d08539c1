// Stand-in for ExoPlayer's UnrecognizedInputFormatException (not served on Maven Central): none of the extractors
// could read the stream.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.ParserException;

public class UnrecognizedInputFormatException extends ParserException {

  /** The Uri of the stream that could not be read. */
  public final Uri uri;

  public UnrecognizedInputFormatException(String message, Uri uri) {
    super(message);
    this.uri = uri;
  }
}
