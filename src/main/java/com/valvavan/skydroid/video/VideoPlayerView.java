package com.valvavan.skydroid.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.valvavan.skydroid.R;

import java.util.List;

/**
 * ExoPlayer video view that uses UpMediaController for its playback controls
 * and supports controller visibility callbacks.
 */
public final class VideoPlayerView extends FrameLayout {

  private final ComponentListener componentListener;
  private final AspectRatioFrameLayout contentFrame;
  private final View shutter;
  private final View videoSurfaceView;
  private final SubtitleView subtitleView;
  private final UpMediaController mediaController;
  private final ImageView closeButton;

  /**
   * Defaults to true, so setUseController(true) on a fresh view does nothing.
   */
  private boolean useController = true;
  private SimpleExoPlayer player;
  private int controllerShowTimeoutMs;
  private View.OnClickListener clickListener;

  public VideoPlayerView(Context context) {
    this(context, null);
  }

  public VideoPlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @SuppressWarnings("ResourceType")
  public VideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Inflates into this view, so every id looked up below must exist in video_player_view.
    LayoutInflater.from(context).inflate(R.layout.video_player_view, this);

    componentListener = new ComponentListener();

    contentFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
    contentFrame.setResizeMode(
            AspectRatioFrameLayout.RESIZE_MODE_FIT);

    shutter = findViewById(R.id.shutter);

    subtitleView = (SubtitleView) findViewById(R.id.subtitles);
    subtitleView.setUserDefaultStyle();
    subtitleView.setUserDefaultTextSize();

    mediaController = (UpMediaController) findViewById(R.id.control);
    mediaController.hide();
    // Default auto-hide delay while playing. A timeout of 0 is reserved for keeping the controller
    // up.
    controllerShowTimeoutMs = UpMediaController.DEFAULT_SHOW_TIMEOUT_MS;
    closeButton  = (ImageView) findViewById(R.id.closeButton);

    // Always a SurfaceView, MATCH_PARENT both ways. Index 0 puts it beneath the frame's other
    // children so they draw on top.
    View view = new SurfaceView(context);
    view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    this.videoSurfaceView = view;
    contentFrame.addView(videoSurfaceView, 0);
  }

  /**
   * Returns the player currently set on this view, or null if no player is set.
   */
  public SimpleExoPlayer getPlayer() {
    return player;
  }

  public View getCloseButton() {
    return closeButton;
  }

  public UpMediaController getMediaController() {
    return mediaController;
  }

  /**
   * Set the {@link SimpleExoPlayer} to use. The {@link SimpleExoPlayer#setTextOutput} and {@link
   * SimpleExoPlayer#setVideoListener} method of the player will be called and previous assignments
   * are overridden.
   *
   * @param player The {@link SimpleExoPlayer} to use.
   */
  public void setPlayer(SimpleExoPlayer player) {
    // Setting the same player again does nothing, so listeners are never registered twice.
    if (this.player == player) {
      return;
    }
    // The old player is detached first so only one player is wired to this view's surface and
    // listeners.
    if (this.player != null) {
      this.player.setTextOutput(null);
      this.player.setVideoListener(null);
      this.player.removeListener(componentListener);
      this.player.setVideoSurface(null);
    }
    this.player = player;
    // With useController false the controller does not get the player; setUseController(true)
    // hands it over later.
    if (this.useController) {
      mediaController.setPlayer(player);
    }
    if (player != null) {
      if (this.videoSurfaceView instanceof TextureView) {
        player.setVideoTextureView((TextureView) this.videoSurfaceView);
      } else if (this.videoSurfaceView instanceof SurfaceView) {
        player.setVideoSurfaceView((SurfaceView) this.videoSurfaceView);
      }
      player.setVideoListener(componentListener);
      player.addListener(componentListener);
      player.setTextOutput(componentListener);
      maybeShowController(false);
    } else {
      // With no player the shutter covers the frame and the controller is hidden.
      this.shutter.setVisibility(View.VISIBLE);
      mediaController.hide();
    }
  }

  /**
   * Sets the resize mode.
   *
   * @param resizeMode The resize mode.
   */
  public void setResizeMode(@AspectRatioFrameLayout.ResizeMode int resizeMode) {
    contentFrame.setResizeMode(resizeMode);
  }

  /**
   * Returns whether the playback controls can be shown.
   */
  public boolean getUseController() {
    return useController;
  }

  /**
   * Sets whether the playback controls can be shown. If set to {@code false} the playback controls
   * are never visible and are disconnected from the player.
   *
   * @param useController Whether the playback controls can be shown.
   */
  public void setUseController(boolean useController) {
    if (this.useController == useController) {
      return;
    }
    this.useController = useController;
    // Reconnects whatever player is current, possibly null.
    if (useController) {
      mediaController.setPlayer(player);
    } else {
      mediaController.hide();
      mediaController.setPlayer(null);
    }
    closeButton.setVisibility(useController ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setOnClickListener(View.OnClickListener l) {
    clickListener = l;
    super.setOnClickListener(l);
  }

  /**
   * Returns the default timeout for the controller.
   */
  public int getControllerShowTimeoutMs() {
    return controllerShowTimeoutMs;
  }

  /**
   * Sets the default timeout for the controller.
   *
   * @param controllerShowTimeoutMs The default timeout for the controller in milliseconds.
   */
  public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
    this.controllerShowTimeoutMs = controllerShowTimeoutMs;
  }

  /**
   * Sets the {@link UpMediaController.VisibilityListener}.
   *
   * @param listener The listener to be notified about visibility changes.
   */
  public void setControllerVisibilityListener(UpMediaController.VisibilityListener listener) {
    mediaController.setVisibilityListener(listener);
  }

  /**
   * Sets the rewind increment.
   *
   * @param rewindMs The rewind increment in milliseconds.
   */
  public void setRewindIncrementMs(int rewindMs) {
    mediaController.setRewindIncrementMs(rewindMs);
  }

  /**
   * Sets the fast forward increment.
   *
   * @param fastForwardMs The fast forward increment in milliseconds.
   */
  public void setFastForwardIncrementMs(int fastForwardMs) {
    mediaController.setFastForwardIncrementMs(fastForwardMs);
  }

  /**
   * Returns the video surface view.
   *
   * @return Either a {@link SurfaceView} or a {@link TextureView}.
   */
  public View getVideoSurfaceView() {
    return videoSurfaceView;
  }

  // Internal methods.

  @Override
  public boolean onTouchEvent(MotionEvent ev) {

    // Runs once per gesture, on ACTION_DOWN. Once ACTION_DOWN is consumed, the later events of the
    // same gesture are still delivered here but do not call it. super.onTouchEvent is never called.
    if (clickListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      clickListener.onClick(this);
    }

    // Only ACTION_DOWN toggles the controller and is consumed. Returning false for it means the
    // rest of that gesture is not delivered here.
    if (useController && player != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
      if (mediaController.isVisible()) {
        mediaController.hide();
      } else {
        maybeShowController(true);
      }
      return true;
    } else {
      return false;
    }
  }


  @Override
  public boolean onTrackballEvent(MotionEvent ev) {
    if (useController && player != null) {
      maybeShowController(true);
      return true;
    }
    return false;
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // With controls in use every key event goes to the controller and super.dispatchKeyEvent is
    // not called.
    return useController ? mediaController.dispatchKeyEvent(event) : super.dispatchKeyEvent(event);
  }

  /**
   * Shows the playback controls, but only if forced or shown indefinitely.
   */
  private void maybeShowController(boolean isForced) {
    // Timeout 0 keeps the controller up; it applies while idle, ended, or when the third condition
    // holds. A controller that was pinned is shown again with the normal timeout. For example,
    // after ENDED it is pinned, and on the next state change it reappears with
    // controllerShowTimeoutMs, 5000 by default.
    if (useController && player != null) {
      int playbackState = player.getPlaybackState();
      boolean showIndefinitely =
              playbackState == Player.STATE_IDLE
                      || playbackState == Player.STATE_ENDED
                      || !player.getPlayWhenReady();
      boolean wasShowingIndefinitely =
              mediaController.isVisible() && mediaController.getShowTimeoutMs() <= 0;
      mediaController.setShowTimeoutMs(
              showIndefinitely ? 0 : controllerShowTimeoutMs);
      if (isForced || showIndefinitely || wasShowingIndefinitely) {
        mediaController.show();
      }
    }
  }


  private final class ComponentListener implements SimpleExoPlayer.VideoListener,
          TextRenderer.Output, Player.EventListener {

    // TextRenderer.Output implementation

    @Override
    public void onCues(List<Cue> cues) {
      subtitleView.onCues(cues);
    }

    // SimpleExoPlayer.VideoListener implementation

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
      // Height 0 falls back to 1 to avoid dividing by zero. For example, 720×576 with pixel ratio
      // 1.4222 gives 720×1.4222/576 ≈ 1.778.
      float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
      contentFrame.setAspectRatio(aspectRatio);
    }

    @Override
    public void onRenderedFirstFrame() {
      // The shutter stays over the frame from construction or a null player until this callback.
      shutter.setVisibility(View.GONE);
    }

    // Player.EventListener implementation

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Re-evaluated on every state change so the controller pins itself open when idle or ended.
      maybeShowController(false);
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }
  }

}
