/*
 * Shows previous, play/pause and next controls for the media playback service, together with a
 * progress bar and elapsed and remaining times. Each button click sends an explicit intent with an
 * action string to MediaPlaybackService through startService, so the view never drives playback
 * itself. Display updates flow the other way: the owner calls updatePlaybackState with the
 * service's state, position and duration. That call toggles the loader against the play/pause
 * button, swaps the button's icon and, only while playing, refreshes the progress bar and times.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.LoaderView;

/**
 * Displays music playback controls for the integrated media player.
 */
public class MusicControlView extends LinearLayout {

    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playPauseButton;
    private LoaderView loader;
    private UpTextView completedDurationText;
    private UpTextView remainingDurationText;
    private ProgressBar progressBar;

    public MusicControlView(Context context) {
        this(context, null);
    }

    public MusicControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_music_controls, this);

        previousButton = (ImageView) findViewById(R.id.music_control_prev_button);
        nextButton = (ImageView) findViewById(R.id.music_control_next_button);
        playPauseButton = (ImageView) findViewById(R.id.music_control_play_button);
        loader = (LoaderView) findViewById(R.id.loader);
        completedDurationText = (UpTextView) findViewById(R.id.completedDuration);
        remainingDurationText = (UpTextView) findViewById(R.id.remainingDuration);
        progressBar = (ProgressBar) findViewById(R.id.playbackProgressBar);
        
        setOrientation(LinearLayout.VERTICAL);
        // Full parent width and a height taken from the row-height dimension are set in the
        // constructor, before the view is added to any parent.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
                        .getDimensionPixelSize(R.dimen.up_row_height)));

        int horizontalPadding = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
        setPadding(horizontalPadding, 0, horizontalPadding, 0);
        
        // Listeners are bound after every findViewById call, so the button fields are already
        // assigned.
        bindControlListeners();
    }

    private void bindControlListeners() {

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The service tells the three buttons apart only by this action string. The
                // strings used here must therefore match the ones the service handles.
                Intent intent = new Intent(MusicControlView.this.getContext(), MediaPlaybackService.class);
                intent.setAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PREVIOUS");
                MusicControlView.this.getContext().startService(intent);
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MusicControlView.this.getContext(), MediaPlaybackService.class);
                intent.setAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PLAY_PAUSE");
                MusicControlView.this.getContext().startService(intent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MusicControlView.this.getContext(), MediaPlaybackService.class);
                intent.setAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_NEXT");
                MusicControlView.this.getContext().startService(intent);
            }
        });
    }

    /**
     * Updates the UI for the current playback state. Does nothing if playbackState is null.
     *
     * @param playbackState the state from {@link MediaPlaybackService}
     * @param position playback progress
     * @param totalDuration length of track
     */
    public void updatePlaybackState(MediaPlaybackService.PlaybackState playbackState, long position,
                    long totalDuration) {

        // A null state leaves every control as it was.
        if (playbackState != null) {
            switch (playbackState) {
            // Only PLAYING updates progress. Position and duration are narrowed from long to int
            // here, so values above Integer.MAX_VALUE do not keep their value.
            case PLAYING:
                setLoading(false);
                showPauseIcon();
                updateProgress((int) position, (int) totalDuration);
                break;
            // Paused and stopped hide the loader and show the play icon, leaving the bar and times
            // at their last values.
            case PAUSED:
            case STOPPED:
                setLoading(false);
                showPlayIcon();
                break;
            // Transitional states show the loader in place of the play/pause button and leave its
            // icon unchanged until a later state sets it.
            case SEEKING:
            case LOADING:
            case REBUFFER:
                setLoading(true);
                break;
            // Unknown and error states are shown like paused: the button is visible again with the
            // play icon. A constant not listed in this switch changes nothing.
            case UNKNOWN:
            case ERROR:
            case ERROR_NETWORK:
            case ERROR_UNSUPPORTED_FILE_TYPE:
                setLoading(false);
                showPlayIcon();
                break;
            }
        }
    }

    private void showPlayIcon() {
        playPauseButton.setImageResource(R.drawable.persistent_player_play_button);
    }

    private void showPauseIcon() {
        playPauseButton.setImageResource(R.drawable.persistent_player_pause_button);
    }
    
    private void setLoading(boolean loading) {
        // The loader and the play/pause button are mutually exclusive, so exactly one of them is
        // visible.
        loader.setVisibility(loading ? VISIBLE : GONE);
        playPauseButton.setVisibility(loading ? GONE : VISIBLE);
    }

    private void updateProgress(int position, int totalDuration) {
        // A zero or negative duration leaves the bar and both texts unchanged.
        if (totalDuration > 0) {
            progressBar.setProgress(position);
            progressBar.setMax(totalDuration);
            completedDurationText.setText(MediaPlaybackService.formatDuration(getContext(), position));
            // Remaining time is the total minus the position. For example, a total of 200000 and a
            // position of 50000 pass 150000 to formatDuration.
            remainingDurationText.setText(MediaPlaybackService.formatDuration(getContext(), totalDuration - position));
        }
    }
}
