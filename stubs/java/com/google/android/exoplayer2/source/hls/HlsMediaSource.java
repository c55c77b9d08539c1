// Stand-in for ExoPlayer's HlsMediaSource (2.5-era constructor, not served on Maven Central): reads the HLS playlist
// (following the first variant of a master playlist) and sums its segment durations; what is not a playlist fails.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class HlsMediaSource implements MediaSource {
  private final Uri manifestUri;
  private final DataSource.Factory dataSourceFactory;
  private final Handler eventHandler;
  private final AdaptiveMediaSourceEventListener eventListener;

  public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
      AdaptiveMediaSourceEventListener eventListener) {
    this.manifestUri = manifestUri;
    this.dataSourceFactory = dataSourceFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public long loadDurationUs() throws IOException {
    final long startMs = SystemClock.elapsedRealtime();
    Uri uri = manifestUri;
    // Reads each playlist once and never reloads it, unlike ExoPlayer, which keeps refreshing a
    // live playlist.
    for (int depth = 0; depth < 3; depth++) {
      final DataSpec dataSpec = new DataSpec(uri);
      final String playlist;
      try {
        playlist = readText(dataSpec);
        if (!playlist.trim().startsWith("#EXTM3U")) {
          throw new UnrecognizedInputFormatException("Input does not start with the #EXTM3U header.", uri);
        }
      } catch (final IOException e) {
        post(new Runnable() {
          @Override
          public void run() {
            eventListener.onLoadError(dataSpec, 4, -1, null, 0, null, 0, 0, SystemClock.elapsedRealtime(),
                SystemClock.elapsedRealtime() - startMs, 0, e, false);
          }
        });
        throw e;
      }
      String variant = null;
      long durationUs = 0;
      boolean hasSegments = false;
      boolean nextIsVariant = false;
      for (String line : playlist.split("\n")) {
        line = line.trim();
        if (line.startsWith("#EXT-X-STREAM-INF")) {
          nextIsVariant = true;
        } else if (line.startsWith("#EXTINF:")) {
          String value = line.substring(8);
          int comma = value.indexOf(',');
          durationUs += (long) (Double.parseDouble(comma >= 0 ? value.substring(0, comma) : value) * 1000000);
          hasSegments = true;
        } else if (nextIsVariant && !line.isEmpty() && !line.startsWith("#")) {
          variant = line;
          nextIsVariant = false;
          if (!hasSegments) {
            break;
          }
        }
      }
      // Counts decoded characters, so bytesLoaded equals the bytes read only for single-byte text,
      // whereas ExoPlayer reports bytes.
      final long bytes = playlist.length();
      // No onLoadStarted event is posted before a read, though ExoPlayer reports one for each
      // playlist load.
      post(new Runnable() {
        @Override
        public void run() {
          eventListener.onLoadCompleted(dataSpec, 4, -1, null, 0, null, 0, 0, SystemClock.elapsedRealtime(),
              SystemClock.elapsedRealtime() - startMs, bytes);
        }
      });
      if (hasSegments || variant == null) {
        return hasSegments ? durationUs : C.TIME_UNSET;
      }
      uri = Uri.parse(java.net.URI.create(uri.toString()).resolve(variant).toString());
    }
    return C.TIME_UNSET;
  }

  private String readText(DataSpec dataSpec) throws IOException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    try {
      dataSource.open(dataSpec);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
        out.write(buffer, 0, read);
      }
      return out.toString("UTF-8");
    } finally {
      dataSource.close();
    }
  }

  private void post(Runnable runnable) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(runnable);
    }
  }
}
