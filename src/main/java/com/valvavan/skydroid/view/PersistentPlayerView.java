/*
 * A media-control bar that slides into view on touch or on request and slides back down after a
 * delay. Callers push playback data in through the setters (position, duration, seek bar values,
 * button state), and button clicks are routed through onClick to a single PlayerControlListener.
 * Showing moves the view's y to its layout top and, with auto-hide, restarts a 3 s timer on a
 * Handler. When the timer fires, HideRunnable calls hide(), which moves y down by the view's
 * height unless alwaysShow is set or the player counts as paused. setPlayPauseButtonState sets
 * that paused flag, so hiding depends on the last state passed in.
 */
package com.valvavan.skydroid.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.music.MediaPlaybackService;

import java.lang.ref.WeakReference;

public class PersistentPlayerView extends LinearLayout implements View.OnClickListener, View.OnTouchListener {

  private static final String TAG = "PersistentPlayerView";

  /**
   * Delay before an auto-hide fires after the bar is shown; each new show restarts it.
   */
  private static final int HIDE_DELAY_MS = 3000;

  /**
   * Slide duration used by hide(), and by animateShow when animate is true.
   */
  private static final int ANIMATION_DURATION_MS = 500;

  // view elements
  private TextView currentPositionView;
  private TextView durationView;
  private SeekBar seekBar;
  private ImageView nextButton;
  private ImageView previousButton;
  private ImageView playPauseButton;
  private ProgressBar loadingView;

  /**
   * Bound to the looper of the thread that constructs the view, so the hide runnable runs on that
   * thread.
   */
  private Handler hideHandler = new Handler();
  /**
   * Holds the view only weakly, so a pending hide doesn't keep the view reachable; scheduleHide
   * always posts this one instance so it can cancel the previous post.
   */
  private Runnable hideRunnable = new HideRunnable(this);

  // listener
  private PlayerControlListener controlListener;

  // internal state
  private boolean alwaysShow;
  /**
   * True for every state except PLAYING; while it is true, hide() is skipped, so a paused or
   * loading player stays visible.
   */
  private boolean paused;

  public PersistentPlayerView(Context context) {
    this(context, null);
  }

  public PersistentPlayerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Adds the layout's children to this LinearLayout; the fields are filled from them in
    // onFinishInflate.
    LayoutInflater.from(context).inflate(R.layout.view_persistent_player, this);
    // Touches on the bar itself go to onTouch, which re-shows it.
    setOnTouchListener(this);
    alwaysShow = false;
    paused = false;
  }

  public PersistentPlayerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The setters use these fields directly, so they must be populated before any setter is
    // called.
    currentPositionView = findViewById(R.id.persistent_player_current_position);
    durationView = findViewById(R.id.persistent_player_duration);
    seekBar = findViewById(R.id.persistent_player_seekbar);
    nextButton = findViewById(R.id.persistent_player_button_next);
    previousButton = findViewById(R.id.persistent_player_button_prev);
    playPauseButton = findViewById(R.id.persistent_player_button_play_pause);
    loadingView = findViewById(R.id.persistent_player_button_loading);
  }

  public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    seekBar.setOnSeekBarChangeListener(listener);
  }

  public void setCurrentPosition(int milliseconds) {
    // A negative position blanks the label; otherwise milliseconds are cut to whole seconds before
    // formatting, e.g. 61500 becomes 61.
    if (milliseconds < 0) {
      currentPositionView.setText("");
    } else {
      currentPositionView.setText(MediaPlaybackService.formatDuration(getContext(), milliseconds / 1000));
    }
  }

  public void setDuration(int duration) {
    // Zero or negative blanks the label; unlike setCurrentPosition, the value goes to
    // formatDuration unscaled.
    if (duration <= 0) {
      durationView.setText("");
    } else {
      durationView.setText(MediaPlaybackService.formatDuration(getContext(), duration));
    }
  }

  public void setProgress(int progress) {
    seekBar.setProgress(progress);
  }

  public void setSecondaryProgress(int progress) {
    seekBar.setSecondaryProgress(progress);
  }

  public void setMaxProgress(int maxProgress) {
    seekBar.setMax(maxProgress);
  }

  /**
   * The view itself is the click listener for all three buttons; a null listener detaches them, so
   * button clicks don't reach onClick while no listener is set.
   */
  public void setOnPlayerControlClickListener(PlayerControlListener listener) {
    controlListener = listener;
    if (listener != null) {
      nextButton.setOnClickListener(this);
      previousButton.setOnClickListener(this);
      playPauseButton.setOnClickListener(this);
    } else {
      nextButton.setOnClickListener(null);
      previousButton.setOnClickListener(null);
      playPauseButton.setOnClickListener(null);
    }
  }

  public void setNextButtonEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
  }

  public void setPreviousButtonEnabled(boolean enabled) {
    previousButton.setEnabled(enabled);
  }

  /**
   * PLAYING shows a pause icon; LOADING, REBUFFER and SEEKING swap the button for a spinner; any
   * other state shows a play icon. Only PLAYING clears paused, so after SEEKING, for example, the
   * bar won't auto-hide until PLAYING arrives.
   */
  public void setPlayPauseButtonState(MediaPlaybackService.PlaybackState state) {
    if (state == MediaPlaybackService.PlaybackState.PLAYING) {
      playPauseButton.setVisibility(VISIBLE);
      loadingView.setVisibility(GONE);
      playPauseButton.setBackgroundResource(R.drawable.persistent_player_pause_button);
      paused = false;
    } else if (state == MediaPlaybackService.PlaybackState.LOADING
            || state == MediaPlaybackService.PlaybackState.REBUFFER
            || state == MediaPlaybackService.PlaybackState.SEEKING) {
      playPauseButton.setVisibility(GONE);
      loadingView.setVisibility(VISIBLE);
      paused = true;
    } else {
      playPauseButton.setVisibility(VISIBLE);
      loadingView.setVisibility(GONE);
      playPauseButton.setBackgroundResource(R.drawable.persistent_player_play_button);
      paused = true;
    }
  }

  public void setAlwaysShow(boolean alwaysShow) {
    this.alwaysShow = alwaysShow;
  }

  @Override
  public void onClick(View v) {
    if (v == nextButton) {
      controlListener.onNextClick(v);
    } else if (v == previousButton) {
      controlListener.onPreviousClick(v);
    } else if (v == playPauseButton) {
      controlListener.onPlayPauseClick(v);
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Returns false so the touch is not consumed and other handling continues; with alwaysShow
    // set, touches do nothing here.
    if (!alwaysShow) showWithAutoHide(true);
    return false;
  }

  public void show() {
    showWithAutoHide(true);
  }

  /**
   * Always shows without animation; the flag only decides whether the hide timer is started.
   */
  public void showWithAutoHide(boolean autoHide) {
    animateShow(autoHide, false);
  }

  public void animateShow(boolean autoHide, boolean animate) {
    // Moving y back to getTop() undoes the offset that hide() applied; a zero duration jumps there
    // at once.
    animate()
            .y(getTop())
            .setDuration(animate ? ANIMATION_DURATION_MS : 0L);
    if (autoHide) {
      scheduleHide(HIDE_DELAY_MS);
    }
  }

  public void hide() {
    // Slides down by its full height, ending just below its laid-out position.
    if (!alwaysShow && !paused) {
      animate()
              .y(getTop() + getHeight())
              .setDuration(ANIMATION_DURATION_MS);
    }
  }

  private void scheduleHide(int delayMillis) {
    // Cancelling first keeps only one pending hide, so each call restarts the full delay instead
    // of stacking timers.
    hideHandler.removeCallbacks(hideRunnable);
    hideHandler.postDelayed(hideRunnable, delayMillis);
  }

  public interface PlayerControlListener {

    void onNextClick(View v);

    void onPreviousClick(View v);

    void onPlayPauseClick(View v);

  }

  private static final class HideRunnable implements Runnable {

    private WeakReference<PersistentPlayerView> viewRef;

    HideRunnable(PersistentPlayerView view) {
      viewRef = new WeakReference<>(view);
    }

    @Override
    public void run() {
      PersistentPlayerView view = viewRef.get();
      // The view may have been collected before the delay ran out; then there is nothing to hide.
      if (view == null) return;
      view.hide();
    }

  }

}
