// Stand-in for ExoPlayer's SimpleExoPlayer (2.5-era API; not served on Maven Central). It decodes nothing: prepare
// opens the media on a loading thread to learn its duration (failing as ExoPlayer does when the source fails), then
// the playback position runs by the clock over that duration while playWhenReady is set, ending (or looping) at its end.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays nothing: no renderers run, no frames or subtitles are produced, and the surfaces and text
 * output set here are only stored. Position is taken from the elapsed clock, unlike the library,
 * which follows the rendered media.
 */
public class SimpleExoPlayer implements Player {

  /** Video size and first-frame events. */
  public interface VideoListener {
    void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    void onRenderedFirstFrame();
  }

  private final TrackSelector trackSelector;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private final Runnable endCheck = new Runnable() {
    @Override
    public void run() {
      updateEnd();
    }
  };

  private VideoListener videoListener;
  private TextRenderer.Output textOutput;
  private Object videoOutput;

  private MediaSource mediaSource;
  private int prepareCount;
  private boolean released;
  private boolean loading;
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private Timeline timeline = Timeline.EMPTY;
  private int windowIndex;
  private long durationMs = C.TIME_UNSET;
  /** Position at clockStartMs; the position advances from there while playing. */
  private long basePositionMs;
  private long clockStartMs;

  SimpleExoPlayer(Context context, TrackSelector trackSelector) {
    this.trackSelector = trackSelector;
  }

  public void setVideoListener(VideoListener listener) {
    this.videoListener = listener;
  }

  public void setTextOutput(TextRenderer.Output output) {
    this.textOutput = output;
  }

  public void setVideoSurface(Surface surface) {
    this.videoOutput = surface;
  }

  public void setVideoSurfaceView(SurfaceView surfaceView) {
    this.videoOutput = surfaceView;
  }

  public void setVideoTextureView(TextureView textureView) {
    this.videoOutput = textureView;
  }

  @Override
  public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override
  public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  public void prepare(MediaSource mediaSource) {
    prepare(mediaSource, true, true);
  }

  /** Starts loading the source. resetPosition goes back to the start of the first window. */
  public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
    if (released) {
      return;
    }
    this.mediaSource = mediaSource;
    if (resetPosition) {
      windowIndex = 0;
      basePositionMs = 0;
    }
    if (resetState) {
      timeline = Timeline.EMPTY;
      durationMs = C.TIME_UNSET;
    }
    final int prepareId = ++prepareCount;
    setLoading(true);
    setState(STATE_BUFFERING);
    Thread loader = new Thread("SimpleExoPlayer:Loader") {
      @Override
      public void run() {
        try {
          final long durationUs = mediaSource.loadDurationUs();
          handler.post(new Runnable() {
            @Override
            public void run() {
              onSourceLoaded(prepareId, durationUs);
            }
          });
        } catch (final IOException | RuntimeException e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              onSourceFailed(prepareId, e);
            }
          });
        }
      }
    };
    loader.setDaemon(true);
    loader.start();
  }

  private void onSourceLoaded(int prepareId, long durationUs) {
    if (released || prepareId != prepareCount) {
      return;
    }
    durationMs = C.usToMs(durationUs);
    // The timeline is always one seekable, non-dynamic window, where the library builds it from
    // the source.
    timeline = Timeline.singleWindow(true, false, durationUs);
    for (EventListener listener : listeners) {
      listener.onTimelineChanged(timeline, null);
      // Tracks are always reported empty, unlike the library, which reports the source's track
      // groups and the selector's choices.
      listener.onTracksChanged(TrackGroupArray.EMPTY, new TrackSelectionArray());
    }
    // Loading is reported finished as soon as the duration is known, while the library keeps
    // loading as it plays.
    setLoading(false);
    // The size comes from the source with no rotation and square pixels, and the first frame is
    // reported at once, although nothing is rendered.
    if (videoListener != null) {
      int[] size = mediaSource.getFrameSize();
      if (size != null) {
        videoListener.onVideoSizeChanged(size[0], size[1], 0, 1f);
      }
      videoListener.onRenderedFirstFrame();
    }
    clockStartMs = SystemClock.elapsedRealtime();
    setState(STATE_READY);
    scheduleEndCheck();
  }

  private void onSourceFailed(int prepareId, Exception e) {
    if (released || prepareId != prepareCount) {
      return;
    }
    setLoading(false);
    basePositionMs = getCurrentPosition();
    setState(STATE_IDLE);
    ExoPlaybackException error = e instanceof IOException ? ExoPlaybackException.createForSource((IOException) e)
        : ExoPlaybackException.createForUnexpected((RuntimeException) e);
    for (EventListener listener : listeners) {
      listener.onPlayerError(error);
    }
  }

  private boolean isPlaying() {
    return playbackState == STATE_READY && playWhenReady;
  }

  private void setState(int state) {
    if (playbackState != state) {
      playbackState = state;
      for (EventListener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
    }
  }

  private void setLoading(boolean isLoading) {
    if (loading != isLoading) {
      loading = isLoading;
      for (EventListener listener : listeners) {
        listener.onLoadingChanged(isLoading);
      }
    }
  }

  private void scheduleEndCheck() {
    handler.removeCallbacks(endCheck);
    if (isPlaying() && durationMs != C.TIME_UNSET) {
      handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
    }
  }

  private void updateEnd() {
    if (!isPlaying() || durationMs == C.TIME_UNSET) {
      return;
    }
    long elapsed = basePositionMs + SystemClock.elapsedRealtime() - clockStartMs;
    if (elapsed < durationMs) {
      scheduleEndCheck();
    } else if (mediaSource instanceof LoopingMediaSource && durationMs > 0) {
      basePositionMs = elapsed % durationMs;
      clockStartMs = SystemClock.elapsedRealtime();
      for (EventListener listener : listeners) {
        listener.onPositionDiscontinuity();
      }
      scheduleEndCheck();
    } else {
      basePositionMs = durationMs;
      setState(STATE_ENDED);
    }
  }

  @Override
  public int getPlaybackState() {
    return playbackState;
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady == playWhenReady) {
      return;
    }
    basePositionMs = getCurrentPosition();
    clockStartMs = SystemClock.elapsedRealtime();
    this.playWhenReady = playWhenReady;
    for (EventListener listener : listeners) {
      listener.onPlayerStateChanged(playWhenReady, playbackState);
    }
    scheduleEndCheck();
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekToDefaultPosition(int windowIndex) {
    seekTo(windowIndex, 0);
  }

  @Override
  public void seekTo(long positionMs) {
    seekTo(windowIndex, positionMs);
  }

  @Override
  public void seekTo(int windowIndex, long positionMs) {
    this.windowIndex = windowIndex;
    basePositionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
    clockStartMs = SystemClock.elapsedRealtime();
    for (EventListener listener : listeners) {
      listener.onPositionDiscontinuity();
    }
    if (playbackState == STATE_ENDED && (durationMs == C.TIME_UNSET || basePositionMs < durationMs)) {
      setState(STATE_READY);
    }
    scheduleEndCheck();
  }

  @Override
  public void stop() {
    prepareCount++;
    basePositionMs = getCurrentPosition();
    handler.removeCallbacks(endCheck);
    setLoading(false);
    setState(STATE_IDLE);
  }

  @Override
  public void release() {
    released = true;
    prepareCount++;
    handler.removeCallbacks(endCheck);
    listeners.clear();
    videoListener = null;
    textOutput = null;
    videoOutput = null;
    playbackState = STATE_IDLE;
  }

  @Override
  public Timeline getCurrentTimeline() {
    return timeline;
  }

  @Override
  public int getCurrentWindowIndex() {
    return windowIndex;
  }

  @Override
  public long getDuration() {
    return durationMs;
  }

  @Override
  public long getCurrentPosition() {
    long position = basePositionMs + (isPlaying() ? SystemClock.elapsedRealtime() - clockStartMs : 0);
    return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
  }

  @Override
  public long getBufferedPosition() {
    // Once ready, the whole duration counts as buffered, unlike the library, which reports how far
    // loading has actually got.
    return playbackState == STATE_READY || playbackState == STATE_ENDED
        ? (durationMs == C.TIME_UNSET ? getCurrentPosition() : durationMs) : getCurrentPosition();
  }

  @Override
  public boolean isLoading() {
    return loading;
  }

  public TrackSelector getTrackSelector() {
    return trackSelector;
  }
}
