// Stand-in for ExoPlayer's DataSource (not served on Maven Central).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {

  /** Makes data sources. */
  interface Factory {
    DataSource createDataSource();
  }

  /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to readLength bytes; returns -1 at the end of the data. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  Uri getUri();

  void close() throws IOException;
}
