/*
 * A bottom control bar, built in code on a FrameLayout, that drives a SimpleExoPlayer. One inner
 * listener takes player events, seek bar drags and button clicks, and each of these refreshes the
 * buttons or the progress. show() makes the bar visible, tells the listener and the event bus, and
 * schedules hideAction; hide() cancels both posted runnables. Progress refreshes repost themselves
 * while the bar is visible and the player is neither idle nor ended. hideAtMs keeps the hide
 * deadline so that reattaching to a window can resume it.
 */
package com.valvavan.skydroid.video;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.valvavan.skydroid.events.SkydroidEventBus;

import java.util.Locale;

/**
 * Playback controls for {@link VideoPlayerView}: play/pause, rewind, fast forward, the position and
 * a seek bar. It hides itself after the show timeout (a timeout of 0 or less keeps it up) and
 * posts a {@link VideoPlayerEvent} each time it is shown or hidden.
 */
public class UpMediaController extends FrameLayout {

  /**
   * Told when the controller is shown or hidden.
   */
  public interface VisibilityListener {
    /**
     * Gets VISIBLE after a show and GONE after a hide.
     */
    void onVisibilityChange(int visibility);
  }

  public static final int DEFAULT_SHOW_TIMEOUT_MS = 5000;
  public static final int DEFAULT_REWIND_MS = 5000;
  public static final int DEFAULT_FAST_FORWARD_MS = 15000;
  /**
   * The seek bar range; positions map onto it in proportion to the duration.
   */
  private static final int PROGRESS_BAR_MAX = 1000;

  private final ImageButton rewindButton;
  private final ImageButton playPauseButton;
  private final ImageButton fastForwardButton;
  private final TextView positionView;
  private final TextView durationView;
  private final SeekBar seekBar;
  /**
   * One object serves as the player, seek bar and click listener, so setPlayer can detach it from
   * the old player.
   */
  private final ComponentListener componentListener = new ComponentListener();

  private SimpleExoPlayer player;
  private VisibilityListener visibilityListener;
  private int showTimeoutMs = DEFAULT_SHOW_TIMEOUT_MS;
  private int rewindMs = DEFAULT_REWIND_MS;
  private int fastForwardMs = DEFAULT_FAST_FORWARD_MS;
  /**
   * The uptime at which the pending hide is due, or TIME_UNSET when none is pending. It is needed
   * because detaching removes the posted hide.
   */
  private long hideAtMs = C.TIME_UNSET;
  /**
   * While true, progress refreshes leave the position text and the seek bar to the user's drag.
   */
  private boolean dragging;

  private final Runnable updateProgressAction = new Runnable() {
    @Override
    public void run() {
      updateProgress();
    }
  };

  private final Runnable hideAction = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  public UpMediaController(Context context) {
    this(context, null);
  }

  public UpMediaController(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UpMediaController(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    LinearLayout bar = new LinearLayout(context);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(0x99000000);

    rewindButton = createButton(context, android.R.drawable.ic_media_rew);
    playPauseButton = createButton(context, android.R.drawable.ic_media_play);
    fastForwardButton = createButton(context, android.R.drawable.ic_media_ff);
    positionView = createTimeView(context);
    durationView = createTimeView(context);
    seekBar = new SeekBar(context);
    seekBar.setMax(PROGRESS_BAR_MAX);
    seekBar.setOnSeekBarChangeListener(componentListener);

    bar.addView(rewindButton);
    bar.addView(playPauseButton);
    bar.addView(fastForwardButton);
    bar.addView(positionView);
    // A width of 0 with weight 1 gives the seek bar all the width the buttons and times leave
    // over.
    bar.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    bar.addView(durationView);
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    rewindButton.setOnClickListener(componentListener);
    playPauseButton.setOnClickListener(componentListener);
    fastForwardButton.setOnClickListener(componentListener);
  }

  private static ImageButton createButton(Context context, int iconResId) {
    ImageButton button = new ImageButton(context);
    button.setImageResource(iconResId);
    button.setBackgroundColor(0);
    return button;
  }

  private static TextView createTimeView(Context context) {
    TextView view = new TextView(context);
    view.setTextColor(0xffffffff);
    view.setPadding(8, 0, 8, 0);
    return view;
  }

  /**
   * Sets the player to control; null detaches it.
   */
  public void setPlayer(SimpleExoPlayer player) {
    // Setting the same player again would add the listener twice.
    if (this.player == player) {
      return;
    }
    if (this.player != null) {
      this.player.removeListener(componentListener);
    }
    this.player = player;
    if (player != null) {
      player.addListener(componentListener);
    }
    updateAll();
  }

  public void setVisibilityListener(VisibilityListener listener) {
    this.visibilityListener = listener;
  }

  public void setRewindIncrementMs(int rewindMs) {
    this.rewindMs = rewindMs;
    // A button whose increment is 0 or less is hidden.
    updateNavigation();
  }

  public void setFastForwardIncrementMs(int fastForwardMs) {
    this.fastForwardMs = fastForwardMs;
    updateNavigation();
  }

  public int getShowTimeoutMs() {
    return showTimeoutMs;
  }

  /**
   * The controller hides itself this long after it was shown or last used; 0 or less keeps it
   * up.
   */
  public void setShowTimeoutMs(int showTimeoutMs) {
    this.showTimeoutMs = showTimeoutMs;
    // Rescheduling is skipped while hidden, because hide cancels the timer.
    if (isVisible()) {
      hideAfterTimeout();
    }
  }

  public void show() {
    // When the bar is already visible, only the hide timer restarts and no event is posted again.
    if (!isVisible()) {
      setVisibility(VISIBLE);
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChange(getVisibility());
      }
      SkydroidEventBus.getInstance().publishAsync(new VideoPlayerEvent(VideoPlayerEvent.Type.CONTROLS_SHOWN));
      // This also restarts the progress loop that hide stopped.
      updateAll();
    }
    hideAfterTimeout();
  }

  public void hide() {
    if (isVisible()) {
      setVisibility(GONE);
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChange(getVisibility());
      }
      SkydroidEventBus.getInstance().publishAsync(new VideoPlayerEvent(VideoPlayerEvent.Type.CONTROLS_HIDDEN));
      // Nothing is refreshed or hidden while the bar is gone.
      removeCallbacks(updateProgressAction);
      removeCallbacks(hideAction);
      hideAtMs = C.TIME_UNSET;
    }
  }

  public boolean isVisible() {
    return getVisibility() == VISIBLE;
  }

  private void hideAfterTimeout() {
    removeCallbacks(hideAction);
    if (showTimeoutMs > 0) {
      // A 5000 ms timeout at uptime 10000 sets hideAtMs to 15000.
      hideAtMs = SystemClock.uptimeMillis() + showTimeoutMs;
      postDelayed(hideAction, showTimeoutMs);
    } else {
      hideAtMs = C.TIME_UNSET;
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down events are handled, and only when a player is set; key-up falls through to the
    // normal dispatch.
    if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) {
      return super.dispatchKeyEvent(event);
    }
    switch (event.getKeyCode()) {
      case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        fastForward();
        break;
      case KeyEvent.KEYCODE_MEDIA_REWIND:
      case KeyEvent.KEYCODE_DPAD_LEFT:
        rewind();
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
      case KeyEvent.KEYCODE_HEADSETHOOK:
        player.setPlayWhenReady(!player.getPlayWhenReady());
        break;
      case KeyEvent.KEYCODE_MEDIA_PLAY:
        player.setPlayWhenReady(true);
        break;
      case KeyEvent.KEYCODE_MEDIA_PAUSE:
        player.setPlayWhenReady(false);
        break;
      default:
        return super.dispatchKeyEvent(event);
    }
    // Any handled key shows the controls and restarts the hide timer.
    show();
    return true;
  }

  private void rewind() {
    if (rewindMs > 0) {
      // At 3000 ms with a 5000 ms step, this clamps to 0.
      seekTo(Math.max(player.getCurrentPosition() - rewindMs, 0));
    }
  }

  private void fastForward() {
    if (fastForwardMs > 0) {
      long durationMs = player.getDuration();
      long position = player.getCurrentPosition() + fastForwardMs;
      // With the duration unknown, the position is not clamped.
      seekTo(durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs));
    }
  }

  private void seekTo(long positionMs) {
    // Seeks within the window being played.
    player.seekTo(player.getCurrentWindowIndex(), positionMs);
  }

  private void updateAll() {
    updatePlayPauseButton();
    updateNavigation();
    updateProgress();
  }

  private void updatePlayPauseButton() {
    boolean playing = player != null && player.getPlayWhenReady();
    playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    playPauseButton.setContentDescription(playing ? "Pause" : "Play");
  }

  private void updateNavigation() {
    // Seeking is allowed only once the player has a non-empty timeline.
    boolean seekable = player != null && !player.getCurrentTimeline().isEmpty();
    rewindButton.setVisibility(rewindMs > 0 ? VISIBLE : GONE);
    fastForwardButton.setVisibility(fastForwardMs > 0 ? VISIBLE : GONE);
    rewindButton.setEnabled(seekable);
    fastForwardButton.setEnabled(seekable);
    seekBar.setEnabled(seekable);
  }

  private void updateProgress() {
    if (!isVisible()) {
      return;
    }
    long duration = player == null ? 0 : player.getDuration();
    long position = player == null ? 0 : player.getCurrentPosition();
    // An unknown duration becomes 0, which keeps the seek bar at 0.
    if (duration == C.TIME_UNSET) {
      duration = 0;
    }
    durationView.setText(formatTime(duration));
    if (!dragging) {
      positionView.setText(formatTime(position));
      // Multiplied before dividing, in long: 30000 ms of 120000 ms gives 30000 * 1000 / 120000 =
      // 250.
      seekBar.setProgress(duration <= 0 ? 0 : (int) (position * PROGRESS_BAR_MAX / duration));
    }
    removeCallbacks(updateProgressAction);
    // A missing player counts as idle, so the player is read below only when it is present. Idle
    // or ended stops the loop.
    int playbackState = player == null ? Player.STATE_IDLE : player.getPlaybackState();
    if (playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED) {
      // Once a second while playing, realigned to the next whole second of the position.
      long delayMs = player.getPlayWhenReady() && playbackState == Player.STATE_READY ? 1000 - (position % 1000) : 1000;
      // A delay under 200 ms gets an extra second: at position 1850 the delay of 150 becomes 1150.
      postDelayed(updateProgressAction, delayMs < 200 ? delayMs + 1000 : delayMs);
    }
  }

  private static String formatTime(long timeMs) {
    // Adding 500 rounds to the nearest second: 59600 ms becomes 60 s and "01:00", and 3725000 ms
    // becomes "1:02:05".
    long totalSeconds = (timeMs + 500) / 1000;
    long seconds = totalSeconds % 60;
    long minutes = (totalSeconds / 60) % 60;
    long hours = totalSeconds / 3600;
    return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        : String.format(Locale.US, "%02d:%02d", minutes, seconds);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Detaching removed the posted hide. The remaining time is rescheduled here, or the controller
    // hides at once if the deadline has passed.
    if (hideAtMs != C.TIME_UNSET) {
      long delayMs = hideAtMs - SystemClock.uptimeMillis();
      if (delayMs <= 0) {
        hide();
      } else {
        postDelayed(hideAction, delayMs);
      }
    }
    // updateProgress returns early when hidden, so a hidden controller does not start the loop
    // here.
    updateAll();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Keeps posted refreshes and hides from running while the view is off the window.
    removeCallbacks(updateProgressAction);
    removeCallbacks(hideAction);
  }

  private final class ComponentListener implements Player.EventListener, SeekBar.OnSeekBarChangeListener,
      View.OnClickListener {

    @Override
    public void onClick(View view) {
      // Without a player, a click only pushes the hide deadline back.
      if (player != null) {
        if (view == playPauseButton) {
          player.setPlayWhenReady(!player.getPlayWhenReady());
        } else if (view == rewindButton) {
          rewind();
        } else if (view == fastForwardButton) {
          fastForward();
        }
      }
      hideAfterTimeout();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
      // No auto hide happens during a drag; onStopTrackingTouch schedules it again.
      removeCallbacks(hideAction);
      dragging = true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && player != null && player.getDuration() != C.TIME_UNSET) {
        // Previews the target time during a drag: progress 500 of a 120000 ms duration shows
        // "01:00".
        positionView.setText(formatTime(player.getDuration() * progress / PROGRESS_BAR_MAX));
      }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
      dragging = false;
      if (player != null && player.getDuration() != C.TIME_UNSET) {
        // The player seeks only when the drag ends.
        seekTo(player.getDuration() * seekBar.getProgress() / PROGRESS_BAR_MAX);
      }
      hideAfterTimeout();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Restarts or stops the progress loop to suit the new state.
      updatePlayPauseButton();
      updateProgress();
    }

    @Override
    public void onPositionDiscontinuity() {
      // A jump in position is shown at once instead of at the next tick.
      updateNavigation();
      updateProgress();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
      updateNavigation();
      updateProgress();
    }

    /**
     * The remaining player events need no change to the controls.
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
  }
}
