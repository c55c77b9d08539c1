// Stand-in for ExoPlayer's ExtractorMediaSource (2.5-era constructors, not served on Maven Central): opens a single
// media file through a DataSource and reads its duration.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

  /** Load error events. */
  public interface EventListener {
    void onLoadError(IOException error);
  }

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;
  private final DefaultExtractorsFactory extractorsFactory;
  private final Handler eventHandler;
  private final EventListener eventListener;
  private volatile int[] frameSize;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory,
      Handler eventHandler, EventListener eventListener) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
    this.extractorsFactory = extractorsFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public long loadDurationUs() throws IOException {
    // Reads the whole stream into memory and fails on the first error, whereas ExoPlayer's
    // ExtractorMediaSource extracts as it loads and retries failed loads.
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      dataSource.open(new DataSpec(uri));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, read);
      }
      byte[] data = out.toByteArray();
      frameSize = extractorsFactory.readFrameSize(data, data.length);
      return extractorsFactory.readDurationUs(data, data.length, uri);
    } catch (final IOException e) {
      if (eventHandler != null && eventListener != null) {
        eventHandler.post(new Runnable() {
          @Override
          public void run() {
            eventListener.onLoadError(e);
          }
        });
      }
      throw e;
    } finally {
      dataSource.close();
    }
  }

  @Override
  public int[] getFrameSize() {
    return frameSize;
  }
}
