/*
 * A track row inside an artist playlist that shows the track number, name and duration, and swaps
 * the number for a loading indicator or an equalizer depending on playback. onPlaybackStateChanged
 * maps the service's states onto the four PlaybackUI values, and setPlaybackUI shows exactly one
 * of the number, the loader or the equalizer. reset hides the duration and returns the row to its
 * number display. Selection is shown through a separate overlay that callers switch on and off.
 */
package com.valvavan.skydroid.music.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.ui.view.LoaderView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

/**
 * This class handles updating and displaying the state of tracks
 * within an ArtistPlaylist
 */
public class ArtistTrackView  extends LinearLayout implements PlaybackRowView {

  private static final String TAG = ArtistTrackView.class.getSimpleName();

  /**
   * The row's display states. Each value makes exactly one of the number, loader or equalizer
   * visible.
   */
  public enum PlaybackUI {
    NONE,
    LOADING,
    PLAYING,
    PAUSED
  }

  private TextView durationView;
  private TextView nameView;
  private TextView numberView;
  private final View selectedOverlay;
  private EqualizerView equalizer;
  private LoaderView progressBar;

  public ArtistTrackView(Context context) {
    this(context, null);
  }

  public ArtistTrackView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ArtistTrackView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    LayoutInflater.from(context)
            .inflate(R.layout.view_artists_track_row, this, true);

    durationView = (TextView) findViewById(R.id.artist_track_duration);
    nameView = (TextView) findViewById(R.id.artist_track_name);
    numberView = (TextView) findViewById(R.id.artist_track_number);
    selectedOverlay =  findViewById(R.id.selectedOverlay);
    equalizer = (EqualizerView) findViewById(R.id.nowPlayingEqualizer);
    progressBar = (LoaderView) findViewById(R.id.artist_track_progress_bar);

    setOrientation(VERTICAL);
    // A row spans the list's width.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    // A selector drawable, so the row gives touch feedback.
    setBackground(getResources().getDrawable(R.drawable.main_selector));
  }

  public void showSelectedOverlay() { selectedOverlay.setVisibility(VISIBLE); }

  public void hideSelectedOverlay() { selectedOverlay.setVisibility(GONE); }

  /**
   * Progress is not shown in this row, so updates are ignored.
   */
  @Override
  public void onProgress(long position, long duration) {}

  @Override
  public void onPlaybackStateChanged(MediaPlaybackService.PlaybackState playbackState,
                                     AudioDocumentItem trackInfo,
                                     long playerPosition) {
    // PLAYING and PAUSED both show the equalizer; LOADING and REBUFFER show the loader; any other
    // state, such as UNKNOWN, goes back to the track number.
    if (playbackState == MediaPlaybackService.PlaybackState.PLAYING ||
            playbackState == MediaPlaybackService.PlaybackState.PAUSED) {
      if (playbackState == MediaPlaybackService.PlaybackState.PAUSED) {
        setPlaybackUI(PlaybackUI.PAUSED);
      } else if (playbackState == MediaPlaybackService.PlaybackState.PLAYING) {
        setPlaybackUI(PlaybackUI.PLAYING);
      }

      // trackInfo is read only in the playing and paused branches, so it may be null for the other
      // states.
      onProgress(playerPosition, trackInfo.getDurationInMillis());
    } else if (playbackState == MediaPlaybackService.PlaybackState.LOADING ||
            playbackState == MediaPlaybackService.PlaybackState.REBUFFER) {
      setPlaybackUI(PlaybackUI.LOADING);
    } else {
      setPlaybackUI(PlaybackUI.NONE);
    }
  }

  public void reset() {
    hideDuration();
    setPlaybackUI(PlaybackUI.NONE);
  }

  public void setTrackNumber(int trackNumber) {
    // Zero or a negative number shows "-". For example, 3 shows "3" and 0 shows "-".
    numberView.setText(trackNumber > 0 ? String.valueOf(trackNumber) : "-");
  }

  public void setTrackName(String name) {
    nameView.setText(name);
  }

  public void showDuration() {
    durationView.setVisibility(VISIBLE);
  }

  public void hideDuration() {
    durationView.setVisibility(GONE);
  }

  public void setPlaybackUI(PlaybackUI playbackUI) {
    // Every branch sets all three views, so the result does not depend on the previous state.
    switch (playbackUI) {
      case NONE:
        numberView.setVisibility(VISIBLE);
        equalizer.setVisibility(GONE);
        progressBar.setVisibility(GONE);
        break;
      case LOADING:
        numberView.setVisibility(GONE );
        equalizer.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        break;
      case PLAYING:
        numberView.setVisibility(GONE);
        equalizer.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        // PLAYING animates the bars, while PAUSED keeps the equalizer visible but frozen.
        equalizer.animateBars();
        break;
      case PAUSED:
        numberView.setVisibility(GONE);
        equalizer.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        equalizer.stopBars();
        break;
    }
  }
}
