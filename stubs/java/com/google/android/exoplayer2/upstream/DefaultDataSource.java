// Stand-in for ExoPlayer's DefaultDataSource (not served on Maven Central): reads file and content URIs itself and
// hands every other scheme to the base data source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {
  private final Context context;
  private final TransferListener<? super DataSource> listener;
  private final DataSource baseDataSource;
  private InputStream localStream;
  private DataSource current;
  private Uri uri;

  public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, DataSource baseDataSource) {
    this.context = context;
    this.listener = listener;
    this.baseDataSource = baseDataSource;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    uri = dataSpec.uri;
    String scheme = uri.getScheme();
    // A path under /android_asset/ is opened here as an ordinary file, and the asset scheme goes
    // to the base source; ExoPlayer's DefaultDataSource reads both from the app's assets.
    if (scheme == null || "file".equals(scheme)) {
      File file = new File(uri.getPath());
      localStream = new FileInputStream(file);
      skip(dataSpec.position);
      notifyStart(dataSpec);
      return file.length() - dataSpec.position;
    } else if ("content".equals(scheme)) {
      localStream = context.getContentResolver().openInputStream(uri);
      if (localStream == null) {
        throw new FileNotFoundException(uri.toString());
      }
      skip(dataSpec.position);
      notifyStart(dataSpec);
      // Length is always unknown here, while ExoPlayer's ContentDataSource takes it from the file
      // descriptor.
      return C.LENGTH_UNSET;
    }
    current = baseDataSource;
    return current.open(dataSpec);
  }

  private void skip(long bytes) throws IOException {
    while (bytes > 0) {
      long skipped = localStream.skip(bytes);
      if (skipped <= 0) {
        break;
      }
      bytes -= skipped;
    }
  }

  private void notifyStart(DataSpec dataSpec) {
    if (listener != null) {
      listener.onTransferStart(this, dataSpec);
    }
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws IOException {
    if (current != null) {
      return current.read(buffer, offset, readLength);
    }
    int read = localStream.read(buffer, offset, readLength);
    if (read > 0 && listener != null) {
      listener.onBytesTransferred(this, read);
    }
    return read;
  }

  @Override
  public Uri getUri() {
    return current != null ? current.getUri() : uri;
  }

  @Override
  public void close() throws IOException {
    if (current != null) {
      DataSource source = current;
      current = null;
      source.close();
    } else if (localStream != null) {
      localStream.close();
      localStream = null;
      if (listener != null) {
        listener.onTransferEnd(this);
      }
    }
  }
}
