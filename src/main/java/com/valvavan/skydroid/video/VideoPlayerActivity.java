/*
 * Plays the selected video full screen by binding to MediaPlaybackService and giving a
 * MediaPlayerController the SurfaceView's holder once the surface exists. Local broadcasts from
 * the service carry playback state into the on-screen controls, while a Handler carries progress
 * updates and the delayed hiding of the controls. The document comes from SelectionHolder in
 * initViews; if none is selected the activity finishes and the initialized flag stays false, which
 * makes starting, stopping, resizing and state handling do nothing. When the surface is destroyed
 * the position is saved and the player is either stopped or suspended, depending on whether the
 * activity is finishing.
 */
package com.valvavan.skydroid.video;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AnalyticsTracker;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.MediaPlayerController;
import com.valvavan.skydroid.music.PlaybackState;
import com.valvavan.skydroid.selection.SelectionHolder;
import com.valvavan.skydroid.view.PersistentPlayerView;
import com.valvavan.skydroid.view.PlayerControlListener;
import com.valvavan.util.AppLog;

import java.io.IOException;

/**
 * Activity for playing back video files.
 */
public class VideoPlayerActivity extends AbstractSkydroidActivity
        implements SurfaceHolder.Callback, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        PlayerControlListener {

    private static final String TAG = "VideoPlayerActivity";

    /**
     * Message codes for the handler: progress updates are removed before seeks, track changes and
     * state handling, and the hide message is posted with a delay by showControls.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;
    private static final int MSG_HIDE_CONTROLS = 2;

    private static final int CONTROLS_TIMEOUT_MS = 3000;
    /**
     * The seek bar runs from 0 to PROGRESS_SCALE, so 30000 ms into a 120000 ms video shows as 250.
     */
    private static final int PROGRESS_SCALE = 1000;

    /**
     * True only after initViews finds a selected document; it gates playback start, stop, resizing
     * and all state handling.
     */
    private boolean initialized = false;
    boolean bound = false;

    /**
     * Player view
     */
    private SurfaceView surfaceView;
    private ImageView thumbnail;
    ImageView playIcon;

    /**
     * Surface holder
     */
    SurfaceHolder surfaceHolder;
    private ImageView overlay;

    /**
     * Playback controls
     */
    PersistentPlayerView controls;
    GestureDetector gestureDetector;
    Handler handler;

    MediaPlayerController player;

    DocumentItem document;

    int controlsWidth;
    /**
     * Position in milliseconds: set while dragging the seek bar, saved when the surface is
     * destroyed, and reset to 0 on stop or error.
     */
    long seekPosition;

    private PlaybackReceiver receiver = new PlaybackReceiver(this);
    private ServiceConnection connection = new PlaybackConnection(this);

    /**
     * Creates an intent for starting this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, VideoPlayerActivity.class);
    }

    @Override
    protected void onCreate(Bundle icicle) {

        // Window features must be requested before any content view is set, so they come before
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        initialized = false;
        bound = false;

        gestureDetector = new GestureDetector(this, new GestureListener(this), null);
        handler = new PlaybackHandler(this);

        super.onCreate(icicle);
    }

    /**
     * Left empty on purpose: the document is taken from SelectionHolder in initViews, not from the
     * intent.
     */
    @Override
    protected void handleIntent(Intent intent) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_SEEK_COMPLETED");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_BUFFERING_UPDATE");
        // The receiver is registered on every start, and stopPlayback unregisters it only when
        // initialized is true.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Bind to the MediaPlaybackService
        bound = true;
        // BIND_AUTO_CREATE creates the service if it is not already running.
        bindService(MediaPlaybackService.createIntent(this), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.trackCategory(CategoryGroup.PHOTOS_AND_VIDEOS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopPlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stopPlayback may run a second time here after onStop; the unbind step ignores the
        // IllegalArgumentException that an already unbound connection raises.
        stopPlayback();
    }

    @Override
    public void finish() {
        setResult(2674);
        super.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null) {
            // The display size changes with the configuration, so the surface is fitted again for
            // the same video dimensions.
            resizeSurface(player.getVideoWidth(), player.getVideoHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int i2, int i3) {
        AppLog.debug(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        AppLog.debug(TAG, "surfaceCreated");
        // The holder is stored before playback starts, because startPlayback hands the stored
        // field, not its argument, to the player.
        this.surfaceHolder = surfaceHolder;
        startPlayback(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        AppLog.debug(TAG, "surfaceDestroyed");
        surfaceHolder.getSurface().release();
        if (player != null) {
            // The position is saved before the player detaches from the surface. Stopping happens
            // only when the activity is finishing; otherwise the player is suspended so that a new
            // surface can take it up again.
            seekPosition = player.getCurrentPosition();
            player.pause();
            player.setDisplay((SurfaceHolder) null);
            player.setVideoActive(false);
            if (isFinishing()) {
                player.stop();
            } else {
                player.suspend();
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBarp, int progress, boolean fromUser) {
        if (fromUser && player != null) {
            // Converts the bar value to milliseconds: progress 250 with a 120000 ms duration gives
            // 250 * 120000 / 1000 = 30000. The long cast keeps the product from overflowing an int
            // for long videos.
            seekPosition = (long) progress * player.getDuration() / (long) PROGRESS_SCALE;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses progress updates so that they do not move the thumb while the user drags it; they
        // restart only when a PLAYING state is handled.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        AppLog.verbose(TAG, "onStopTrackTouch: seek to -- " + seekPosition);
        // Seeking happens only when the stored position is zero or more, and only on release, not
        // on each drag step.
        if (seekPosition >= 0) {
            player.seekTo((int) seekPosition);
        }
    }

    @Override
    public void onNext(View view) {
        // Next is only attempted when the player reports a following item, while previous is
        // always attempted.
        if (player.hasNext()) {
            try {
                handler.removeMessages(MSG_UPDATE_PROGRESS);
                player.next();
            } catch (IOException e) {
                AppLog.warn(TAG, "Failed to move to next track.", e);
            }
        }
    }

    @Override
    public void onPrevious(View view) {
        try {
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            player.previous();
        } catch (IOException e) {
            AppLog.warn(TAG, "Failed to move to previous track.", e);
        }
    }

    @Override
    public void onPlayPause(View view) {
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        togglePlayPause();
    }

    /**
     * Toggles playback (play/pause)
     */
    final void togglePlayPause() {
        player.togglePlayback();
    }

    /**
     * Toggles visibility of the media controls.
     */
    final void toggleControls() {
        // The action bar's visibility serves as the shown or hidden state for both the action bar
        // and the player controls.
        if (getActionBar().isShowing()) {
            controls.hideControls();
            getActionBar().hide();
        } else {
            showControls();
        }
    }

    /**
     * Ensures that the media controls are visible.
     */
    final void showControls() {
        if (player != null) {
            int position = player.getBufferPercentage();
            // Buffer percent is scaled to the seek bar's range: 45 becomes 450.
            controls.setSecondaryProgress(position * PROGRESS_SCALE / 100);
        }

        controls.setControlsEnabled(true);
        // Removing any pending hide before posting a new one restarts the three second timer on
        // each show.
        handler.removeMessages(MSG_HIDE_CONTROLS);
        getActionBar().show();
        handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, CONTROLS_TIMEOUT_MS);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.custom_action_close) {
            finish();
        }
    }

    @Override
    public void initViews() {
        setContentView(R.layout.video_activity);

        // Transparent action bar with a custom view.
        ViewGroup customTitle = (ViewGroup) getLayoutInflater().inflate(R.layout.custom_action_bar, null, false);
        ActionBar actionBar = getActionBar();
        // Fully transparent, so the video shows through the overlaid action bar.
        actionBar.setBackgroundDrawable(new ColorDrawable(0x00000000));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(customTitle);
        View closeButton = findViewById(R.id.custom_action_close);
        closeButton.setOnClickListener(this);

        playIcon = (ImageView) findViewById(R.id.play_icon);

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.setOnTouchListener(new TouchListener(this));

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        controls = (PersistentPlayerView) findViewById(R.id.persistent_controls);
        controls.setControlListener((PlayerControlListener) this);
        controls.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) this);
        controls.setProgressMax(1000);
        controlsWidth = controls.findViewById(R.id.progress_bar_container).getWidth();

        DocumentItem document = SelectionHolder.getInstance().getSelectedDocument();

        // Without a document the activity unbinds and finishes, and initialized stays false.
        if (document == null) {
            AppLog.warn(TAG, "Document is not valid. Cannot play document.");
            unbindPlayer();
            finish();
        } else {
            this.document = document;
            // Start over from the beginning each time.
            this.seekPosition = 0;
            initialized = true;
        }
    }

    private void unbindPlayer() {
        try {
            // unbindService throws IllegalArgumentException if the connection is not bound; player
            // is cleared only when the unbind succeeds.
            unbindService(connection);
            player = null;
        } catch (IllegalArgumentException ex) {
        }
    }

    private void stopPlayback() {
        AppLog.debug(TAG, "stopVideoPlayback");
        if (initialized) {
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            handler.removeMessages(MSG_HIDE_CONTROLS);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            bound = false;
            unbindPlayer();

        }
    }

    private void startPlayback(SurfaceHolder surfaceHolder) {
        AppLog.debug(TAG, "startVideoPlayback");
        if (initialized) {
            if (surfaceHolder != null) {
                Surface surface = surfaceHolder.getSurface();
                // Playback begins only with a valid surface and a player already set. play is
                // called only in the UNKNOWN state; in any other state the player is just given
                // the display again, as after a suspend.
                if ((surface != null) && surface.isValid()) {
                    if (player != null) {
                        player.setDisplay(this.surfaceHolder);
                        player.setVideoActive(true);
                        try {
                            if (player.getPlaybackState() == PlaybackState.UNKNOWN) {
                                player.play(this.document);
                            }
                        } catch (IOException e) {
                            AppLog.warn(TAG, "Failed to start video playback.", e);
                        }
                    }
                }
            } else {
                AppLog.warn(TAG, "Unable to start video playback because either the surface " +
                        "holder has not been created yet or the surface is invalid.");
            }
        }
    }

    /**
     * Scales the surface to fit the display while keeping the video's aspect ratio.
     */
    private void resizeSurface(int width, int height) {
        // Fits the video inside the display while keeping its ratio. With a 1080x1920 display and
        // a 1920x1080 video, height = min(1080*1080/1920, 1920) = 607 and width = 607*1920/1080 =
        // 1079. Square and portrait videos take the second branch.
        if (initialized) {
            int windowWidth;
            int windowHeight;
            Point size = new Point();

            getWindowManager().getDefaultDisplay().getSize(size);
            windowWidth = size.x;
            windowHeight = size.y;

            // Copying the current parameters keeps their other fields while the size and centre
            // gravity are replaced.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(surfaceView.getLayoutParams());
            params.gravity = Gravity.CENTER;
            if (width > height) {
                // Video width is wider than height so maximize video width to fit screen.
                params.height = Math.min((int) ((float) (windowWidth * height) / (float) width), windowHeight);
                params.width = (int) ((float) (params.height * width) / (float) height);
            } else {
                // Video height is bigger than width so maximize video height to fit screen.
                params.width = Math.min((int) ((float) (windowHeight * width) / (float) height), windowWidth);
                params.height = (int) ((float) (params.width * height) / (float) width);
            }

            surfaceView.setLayoutParams(params);
        }
    }

    /**
     * Updates the controls with the given state and, unless the state is unknown or an error,
     * updates the progress.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        if (player != null && initialized) {
            controls.setPlaybackState(state);

            if (state != PlaybackState.UNKNOWN &&
                    state != PlaybackState.ERROR_NETWORK &&
                    state != PlaybackState.ERROR) {
                updateProgress(player.getCurrentPosition(), player.getDuration());
            }

        }
    }

    private void updateProgress(long position, long duration) {
        // A zero duration gives 0 instead of dividing by zero; 30000 ms of 120000 ms gives 250 on
        // the bar and 30 elapsed seconds.
        int scaledDuration = duration > 0 ? (int) (PROGRESS_SCALE * position / duration) : 0;
        controls.setProgress(scaledDuration);
        controls.setElapsedTime((int) (position / 1000));
    }

    private void handlePlaybackState(PlaybackState state) {
        if (player != null && initialized) {
            // Any pending progress update is dropped first, and only the PLAYING case posts a new
            // one, so the progress loop runs only while playing.
            handler.removeMessages(MSG_UPDATE_PROGRESS);

            switch (state) {
                case SEEKING:
                    controls.setControlsEnabled(false);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.INVISIBLE);
                    }

                    break;

                case LOADING:
                    controls.setControlsEnabled(false);

                    // While loading, next depends on whether the player has a following item, and
                    // previous is always enabled.
                    controls.setNextEnabled(player.hasNext());

                    controls.setPreviousEnabled(true);

                    break;

                case PLAYING:
                    controls.setControlsEnabled(true);

                    // Set total duration.
                    int totalDurationSec = (int) (player.getDuration() / 1000);
                    controls.setDuration(totalDurationSec);

                    // The surface is fitted again once playing, when the player can report the
                    // video's dimensions.
                    resizeSurface(player.getVideoWidth(), player.getVideoHeight());
                    handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.GONE);
                    }

                    break;

                case PAUSED:
                    controls.setControlsEnabled(true);
                    int duration = player.getDuration();
                    updateProgress(player.getCurrentPosition(), duration);

                    // Set total duration.
                    totalDurationSec = (int) (duration / 1000);
                    controls.setDuration(totalDurationSec);

                    if (playIcon != null) {
                        playIcon.setVisibility(View.VISIBLE);
                    }

                    break;

                case STOPPED:
                    controls.setControlsEnabled(true);
                    // Set total duration.
                    totalDurationSec = (int) (player.getDuration() / 1000);
                    controls.setDuration(totalDurationSec);
                    controls.setProgress(0);
                    controls.setElapsedTime(0);

                    // Reset the seek position.
                    this.seekPosition = 0;

                    if (playIcon != null) {
                        playIcon.setVisibility(View.VISIBLE);
                    }

                    break;

                case ERROR:
                    controls.setControlsEnabled(false);
                    controls.setDuration(0);
                    controls.setProgress(0);
                    controls.setElapsedTime(0);

                    // Reset the seek position.
                    this.seekPosition = 0;

                    break;

                case ERROR_UNSUPPORTED_FILE_TYPE:
                    controls.setControlsEnabled(false);

                    controls.setDuration(0);
                    controls.setProgress(0);
                    controls.setElapsedTime(0);

                    // Reset the seek position.
                    this.seekPosition = 0;

                    // The error is shown as a dialog fragment through the support fragment
                    // manager.
                    new UnsupportedFormatDialog().show(this.getSupportFragmentManager(), "UnsupportedDialogFragment");

                    break;

            }
            // The controls receive every handled state here, including states that match no case
            // in the switch.
            controls.setPlaybackState(state);
        }
    }

}
