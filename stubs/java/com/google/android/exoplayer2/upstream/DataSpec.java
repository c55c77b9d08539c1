// Stand-in for ExoPlayer's DataSpec (not served on Maven Central): what to read.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

public final class DataSpec {
  public final Uri uri;
  public final long position;
  public final long length;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET);
  }

  public DataSpec(Uri uri, long position, long length) {
    this.uri = uri;
    this.position = position;
    this.length = length;
  }

  @Override
  public String toString() {
    return "DataSpec[" + uri + ", " + position + ", " + length + "]";
  }
}
