package com.valvavan.skydroid.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;
import com.valvavan.skydroid.analytics.StreamLowBandwidthAnalyticsEvent;
import com.valvavan.skydroid.analytics.StreamStartedAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioArtistItem;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.VideoDocumentItem;
import com.valvavan.skydroid.events.SignOutEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.music.model.MusicArtists;
import com.valvavan.skydroid.network.NetworkInfoHelper;
import com.valvavan.skydroid.network.PrefetchTask;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;
import com.valvavan.unhapi.network.UpRequestUrl;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valvavan.activityfeed.Activity;
import valvavan.activityfeed.ActivityContext;
import valvavan.core.UpException;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.UpDocument;
import valvavan.fodos.TypeCategory;
import valvavan.views.ViewId;

/**
 * Skydroid music player that handles playback from cache or the cloud of an audio or video
 * document.
 * <p>The service listens for state events from the media player, but also provides a way of
 * interacting with the service and setting/monitoring the player state using actions and
 * broadcasts.</p>
 * <ul>
 * <li><i>Broadcast</i> - {@link #ACTION_MEDIA_PLAYER_STATE_CHANGED}</li>
 * <li><i>Broadcast</i> - {@link #ACTION_MEDIA_PLAYER_TRACK_CHANGED}</li>
 * <li><i>Broadcast</i> - {@link #ACTION_MEDIA_PLAYER_CLOSE}</li>
 * <li><i>Broadcast</i> - {@link #ACTION_MEDIA_PLAYER_BUFFERING_UPDATE}</li>
 * <li><i>Broadcast</i> - {@link #ACTION_MEDIA_PLAYER_SEEK_COMPLETED}</li>
 * <li><i>Action</i> - {@link #ACTION_CLOSE}</li>
 * <li><i>Action</i> - {@link #ACTION_NEXT}</li>
 * <li><i>Action</i> - {@link #ACTION_PLAY_PAUSE}</li>
 * <li><i>Action</i> - {@link #ACTION_PREVIOUS}</li>
 * <li><i>Action</i> - {@link #ACTION_MEDIA_PLAYER_RESTORE}</li>
 * </ul>
 */
public class MediaPlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * toString() returns the short string given to each constant, not name(). State broadcasts
     * carry ordinal(), so the order of the constants matters.
     */
    public enum PlaybackState {
        /**
         * Player is in an unknown state either because playback has not been initialized, still
         * initializing, or a {@link #STOPPED} or {@link #ERROR} state was transitioned from.
         */
        UNKNOWN("unknown"),
        /**
         * Player is started and resumed in a playing state.
         */
        PLAYING("play"),
        /**
         * Player is started but paused.
         */
        PAUSED("pause"),
        /**
         * Player is about to seek a new playback position - commonly used to update UI elements
         * that enable/disable the playback seek functionality.
         */
        SEEKING("seeking"),
        /**
         * Player has been stopped and no longer playing nor paused.
         */
        STOPPED("stop"),
        /**
         * Player is in a loading state and cached playback data is being buffered.
         */
        LOADING("loading"),
        /**
         * Player is in a re-buffer state and attempting to replenish an insufficient or
         * slow data source.
         */
        REBUFFER("rebuffer"),
        /**
         * Player is in an error state due to data source issues (e.g. could potentially recover
         * by transitioning to a different state).
         */
        ERROR("error"),
        /**
         * Player is in an error state due to an unsupported file type/format or corrupt file.
         */
        ERROR_UNSUPPORTED_FILE_TYPE("error_unsupported_file_type"),
        /**
         * Player is in an error state because we are not connected to a network and attempted
         * streaming from the cloud.
         */
        ERROR_NETWORK("error_network");

        /**
         * The enum value as a string.
         */
        String stringRepresentation;

        PlaybackState(String state) {
            this.stringRepresentation = state;
        }

        @Override
        public String toString() {
            return this.stringRepresentation;
        }
    }

    /**
     * Explicit intent for this service. Callers set the action before starting it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, MediaPlaybackService.class);
    }

    //delayed message that stops the service once it is no longer in use
    private static final int STOP_MESSAGE_WHAT = 0x1;
    /**
     * 60000 ms means the service waits 60 s after the last start, unbind check or completion
     * before the stop handler runs.
     */
    private static final int STOP_DELAY_MS = 60000;

    private static final int LOADING_STATE_FLAG = 0x2;
    /**
     * Also the size of the executor pool. At most two tracks ahead of the current one are
     * prefetched.
     */
    private static final int MAX_PREFETCH_COUNT = 2;
    /**
     * For example, pressing previous at 2500 ms moves to the prior track, while at 4000 ms it
     * restarts the current one.
     */
    private static final int PREVIOUS_RESTART_THRESHOLD_MS = 3000;

    public static final String ACTION_PLAY_PAUSE = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PLAY_PAUSE";
    public static final String ACTION_NEXT = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_NEXT";
    public static final String ACTION_PREVIOUS = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_PREVIOUS";
    public static final String ACTION_CLOSE = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_CLOSE";

    /**
     * Broadcasted whenever the player state changes (play, pause, etc...). When receiving the
     * broadcast, check the state extras and update the player UI accordingly.
     */
    public static final String ACTION_MEDIA_PLAYER_STATE_CHANGED = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED";
    public static final String ACTION_MEDIA_PLAYER_BUFFERING_UPDATE = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_BUFFERING_UPDATE";
    public static final String ACTION_MEDIA_PLAYER_SEEK_COMPLETED = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_SEEK_COMPLETED";
    public static final String ACTION_MEDIA_PLAYER_RESTORE = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_RESTORE";
    public static final String ACTION_MEDIA_PLAYER_TRACK_CHANGED = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED";
    public static final String ACTION_MEDIA_PLAYER_CLOSE = "com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE";

    /**
     * Extras broadcasted for every player state change
     */
    public static final String EXTRA_MEDIA_PLAYER_STATE = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE";
    public static final String EXTRA_MEDIA_PLAYER_STATE_MESSAGE = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE_MESSAGE";
    /**
     * The buffer percentage when as part of a {@link #ACTION_MEDIA_PLAYER_BUFFERING_UPDATE}
     */
    public static final String EXTRA_BUFFER_PERCENTAGE = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_BUFFER_PERCENTAGE";
    /**
     * The playback position as part of a {@link #ACTION_MEDIA_PLAYER_SEEK_COMPLETED}
     */
    public static final String EXTRA_MEDIA_PLAYER_POSITION = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_POSITION";
    public static final String EXTRA_ARTIST = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_ARTIST";

    /**
     * Extras broadcasted when a new track in the media player has been "chosen" indicating
     * we should query for a new track object
     */
    public static final String EXTRA_TRACK_INDEX = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_TRACK_INDEX";
    public static final String EXTRA_COLLECTION_CHANGED = "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_COLLECTION_CHANGED";

    private static final String TAG = "MediaPlaybackService";
    private static final String PREFERENCES_NAME = "MediaPlaybackServicePreferences";
    private static final String KEY_POSITION = PREFERENCES_NAME + ".POSITION";
    private static final String KEY_TRACK_INDEX = PREFERENCES_NAME + ".TRACK_INDEX";
    private static final String KEY_ARTIST_HASH = PREFERENCES_NAME + ".ARTIST_HASH";
    private static final String KEY_ALBUM_HASH = PREFERENCES_NAME + ".ALBUM_HASH";
    private static final String KEY_TRACK_HASH = PREFERENCES_NAME + ".TRACK_HASH";
    /**
     * Constant for the process, so every update replaces the same notification.
     */
    private static final int NOTIFICATION_ID = MediaPlaybackService.class.hashCode();

    /**
     * Shared by every formatDuration call. Each call overwrites the buffer and the arguments of
     * the previous one.
     */
    private static StringBuilder formatBuilder = new StringBuilder();
    private static Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    private static final Object[] formatArgs = new Object[5];

    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager localBroadcastManager;
    private MediaSessionCompat mediaSession;
    private PlaybackServiceBroadcastReceiver playbackReceiver;
    private AudioManager audioManager;
    private ComponentName mediaButtonComponent;
    private Handler stopHandler;
    private AsyncTask<Void, Void, MediaUri> prepareTask;
    private RestorePlaybackTask restoreTask;
    private UpdateOngoingControlsTask controlsTask;
    private PrefetchTask prefetchTask;
    private MediaPlaybackPrefetchListener prefetchListener;


    private List<? extends DocumentItem> currentQueue;
    private DocumentItem currentDocument;

    //misc stuff
    private int startId = -1;
    private int currentIndex;
    private int bufferPercentage;
    private int restorePosition;
    private boolean bound = false;
    private boolean pausedByFocusLoss = false;
    private boolean pausedByUser = false;
    private boolean wasPlayingBeforeSeek;
    private boolean restorePending = false;
    private boolean restoreInProgress =false;

    private PlaybackState playbackState = PlaybackState.UNKNOWN;
    private final IBinder binder = new MediaPlaybackManager();

    //prefetch
    private final ExecutorService executor = Executors.newFixedThreadPool(MAX_PREFETCH_COUNT);
    private int prefetchCount = 0;

    //sign out
    private final SkydroidEventListener<SignOutEvent> signOutListener = new SkydroidEventListener() {

        @Override
        public void onEvent(SkydroidEvent event) {
            handleSignOut((SignOutEvent) event);
        }

        // Intent for this service, used only as the argument to stopService.
        public void handleSignOut(SignOutEvent event) {
            Intent intent = MediaPlaybackService.createIntent(MediaPlaybackService.this);
            // Sign-out always stops the service, whatever the playback state.
            stopPlaybackService(intent, true);
        }
    };

    private void stopPlaybackService(Intent intent, boolean force) {
        // Without force, the service only stops if the user paused playback through
        // togglePlayPause.
        if (pausedByUser || force) {
            stopService(intent);
        }
    }

    @Override
    public void onCreate() {
        UpLog.debug(TAG, "MediaPlaybackService created.");
        super.onCreate();

        currentIndex = -1;
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        //set up broadcast receiver
        playbackReceiver = new PlaybackServiceBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Stays registered for the whole life of the service and is unregistered in onDestroy.
        registerReceiver(playbackReceiver, intentFilter);

        //set up media session
        initMediaSession();

        //set up handler for delayed/scheduled messages
        stopHandler = new MediaPlaybackStopHandler(this);

        //set up media player and listeners
        mediaPlayer = new MediaPlayer();
        // Keeps the CPU running during playback with the screen off. This needs the WAKE_LOCK
        // permission.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Attached once. The same MediaPlayer instance is reset and reused for every track.
        attachPlayerListeners();

        //set up listeners
        SkydroidEventBus.getInstance().register(signOutListener, SignOutEvent.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for stopSelf(startId), which does nothing if a newer start request has arrived
        // since.
        this.startId = startId;

        //intent should never be null since the service is STICKY; however if/when service crashes
        //or gets destroyed and re-created by the OS, the intent may be null
        if (intent != null) {
            String action = intent.getAction();
            UpLog.debug(TAG, "onStartCommand: action=" + action);
            if (ACTION_PLAY_PAUSE.equals(action)) {
                togglePlayPause();
            } else if (ACTION_NEXT.equals(action)) {
                playNext();
            } else if (ACTION_PREVIOUS.equals(action)) {
                playPrevious();
            } else if (ACTION_CLOSE.equals(action)) {
                // Order matters. The STOP activity is logged before clearPlayback nulls
                // currentDocument, since logPlaybackActivity only logs while an audio document is
                // current. The service stops here only if the user had paused; otherwise the
                // delayed stop below takes over.
                stopPlayback(true);
                stopPlaybackService(intent, false);
                logPlaybackActivity(Activity.NowPlayingType.STOP);
                clearPlayback();
                broadcastClose();
            } else if (ACTION_MEDIA_PLAYER_RESTORE.equals(action)) {
                restorePlayback();
            } else {
                //invalid action
                UpLog.warn(TAG, "Invalid intent action received. Action=" + action);
            }
        } else {
            UpLog.debug(TAG, "Service possibly being restarted.");
        }

        // Every start command replaces any pending stop with a fresh STOP_DELAY_MS delay.
        stopHandler.removeMessages(STOP_MESSAGE_WHAT);
        stopHandler.sendEmptyMessageDelayed(STOP_MESSAGE_WHAT, STOP_DELAY_MS);

        // Sticky, so the system may recreate the service and call this with a null intent, as
        // handled above.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the app's task always stops the service, even while playing.
        stopPlaybackService(MediaPlaybackService.createIntent(this), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // While bound is true, MediaPlaybackStopHandler ignores stop requests.
        bound = true;
        stopHandler.removeMessages(STOP_MESSAGE_WHAT);
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        stopHandler.removeMessages(STOP_MESSAGE_WHAT);
        bound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //indicate we should return true in onRebind()
        PlaybackState currentState = getPlaybackState();
        // Returning true makes the system call onRebind on the next bind. While playing, paused by
        // the user or by focus loss, loading, or in a network error, bound stays true, so delayed
        // stops are ignored.
        if (isPlaying() || pausedByFocusLoss || pausedByUser
                || currentState == PlaybackState.LOADING
                || currentState == PlaybackState.ERROR_NETWORK) {
            return true;
        }

        bound = false;
        // Otherwise bound is cleared and the service stops, unless a newer start request has
        // arrived.
        stopSelf(startId);
        return true;
    }

    @Override
    public void onDestroy() {
        UpLog.debug(TAG, "MediaPlaybackService destroyed.");

        if (isPlaying()) {
            UpLog.error(TAG, "Stopping playback service while still playing.");
        }

        // Saved before the player is released and the queue cleared, because savePlaybackState
        // reads the player position, currentDocument and currentQueue.
        savePlaybackState();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        stopForegroundNotification();
        audioManager.abandonAudioFocus(this);
        releaseMediaSession();
        stopHandler.removeMessages(STOP_MESSAGE_WHAT);
        cancelPrefetch();
        // Prefetches already running may finish, but no new ones are accepted.
        executor.shutdown();

        clearQueue();
        unregisterReceiver(playbackReceiver);
        SkydroidEventBus.getInstance().unregister(signOutListener, SignOutEvent.class);

        super.onDestroy();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        UpLog.verbose(TAG, "Seek complete");
        Intent intent = new Intent(ACTION_MEDIA_PLAYER_SEEK_COMPLETED);
        intent.putExtra(EXTRA_MEDIA_PLAYER_POSITION, mediaPlayer.getCurrentPosition());
        localBroadcastManager.sendBroadcast(intent);

        //restore the state the player was in before the seek started
        setPlaybackState(wasPlayingBeforeSeek ? PlaybackState.PLAYING : PlaybackState.PAUSED);
        notifyStateChanged();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        UpLog.debug(TAG, "onPrepared");
        // restoreInProgress is set by restorePlayback and cleared by cancelRestore.
        if (restoreInProgress) {
            //start and immediately pause so the restored track waits in a paused state
            startPlayer(mediaPlayer);
            pausePlayback();
            // Clears restoreInProgress, so the next prepared track plays normally.
            cancelRestore();

            //clear away any loading notification set previously
            updateNotification(null);
        } else {
            startPlayer(mediaPlayer);

            //seek to a pending restore position unless a seek is already in progress
            if (restorePosition > 0 && getPlaybackState() != PlaybackState.SEEKING) {
                seekTo(restorePosition);
            }

            setPlaybackState(PlaybackState.PLAYING);
            notifyStateChanged();
        }

        //log media stream event
        StreamStartedAnalyticsEvent.markStop();
        StreamStartedAnalyticsEvent.trackStarted(currentDocument);
        logPlaybackActivity(Activity.NowPlayingType.UPDATE);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        UpLog.debug(TAG, "onError: what=" + what + " extra=" + extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                switch (extra) {
                    case MediaPlayer.MEDIA_ERROR_IO:
                        UpLog.warn(TAG, "onError: media error io");
                        boolean connected = NetworkInfoHelper.isConnected(getApplicationContext());
                        // The state is set before either broadcast, so the message goes out with
                        // ERROR_NETWORK. Which message is sent depends only on connectivity at
                        // this moment. onUnbind also keeps the service alive in this state.
                        setPlaybackState(PlaybackState.ERROR_NETWORK);
                        if (!connected) {
                            sendStateBroadcast(getString(R.string.error_media_playback_no_network));
                        } else {
                            sendStateBroadcast(getString(R.string.error_media_playback_network));
                        }
                        break;
                    // Only logged. The state and the UI are left unchanged.
                    case -107:
                        UpLog.warn(TAG, "onError: connection interrupted. Ignoring error.");
                        break;
                    case Integer.MIN_VALUE:
                        //"prepare" cancelled while waiting for the initial cache fill
                        UpLog.warn(TAG, "onError: Prepare cancelled while waiting for initial cache fill. Ignoring error.");
                        // Reported like an unsupported file, but without a message text.
                        setPlaybackState(PlaybackState.ERROR_UNSUPPORTED_FILE_TYPE);
                        notifyStateChanged();
                        break;
                    default:
                        UpLog.warn(TAG, "onError: Unknown error!");
                        setPlaybackState(PlaybackState.ERROR);
                        sendStateBroadcast(getString(R.string.error_media_playback_generic));
                        // Of the error branches, only this one records the end of playback as
                        // recent activity.
                        logPlaybackActivity(Activity.NowPlayingType.STOP);
                }
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                setPlaybackState(PlaybackState.ERROR_UNSUPPORTED_FILE_TYPE);
                notifyStateChanged();
                break;
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                UpLog.info(TAG, "onInfo: Pausing and waiting for re-buffer");
                setPlaybackState(PlaybackState.REBUFFER);
                notifyStateChanged();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                UpLog.info(TAG, "onInfo: Resuming from re-buffer");
                // After re-buffering, the state follows the player itself, not whatever state
                // preceded REBUFFER.
                if (isPlaying()) {
                    setPlaybackState(PlaybackState.PLAYING);
                } else {
                    setPlaybackState(PlaybackState.PAUSED);
                }
                notifyStateChanged();
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                UpLog.info(TAG, "onInfo: Media is not seekable - should disable seek bar");
                break;
            case 703:
                //low network bandwidth
                UpLog.info(TAG, "onInfo: Low bandwidth");
                StreamLowBandwidthAnalyticsEvent.trackLowBandwidth(currentDocument,
                        mediaPlayer.getDuration(),
                        mediaPlayer.getCurrentPosition());

                // The state is unchanged. This only re-sends the current state and refreshes the
                // notification.
                sendStateBroadcast(null);

                break;
            default:
                //no-op
        }

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        UpLog.debug(TAG, "onCompleted");
        setPlaybackState(PlaybackState.STOPPED);
        notifyStateChanged();
        // On the last track, focus and the session are given up and a delayed stop is scheduled.
        // When it fires, the stop handler still checks that nothing plays and nothing is bound.
        if (!hasNext()) {
            UpLog.debug(TAG, "Nothing else left to play. Abandon audio focus and send request to stop service.");
            audioManager.abandonAudioFocus(this);
            releaseMediaSession();

            //stop the service after some time
            stopHandler.sendEmptyMessageDelayed(STOP_MESSAGE_WHAT, STOP_DELAY_MS);

            //log playback stop
            logPlaybackActivity(Activity.NowPlayingType.STOP);
        } else {
            // STOPPED was set above, but the next index names a different document, so
            // playDocuments resets and prepares instead of resuming.
            playNext();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (bufferPercentage != percent) {
            //only broadcast when the buffer percentage changes
            bufferPercentage = percent;
            Intent intent = new Intent(ACTION_MEDIA_PLAYER_BUFFERING_UPDATE);
            intent.putExtra(EXTRA_BUFFER_PERCENTAGE, percent);

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
            UpLog.debug(TAG, "onAudioFocusChange: gain");

            initMediaSession();

            // Only a transient loss sets pausedByFocusLoss, so only then does a gain resume. The
            // same queue and document in PAUSED state take the resume path in playDocuments.
            if (pausedByFocusLoss && !isPlaying()) {
                try {
                    playDocuments(currentQueue, currentIndex, Activity.NowPlayingType.UPDATE);
                } catch (IllegalArgumentException e) {
                    UpLog.warn(TAG, "Failed attempt to resume playback from audio gain.", e);
                }
            }

            pausedByFocusLoss = false;
        } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK == focusChange) {
            UpLog.debug(TAG, "onAudioFocusChange: loss transient ducking");
        } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
            UpLog.debug(TAG, "onAudioFocusChange: loss transient");

            // The flag is set only if the player was actually playing, so a track the user had
            // paused stays paused when focus returns.
            if (isPlaying()) {
                pausedByFocusLoss =  true;
            }
            pausePlayback();
        } else if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
            UpLog.debug(TAG, "onAudioFocusChange: loss");

            // A permanent loss clears the flag, so a later gain does not resume. startPlayer
            // requests focus again on the next play.
            pausedByFocusLoss = false;
            pausePlayback();

            audioManager.abandonAudioFocus(this);
            releaseMediaSession();
        }
    }


    /**
     * Plays a document list from a specified index. The index must be within the bounds of the
     * specified list. If the specified document is already the current one in the same list and
     * the player is paused or stopped, playback is resumed instead.
     * @param newDocuments the document list to play. Cannot be null or empty.
     * @param index the index to start playing from. Should be within bounds of the specified list
     *         object (see {@link List#size()}). In the case of
     *         {@link MediaPlaybackManager#playArtist(AudioArtistItem, int)} and
     *         {@link MediaPlaybackManager#playAlbum(AudioAlbumItem, int)}, the index should also
     *         be within bounds of {@link AudioArtistItem#getAllTracks()} or
     *         {@link AudioAlbumItem#getTrackList()}.
     * @return true if playback was started or resumed, false if the list or index was invalid.
     */
    private boolean playDocuments(List<? extends DocumentItem> newDocuments,
                                      int index, Activity.NowPlayingType trackState) {
        // An empty or null list also removes the notification. An out-of-range index leaves it.
        // Neither case throws; both return false.
        if (newDocuments == null || newDocuments.size() == 0) {
            stopForegroundNotification();
            UpLog.warn(TAG, "Provided media documents cannot be null or empty");
            return false;
        }

        if (index < 0 || index >= newDocuments.size()) {
            UpLog.warn(TAG, "Index exceeds bounds of collection. Valid index must be between 0 and " + (newDocuments.size() - 1));
            return false;
        }

        //record the content being consumed
        ConsumeContentAnalyticsEvent.logPlaySong(newDocuments.get(index));

        PlaybackState state = getPlaybackState();
        UpLog.debug(TAG, "play: documents length=" + newDocuments.size() + " index=" + index + " state=" + state);

        // Queue and document are compared by identity, not equals(). playAlbum, playArtist and
        // playDocument in MediaPlaybackManager build a fresh ArrayList on every call, so they
        // always take the reset path. togglePlayPause and focus regain pass currentQueue itself,
        // so they can resume.
        if (currentDocument == newDocuments.get(index) && currentQueue == newDocuments &&
                (state == PlaybackState.PAUSED || state == PlaybackState.STOPPED)) {
            //calling play on the same valid, prepared, and stopped/paused track should resume
            try {
                startPlayer(mediaPlayer);
                setPlaybackState(PlaybackState.PLAYING);
                notifyStateChanged();
            } catch (IllegalStateException e) {
                UpLog.warn(TAG, "Unable to play due to illegal state exception: ", e);
            }
        } else {
            //attempt to play a different document - reset
            //reset if: different collection, different document, or player is in an error state
            if (currentQueue != newDocuments ||
                    currentDocument != newDocuments.get(index) ||
                    isInErrorState()) {
                resetPlayer();
                // This is evaluated before currentQueue is replaced below, so the flag still tells
                // whether the collection changed.
                broadcastTrackChanged(index, currentQueue != newDocuments);

                // clearQueue also nulls currentDocument. Both are assigned again just below.
                if (currentQueue != newDocuments) {
                    //ONLY if this is a different and new queue, clear existing
                    clearQueue();
                }
            }

            //stop any pending prefetch task since we're actually playing a track
            cancelPrefetch();

            //store new collection and document
            this.currentQueue = newDocuments;
            this.currentDocument = newDocuments.get(index);
            this.currentIndex = index;

            // A task still resolving the previous URI is cancelled. preparePlayer checks
            // isCancelled(), so a late result does not set a data source.
            if (prepareTask != null) {
                prepareTask.cancel(true);
            }

            prepareTask = new SkydroidAsyncTask<Void, Void, MediaUri>() {

                @Override
                public MediaUri doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... voids) throws UpException {
                    try {
                        // Reads the field when the task runs. By then it already holds the
                        // document chosen above.
                        DocumentItem document = currentDocument;
                        MediaUri mediaUri = null;

                        // A video with a local asset plays from that URI with no token. Everything
                        // else streams from the content URL with a per-document token.
                        if (document instanceof VideoDocumentItem) {
                            String localVideoAssetUri =
                                    ((VideoDocumentItem) document).getLocalVideoAssetUriString(MediaPlaybackService.this);
                            if (localVideoAssetUri != null) {
                                mediaUri = new MediaUri(localVideoAssetUri, null, true);
                                UpLog.debug(TAG, "Using local uri instead of remote; " + mediaUri);
                            }
                        }

                        if (mediaUri == null) {
                            UpDocument upDocument = document.getUpDocument();
                            DocumentId id = upDocument.getDocumentId();
                            upDocument.getRevisionId();
                            BranchId branchId = upDocument.getBranchId();
                            ViewId viewId = document.getViewId();

                            UpFs upFs = valvavan.getUpFs();
                            String token = upFs.requestDocumentToken(viewId, id, branchId);
                            UpRequestUrl upRequestUrl;
                            if (TypeCategory.MOVIE == document.getTypeCategory()) {
                                 upRequestUrl = upFs.contentRequest(upDocument, viewId, null).buildUrl();
                            } else {
                                upRequestUrl = upFs.contentRequest(upDocument, viewId, null).buildUrl();
                            }
                            mediaUri = new MediaUri(upRequestUrl.getFullUrl(), token, false);
                        }

                        return mediaUri;
                    } catch (Exception e) {
                        throw new UpException(e);
                    }
                }

                @Override
                protected void onSuccess(MediaUri mediaUri) {
                    preparePlayer(mediaUri);
                }

                protected void preparePlayer(MediaUri mediaUri) {
                    if (mediaPlayer != null & !isCancelled()) {
                        try {
                            Map<String, String> headers = new HashMap<>();

                            // The token is sent as the X-Valvavan-At request header. Local URIs
                            // carry no token, so the header map stays empty.
                            final String authHeader = mediaUri.authHeader;
                            if (authHeader != null) {
                                headers.put("X-Valvavan-At", authHeader);
                            }

                            mediaPlayer.setDataSource(MediaPlaybackService.this, mediaUri.uri, headers);
                        } catch (IllegalArgumentException e) {
                            //this shouldn't happen unless filepath has not been checked or validated
                            //prior to processing
                            UpLog.error(TAG, "Illegal argument while setting data source: " + mediaUri, e);
                            throw e;
                        } catch (IOException e) {
                            UpLog.error(TAG, "IOException while setting data source: " + mediaUri, e);
                        } catch (SecurityException | IllegalStateException e) {
                        }

                        try {
                            //for streaming from the web, we must call prepareasync()
                            mediaPlayer.prepareAsync();
                            // Opens the interval that markStop() closes in onPrepared. The
                            // activity type is the one the caller passed in.
                            StreamStartedAnalyticsEvent.markStart();
                            logPlaybackActivity(trackState);
                        } catch (IllegalStateException e) {
                            UpLog.error(TAG, "IllegalStateException preparing mMediaPlayer", e);
                            MediaPlaybackService.this.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        }

                    }

                    // Cleared in every case, so the next playDocuments has no finished task to
                    // cancel.
                    prepareTask = null;
                }
            };

            prepareTask.execute();

            //move player to a loading state and notify
            setPlaybackState(PlaybackState.LOADING);
            notifyStateChanged();
        }


        // Only audio keeps a media session. A video document releases it.
        if (getCurrentAudioDocument() == null) {
            releaseMediaSession();
        } else {
            initMediaSession();
        }

        updateLockscreenMetadata();

        //reset any pending restores
        restorePending = false;
        return true;
    }

    /**
     * Posts a request to the player to start or resume playback if not already playing. The player
     * state is updated only if the request was successful.
     * @param player the player to start
     */
    private void startPlayer(MediaPlayer player) {
        // Starts only from a known, non-error state. LOADING counts as known, which is how
        // onPrepared gets here. Audio focus is requested on every start, and the player is not
        // started if it is denied.
        PlaybackState currentState = getPlaybackState();
        if (!isInErrorState() && currentState != PlaybackState.UNKNOWN) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                UpLog.debug(TAG, "Audio focus request granted.");
                player.start();
            } else {
                UpLog.debug(TAG, "Audio focus request failed.");
            }
        } else {
            UpLog.debug(TAG, "Attempting to start playback but media player is not initialized.");

            //reset the player and prepare the current track again
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    setPlaybackState(PlaybackState.UNKNOWN);
                }
                // Prepares the current track again from scratch. With no queue, playDocuments only
                // logs and returns false.
                playDocuments(currentQueue, currentIndex, Activity.NowPlayingType.START);
            } catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * Unconditionally pauses playback.
     */
    private void pausePlayback() {
        UpLog.debug(TAG, "pause");
        if (mediaPlayer != null) {
            try {
                // Pausing a player that is not started throws IllegalStateException, caught below.
                // The state then stays as it was.
                mediaPlayer.pause();
                setPlaybackState(PlaybackState.PAUSED);
                notifyStateChanged();

                // Every successful pause is also logged as an UPDATE activity.
                logPlaybackActivity(Activity.NowPlayingType.UPDATE);
            } catch (IllegalStateException e) {
                //expected
            }
        }
    }

    /**
     * Unconditionally stops playback.
     * @param fullStop True to stop the player. False will simply pause and set the current track
     *                 to the beginning (seek to position 0).
     */
    private void stopPlayback(boolean fullStop) {
        UpLog.debug(TAG, "stop");
        // Any stop cancels a pending resume on focus regain.
        pausedByFocusLoss = false;
        if (mediaPlayer != null) {
            if (fullStop) {
                try {
                    mediaPlayer.stop();
                    setPlaybackState(PlaybackState.STOPPED);
                    notifyStateChanged();
                } catch (IllegalStateException e) {
                    UpLog.warn(TAG, "Failed to stop playback.", e);
                }
            } else {
                // A soft stop pauses and rewinds to 0, so the track stays prepared.
                pausePlayback();
                seekTo(0);
            }
        }
    }

    /**
     * Clears the current queue, resets the player and removes the notification.
     */
    private void clearPlayback() {
        UpLog.debug(TAG, "clear");
        clearQueue();
        resetPlayer();
        stopForegroundNotification();

        // -1 means no current track. With the queue null, hasNext and hasPrevious both return
        // false.
        currentIndex = -1;
    }

    /**
     * Toggles player state between STATE_PAUSED and STATE_STARTED (i.e., starts the player if
     * currently in a stopped state or pauses if currently playing).
     */
    private void togglePlayPause() {
        UpLog.debug(TAG, "toggle play/pause");
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    // pausedByUser decides whether ACTION_CLOSE stops the service and whether
                    // onUnbind keeps it alive.
                    pausedByUser = true;
                    pausePlayback();
                } else {
                    pausedByUser = false;
                    // When not playing, the current queue and index are played again. If the same
                    // track is paused or stopped, it resumes; otherwise it is prepared again.
                    playDocuments(currentQueue, currentIndex, Activity.NowPlayingType.UPDATE);
                }

            } catch (IllegalStateException e) {
                UpLog.debug(TAG, "Failed to toggle play/pause states", e);
            } catch (IllegalArgumentException e) {
                UpLog.debug(TAG, "Failed to toggle play/pause states", e);
            }
        }
    }

    /**
     * Move to the next track if one is available.
     */
    private void playNext() {
        UpLog.debug(TAG, "next");
        if (hasNext()) {
            try {
                if (playDocuments(currentQueue, currentIndex + 1, Activity.NowPlayingType.START)) {
                    // currentIndex already holds the new index, since playDocuments updated it.
                    broadcastTrackChanged(currentIndex, false);
                }
            } catch (IllegalStateException e) {
                UpLog.debug(TAG, "Failed to move to next track", e);
                onError(mediaPlayer, 0, 0);
            } catch (IllegalArgumentException e) {
                UpLog.warn(TAG, "Failed to move to next track.", e);
                onError(mediaPlayer, 0, 0);
            }
        }
    }

    /**
     * Move to the previous track if one is available and less than three seconds of the current
     * track have played. Otherwise restarts the current track.
     */
    private void playPrevious() {
        UpLog.debug(TAG, "prev");
        // getCurrentPosition reports 0 while loading, unknown or in error, so previous then moves
        // back a track whenever one exists. For example, at index 3 and 2500 ms it goes to index
        // 2; at 4000 ms it seeks to 0.
        if (getCurrentPosition() < PREVIOUS_RESTART_THRESHOLD_MS && hasPrevious()) {
            try {
                if (playDocuments(currentQueue, currentIndex - 1, Activity.NowPlayingType.START)) {
                    broadcastTrackChanged(currentIndex, false);
                };
            } catch (IllegalStateException e) {
                UpLog.debug(TAG, "Failed to move to previous track", e);
                onError(mediaPlayer, 0, 0);
            } catch (IllegalArgumentException e) {
                UpLog.warn(TAG, "Failed to move to previous track.", e);
                onError(mediaPlayer, 0, 0);
            }

        } else {
            //if no previous track, simply seek to the beginning
            seekTo(0);
        }
    }

    /**
     * Moves to the specific position in time within the current track or audio/video file.
     * @param location time in milliseconds.
     */
    private void seekTo(int location) {
        UpLog.debug(TAG, "seek to: " + location + "ms");
        if (mediaPlayer != null) {
            if (location < 0) {
                location = 0;
            }

            try {
                // getDuration is 0 while loading or unknown, so any seek then clamps to 0. For
                // example, seekTo(500000) on a 180000 ms track becomes 180000, and seekTo(-5)
                // becomes 0.
                if (location > getDuration()) {
                    location = getDuration();
                }

                //save player state so we can correctly identify it later on
                wasPlayingBeforeSeek = mediaPlayer.isPlaying();

                // SEEKING lasts until onSeekComplete, which restores PLAYING or PAUSED from
                // wasPlayingBeforeSeek.
                setPlaybackState(PlaybackState.SEEKING);
                notifyStateChanged();

                mediaPlayer.seekTo(location);
            } catch (IllegalStateException e) {
                //expected
            }
        }
    }

    /**
     * Stores a position to seek to once the next track is prepared. The position is only kept
     * while the player state is unknown.
     * @param position the position in milliseconds.
     */
    private void restorePlaybackPosition(int position) {
        UpLog.debug(TAG, "restore playback position to: " + position + "ms");
        // Stored only for a positive position while no track is prepared. Otherwise any earlier
        // pending position is dropped.
        if (position > 0 && getPlaybackState() == PlaybackState.UNKNOWN) {
            restorePending = true;
            restorePosition = position;
        } else {
            restorePending = false;
            restorePosition = 0;
        }
    }

    private boolean hasNext() {
        if (currentQueue != null) {
            // currentIndex -1 with a non-empty queue counts as having a next track. With size 5,
            // index 3 gives true and index 4 gives false.
            return currentIndex < (currentQueue.size() - 1);
        }

        return false;
    }

    private boolean hasPrevious() {
        if (currentQueue != null) {
            return currentIndex > 0;
        }

        return false;
    }

    private boolean isPlaying() {
        if (mediaPlayer == null) {
            return false;
        }

        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            //expected
            return false;
        }
    }

    /**
     * @return the duration of the current file.
     */
    private int getDuration() {
        // Returns 0 whenever no track is prepared, which also caps seekTo.
        if (mediaPlayer == null) {
            return 0;
        }

        //only return the duration if not in an error, unknown or loading state
        if (isInErrorState()
                || getPlaybackState() == PlaybackState.UNKNOWN
                || getPlaybackState() == PlaybackState.LOADING) {
            //we were in an illegal state
            return 0;
        }

        return mediaPlayer.getDuration();
    }

    /**
     * Every call also writes its result into restorePosition, so reading the position replaces any
     * stored restore position.
     */
    private int getCurrentPosition() {
        if (mediaPlayer == null) {
            restorePosition = 0;
            return restorePosition;
        }

        if (isInErrorState()
                || getPlaybackState() == PlaybackState.UNKNOWN
                || getPlaybackState() == PlaybackState.LOADING) {
            //we were in an illegal state
            restorePosition = 0;
            return restorePosition;
        }

        try {
            restorePosition = mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            restorePosition = 0;
        }


        return restorePosition;
    }

    private int getBufferPercentage() {
        return bufferPercentage;
    }

    private int getVideoWidth() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoWidth();
        }

        // Without a player, the size is reported as 1×1 rather than 0.
        return 1;
    }

    private int getVideoHeight() {
        if (mediaPlayer != null) {
            return mediaPlayer.getVideoHeight();
        }

        return 1;
    }

    private int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the current document if it is an audio document. Will be NULL if the currently
     * chosen document is not "audio"; there is no fallback to an earlier audio document.
     *
     * @return the current audio document or null
     */
    private AudioDocumentItem getCurrentAudioDocument() {
        if (currentDocument instanceof AudioDocumentItem) {
            return (AudioDocumentItem) currentDocument;
        }

        //there is no current document or it is a video, so we return null
        return null;
    }

    /**
     * Return the most recently chosen document to play. Call {@link #getPlaybackState()} to
     * determine if this document is associated with the current player state.
     * @return the most recently chosen document
     */
    private DocumentItem getCurrentDocument() {
        return currentDocument;
    }

    /**
     * Clears any existing playlist that may have been previously set.
     */
    private void clearQueue() {
        currentQueue = null;
        currentDocument = null;
    }

    /**
     * Resets the player. A new track needs to be prepared through
     * {@link #playDocuments(List, int, Activity.NowPlayingType)} before the player can be used
     * again.
     */
    private void resetPlayer() {
        bufferPercentage = 0;

        //only reset the position if no previously saved position point is waiting to be restored
        if (!restorePending) {
            restorePosition = 0;
        }

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            setPlaybackState(PlaybackState.UNKNOWN);
            // Receivers see UNKNOWN after every reset.
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        sendStateBroadcast(null);
    }

    private void sendStateBroadcast(String message) {
        Intent intent = new Intent(ACTION_MEDIA_PLAYER_STATE_CHANGED);
        // The state goes out as its ordinal, so the declaration order of PlaybackState is part of
        // the broadcast contract. Reordering or inserting constants changes the meaning of the
        // values receivers already handle.
        intent.putExtra(EXTRA_MEDIA_PLAYER_STATE, getPlaybackState().ordinal());
        if (message != null) {
            intent.putExtra(EXTRA_MEDIA_PLAYER_STATE_MESSAGE, message);
        }
        localBroadcastManager.sendBroadcast(intent);

        // Every state broadcast also refreshes the notification and the foreground state.
        updateNotification(null);
    }

    private void broadcastTrackChanged(int trackIndex, boolean collectionChanged) {
        Intent intent = new Intent(ACTION_MEDIA_PLAYER_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_COLLECTION_CHANGED, collectionChanged);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastClose() {
        Intent intent = new Intent(ACTION_MEDIA_PLAYER_CLOSE);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Update the notification with the latest track data and playback state. Whenever something
     * changes that we need to be reflected in the notification UI (e.g., new track chosen,
     * user pausing/playing the current track, loading), this method should be called.
     *
     * <p>This will also update the foreground state of the service to ensure the notification can be
     * added or removed as needed.</p>
     */
    private void updateNotification(Bitmap artworkBitmap) {
        //when no artwork bitmap is passed in, a placeholder is shown and the artwork is loaded;
        //once loaded, this method is called again with the bitmap
        updateForegroundState();

        // Foreground state was already updated above, before these early returns. For video and
        // for loading, unknown and error states, the notification posted earlier is left as it is.
        if (currentDocument == null) {
            return;
        }

        AudioDocumentItem audioDocument = getCurrentAudioDocument();

        if (audioDocument == null) {
            UpLog.warn(TAG, "Unable to get current track. (Maybe a video is playing)");
            return;
        }

        PlaybackState state = getPlaybackState();
        if (state == PlaybackState.LOADING
                || isInErrorState()
                || state == PlaybackState.UNKNOWN) {
            //nothing to display in these states
            return;
        }
        String trackTitle = audioDocument.getTitle();
        String albumName = audioDocument.getAlbum();
        String artistName = audioDocument.getAuthor();

        Intent showActivityIntent = new Intent(this, MainActivity.class)
                .putExtra("com.valvavan.skydroid.showActivityFeed", true);

        String packageName = getPackageName();
        // Each PendingIntent is explicit to this package. Their actions differ, so they stay
        // distinct even when two request codes from the same millisecond coincide.
        PendingIntent delete = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                new Intent(ACTION_CLOSE).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingPrevious = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                new Intent(ACTION_PREVIOUS).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingPlayPause = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                new Intent(ACTION_PLAY_PAUSE).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingNext = PendingIntent.getService(this, (int) System.currentTimeMillis(),
                new Intent(ACTION_NEXT).setPackage(packageName),
                PendingIntent.FLAG_CANCEL_CURRENT);

        PendingIntent pendingOpen = PendingIntent.getActivity(this, (int) System.currentTimeMillis(),
                showActivityIntent, 0);

        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.view_player_notification);

        //set notification UI display variables
        if (artworkBitmap == null) {
            //ATM we don't have the bitmap - tell the image loader to load the asset image
            //and send us a reference in a call back.
            //show a placeholder until then so that the stale image is not shown
            SkydroidImageLoader.getInstance().loadThumbnailBitmap(currentDocument, 256, 256,
                    new SkydroidImageLoader.OnThumbnailLoadedListener() {
                @Override
                public void onThumbnailLoaded(ImageView imageView, Bitmap bitmap) {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        MediaPlaybackService.this.updateNotification(bitmap);
                    }
                }

                @Override
                public void onLoadFailed() {

                }
            });

            // From API 21, the dark placeholder is used.
            int placeholder = Build.VERSION.SDK_INT >= 21
                    ? R.drawable.placeholder_background_dark : R.drawable.placeholder_background;
            remoteViews.setImageViewResource(R.id.player_notification_artowrk, placeholder);
        } else {
            remoteViews.setImageViewBitmap(R.id.player_notification_artowrk, artworkBitmap);
        }

        //set text for title (what the user sees as the main identifier in the notifications bar)
        //and album title
        remoteViews.setTextViewText(R.id.player_notification_track_title, trackTitle);
        remoteViews.setTextViewText(R.id.player_notification_album_name, albumName);
        remoteViews.setImageViewResource(R.id.player_notification_button_play_pause,
                isPlaying() ? R.drawable.persistent_player_pause_button
                        : R.drawable.persistent_player_play_button);
        // Next is hidden on the last track. The previous button appears only in the big view.
        remoteViews.setViewVisibility(R.id.player_notification_button_next,
                hasNext() ? View.VISIBLE : View.GONE);

        //set on click listeners for any actionable/clickable items
        remoteViews.setOnClickPendingIntent(R.id.player_notification_button_play_pause, pendingPlayPause);
        remoteViews.setOnClickPendingIntent(R.id.player_notification_button_next, pendingNext);
        remoteViews.setOnClickPendingIntent(R.id.player_notification_button_close, delete);

        //build legacy or compatible notification
        NotificationCompat.Builder notificationBuilder;
        // Below Android O, no channel is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            notificationBuilder = createLegacyNotificationBuilder();
        } else {
            notificationBuilder = createChannelBuilder(
                    "PLAYBACK_NOTIFICATION_CHANNEL",
                    getString(R.string.playback_notification_channel_name),
                    getString(R.string.playback_notification_channel_description));
        }

        //build our final counter parts and gather into one notification class
        notificationBuilder.setContent(remoteViews)
                .setOnlyAlertOnce(true)
                .setLocalOnly(true)
                .setContentIntent(pendingOpen)
                .setDeleteIntent(delete);

        Notification notification = notificationBuilder.build();

        RemoteViews bigViews = new RemoteViews(packageName, R.layout.view_player_notification_big);

        if (artworkBitmap == null) {
            int placeholder = Build.VERSION.SDK_INT >= 21
                    ? R.drawable.placeholder_background_dark : R.drawable.placeholder_background;
            bigViews.setImageViewResource(R.id.player_notification_artowrk, placeholder);
        } else {
            bigViews.setImageViewBitmap(R.id.player_notification_artowrk, artworkBitmap);
        }

        bigViews.setImageViewResource(R.id.player_notification_button_play_pause,
                isPlaying() ? R.drawable.persistent_player_pause_button
                        : R.drawable.persistent_player_play_button);
        bigViews.setTextViewText(R.id.title, trackTitle);
        bigViews.setTextViewText(R.id.artist, artistName);
        bigViews.setTextViewText(R.id.album, albumName);

        //set on click listeners
        bigViews.setOnClickPendingIntent(R.id.player_notification_button_close,
                PendingIntent.getService(this, (int) System.currentTimeMillis(),
                        new Intent(ACTION_CLOSE).setPackage(packageName),
                        PendingIntent.FLAG_CANCEL_CURRENT));

        bigViews.setOnClickPendingIntent(R.id.player_notification_button_previous, pendingPrevious);

        bigViews.setOnClickPendingIntent(R.id.player_notification_button_play_pause,
                PendingIntent.getService(this, (int) System.currentTimeMillis(),
                        new Intent(ACTION_PLAY_PAUSE).setPackage(packageName),
                        PendingIntent.FLAG_CANCEL_CURRENT));

        bigViews.setOnClickPendingIntent(R.id.player_notification_button_next,
                PendingIntent.getService(this, (int) System.currentTimeMillis(),
                        new Intent(ACTION_NEXT).setPackage(packageName),
                        PendingIntent.FLAG_CANCEL_CURRENT));

        bigViews.setViewVisibility(R.id.player_notification_button_next,
                hasNext() ? View.VISIBLE : View.GONE);


        //assign to provide an extended notification UI
        notification.bigContentView = bigViews;

        // Calling startForeground with the same id replaces the notification already shown.
        startForeground(NOTIFICATION_ID, notification);
    }

    private NotificationCompat.Builder createLegacyNotificationBuilder() {
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationCompat.Builder createChannelBuilder(String id, String name, String description) {
        // Creating a channel that already exists does not change its importance, so this can run
        // on every notification update.
        NotificationChannel channel =
                new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(description);
        channel.enableVibration(false);
        channel.enableLights(false);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
        NotificationCompat.Builder builder = createLegacyNotificationBuilder();
        builder.setChannelId(id);
        return builder;
    }

    /**
     * Keeps the service in the foreground while the player is playing, loading, re-buffering or
     * seeking. In all other states the service leaves the foreground while keeping the
     * notification.
     */
    private void updateForegroundState() {
        PlaybackState state = getPlaybackState();
        switch (state) {
            case PLAYING:
            case LOADING:
            case REBUFFER:
            case SEEKING:
                break;
            default:
                // Passing false keeps the notification on screen after the service leaves the
                // foreground.
                stopForeground(false);
                break;
        }
    }

    /**
     * Removes the service from the foreground and removes the notification.
     */
    private void stopForegroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    /**
     * Returns the current playback state as a {@link PlaybackState} enum. This method
     * provides a way of distinguishing between all of the possible states; methods such as
     * {@link #isPlaying()} and {@link #isInErrorState()} do not provide a way of
     * correctly knowing the player state after a {@link #seekTo(int)} call or if the available
     * states are either paused or stopped.
     *
     * @return Returns one of {@link PlaybackState} enum values: {@link PlaybackState#UNKNOWN},
     *         {@link PlaybackState#PLAYING}, {@link PlaybackState#PAUSED},
     *         {@link PlaybackState#SEEKING}, {@link PlaybackState#STOPPED},
     *         {@link PlaybackState#LOADING}, {@link PlaybackState#REBUFFER},
     *         {@link PlaybackState#ERROR}, {@link PlaybackState#ERROR_UNSUPPORTED_FILE_TYPE},
     *         or {@link PlaybackState#ERROR_NETWORK}.
     */
    private PlaybackState getPlaybackState() {
        return playbackState;
    }

    private void setPlaybackState(PlaybackState state) {
        Preconditions.checkNotNull(state);

        // Each LOADING start resets the buffer percentage reported to clients.
        if (state == PlaybackState.LOADING) {
            bufferPercentage = 0;
        }

        playbackState = state;

        //fix state inconsistency
        if (state == PlaybackState.PLAYING && !isPlaying()) {
            UpLog.warn(TAG, "setMediaPlayerState: out of sync - playing=false and state=playing");
        } else if (state == PlaybackState.PAUSED && isPlaying()) {
            UpLog.warn(TAG, "setMediaPlayerState: out of sync - playing=true and state=paused");
            UpLog.warn(TAG, "setMediaPlayerState: setting media player state to PLAYING to fix state inconsistency");
            playbackState = PlaybackState.PLAYING;
        }

        //do not update media session if we are not playing audio
        if (getCurrentAudioDocument() == null || mediaSession == null) {
            return;
        }

        int sessionState;
        // Maps the requested state, not the corrected one above. SEEKING, UNKNOWN and all error
        // states map to STATE_ERROR.
        switch (state) {
            case PLAYING:
                sessionState = PlaybackStateCompat.STATE_PLAYING;
                break;
            case STOPPED:
                sessionState = PlaybackStateCompat.STATE_STOPPED;
                break;
            case PAUSED:
                sessionState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case LOADING:
                //this is a "buffering" too
            case REBUFFER:
                sessionState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            default:
                sessionState = PlaybackStateCompat.STATE_ERROR;
                break;
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        // Position and speed are always reported as 0.
        stateBuilder.setState(sessionState, 0, 0);

        // Previous is always offered. Next is offered only while the queue has more tracks.
        long actions = hasNext() ?
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS :
                PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

        stateBuilder.setActions(actions);
        PlaybackStateCompat mediaState = stateBuilder.build();

        // getMediaSession applies its flags again on every call.
        getMediaSession().setPlaybackState(mediaState);
    }

    private void setDisplay(SurfaceHolder surfaceHolder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(surfaceHolder);
        }
    }

    private void setScreenOnWhilePlaying(boolean screenOn) {
        if (mediaPlayer != null) {
            mediaPlayer.setScreenOnWhilePlaying(screenOn);
        }
    }

    /**
     * Attaches listeners to the media player that will allow us to handle state and event changes.
     */
    private void attachPlayerListeners() {
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
    }

    /**
     * Prefetch the next file(s) to be played. This method will prefetch files up to the max
     * prefetch count value (represented internally by {@link MediaPlaybackService#MAX_PREFETCH_COUNT}).
     */
    private void prefetchNext() {
        if (currentQueue == null) {
            return;
        }

        // Each completed prefetch moves one track further ahead. For example, at index 3 of 10 it
        // requests 4, then 5, then stops once the count reaches MAX_PREFETCH_COUNT.
        int requestIndex = getCurrentIndex() + prefetchCount + 1;
        if (requestIndex < currentQueue.size() && prefetchCount < MAX_PREFETCH_COUNT) {
            DocumentItem document = currentQueue.get(requestIndex);

            if (prefetchListener == null) {
                prefetchListener = new MediaPlaybackPrefetchListener(this);
            }

            prefetchTask = new PrefetchTask(document);
            prefetchTask.setListener(prefetchListener, stopHandler);
            executor.execute(prefetchTask);
        }
    }

    private void cancelPrefetch() {
        UpLog.debug(TAG, "cancelPrefetch");
        if (prefetchTask != null) {
            prefetchTask.stop();
            prefetchTask.clearListener();
            prefetchTask = null;
        }
        // The count is reset, so the next chain starts right after the current track.
        prefetchCount = 0;
    }

    private void savePlaybackState() {
        if (currentDocument == null) {
            return;
        }

        AudioDocumentItem audioDocument = getCurrentAudioDocument();
        if (audioDocument != null) {
            int position = getCurrentPosition();
            int trackIndex = currentIndex;
            // The keys named HASH hold the document id hex for the track, but the author and album
            // names for artist and album. Both names are empty when there is no queue.
            String trackHash = currentDocument.getUpDocument().getDocumentId().getHexString();
            String artistHash =
                    (currentQueue == null ? "" : audioDocument.getAuthor());
            String albumHash = (currentQueue == null ? "" : audioDocument.getAlbum());

            SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_POSITION, position);
            editor.putInt(KEY_TRACK_INDEX, trackIndex);
            editor.putString(KEY_TRACK_HASH, trackHash);
            editor.putString(KEY_ALBUM_HASH, albumHash);
            editor.putString(KEY_ARTIST_HASH, artistHash);

            // apply() writes asynchronously, and onDestroy does not wait for it.
            editor.apply();
        }

    }

    private void clearSavedState() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    private void restorePlayback() {
        // Any earlier restore is cancelled first, so only one restore task runs.
        cancelRestore();

        // Makes onPrepared pause the restored track right after starting it.
        restoreInProgress = true;
        restoreTask = new RestorePlaybackTask();
        restoreTask.execute();
    }

    private void cancelRestore() {
        if (restoreTask != null) {
            restoreTask.cancel(true);
            // restoreInProgress is cleared only when a task existed.
            restoreTask = null;
            restoreInProgress = false;
        }
    }

    private boolean isInErrorState() {
        PlaybackState state = getPlaybackState();
        return (state == PlaybackState.ERROR
                || state == PlaybackState.ERROR_NETWORK
                || state == PlaybackState.ERROR_UNSUPPORTED_FILE_TYPE);
    }

    //mediasession

    private MediaSessionCompat getMediaSession() {
        if (mediaSession == null) {
            // Media button intents are addressed to RemoteControlEventReceiver in this package.
            mediaButtonComponent = new ComponentName(getPackageName(), RemoteControlEventReceiver.class.getName());
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mediaButtonComponent);
            PendingIntent mediaButtonPendingIntent = PendingIntent.getBroadcast(getApplicationContext(),
                    0, mediaButtonIntent, 0);
            mediaSession = new MediaSessionCompat(this, MediaPlaybackService.class.getSimpleName(),
                    mediaButtonComponent, mediaButtonPendingIntent);
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        // KeyHandler gets the key first. Events it does not handle fall back to
                        // the default callback handling.
                        if (KeyHandler.getInstance().handleKeyEvent(MediaPlaybackService.this, event)) {
                            return true;
                        }
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
        }
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mediaSession.setActive(true);

        return mediaSession;
    }

    private void initMediaSession() {
        // Builds a session only when none exists. An existing session is left as it is.
        if (mediaSession == null) {
            getMediaSession();
        }
    }

    private void releaseMediaSession() {
        if (mediaSession != null) {
            mediaSession.release();
            // Nulling the field lets the next initMediaSession build a new session.
            mediaSession = null;
        }
    }

    private void updateLockscreenMetadata() {
        UpLog.info(TAG, "Updating lockscreen remote metadata");
        // This local shadows the field and is null for video.
        AudioDocumentItem currentDocument = getCurrentAudioDocument();

        if (mediaSession == null || currentDocument == null) {
            return;
        }

        final MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder()
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, currentDocument.getTrackNumber())
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, currentDocument.getDurationInMillis())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentDocument.getAlbum())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentDocument.getAuthor())
                .putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, currentDocument.getAuthor())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentDocument.getTitle());
        mediaSession.setMetadata(builder.build());

        final Point point = SkydroidImageLoader.calculateTargetSize(this, currentDocument,
                SkydroidImageLoader.LandscapeDisplay.FIT, false);
        SkydroidImageLoader.getInstance().loadThumbnailBitmap(currentDocument, point.x, point.y, new SkydroidImageLoader.OnThumbnailLoadedListener() {
            @Override
            public void onThumbnailLoaded(ImageView imageView, Bitmap bitmap) {
                // The session may have been released while the artwork was loading.
                if (bitmap != null && !bitmap.isRecycled() && mediaSession != null) {
                    // Reuses the builder, so the album art is added to the metadata set above.
                    mediaSession.setMetadata(builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap).build());
                }
            }

            @Override
            public void onLoadFailed() {

            }
        });
    }

    /**
     * Log playback events for now playing and listened to media/songs as recent activity.
     * @param type the kind of now playing event
     */
    private void logPlaybackActivity(Activity.NowPlayingType type) {
        UpLog.debug(TAG, "logPlaybackActivity: type=" + type.name());
        AudioDocumentItem audioDocument = getCurrentAudioDocument();
        if (audioDocument != null) {
            audioDocument.getDurationInMillis();
            RecentActivityUtils.recordActivity(this.currentDocument, null, null, null, ActivityContext.SourceFilter.VIEW, null);
        } else {
            UpLog.warn(TAG, "logPlaybackActivity: no valid track object found.");
        }
    }

    private UpdateOngoingControlsTask newControlsTask() {
        return new UpdateOngoingControlsTask(this);
    }

    /**
     * Below 3600 s the short format is used, otherwise the long one. Both receive the same five
     * arguments: hours, total minutes, minutes within the hour, total seconds and seconds within
     * the minute. For example, 3725 s gives 1, 62, 2, 3725, 5, and 125 s gives 0, 2, 2, 125, 5.
     * The returned String is independent of the shared buffer.
     */
    public static String formatDuration(final Context context, final long durationInSeconds) {
        String durationFormat;
        if(durationInSeconds < 3600L) {
            durationFormat = context.getString(R.string.duration_format_short);
        } else {
            durationFormat = context.getString(R.string.duration_format_long);
        }

        // Clear the StringBuilder, not create a new one
        formatBuilder.setLength(0);

        formatArgs[0] = durationInSeconds/3600;
        long minutes = durationInSeconds / 60;
        formatArgs[1] = minutes;
        formatArgs[2] = minutes % 60;
        formatArgs[3] = durationInSeconds;
        formatArgs[4] = durationInSeconds % 60;
        return formatter.format(durationFormat, formatArgs).toString();
    }

    /**
     * Receiver for player related system broadcasts (e.g. becoming noisy). It is registered when
     * the service is created and unregistered when the service is destroyed.
     */
    private class PlaybackServiceBroadcastReceiver extends BroadcastReceiver {

        /**
         * Pauses on becoming noisy without setting pausedByUser.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                UpLog.info(TAG, "PlaybackServiceBroadcastReceiver: Intent is null. Ignore.");
                return;
            }

            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                UpLog.debug(TAG, "PlaybackServiceBroadcastReceiver: ACTION_AUDIO_BECOMING_NOISY");
                pausePlayback();
            }
        }
    }

    /**
     * uriString must not be null. authHeader is null for local files.
     */
    private static class MediaUri {

        private final Uri uri;
        private final String authHeader;
        private final boolean isLocal;

        public MediaUri(String uriString, String authHeader, boolean isLocal) {
            Preconditions.checkNotNull(uriString, "uriString");
            this.uri = Uri.parse(uriString);
            this.authHeader = authHeader;
            this.isLocal = isLocal;
        }

        @Override
        public String toString() {
            return uri.toString();
        }

    }

    /**
     * Binder handed to bound clients. Each method forwards to the service.
     */
    public final class MediaPlaybackManager extends Binder {

        public void playAlbum(AudioAlbumItem album, int startingTrack) {
            if (album == null) {
                throw new IllegalArgumentException("Invalid audio album collection - audio album cannot be null.");
            }

            // The copy gives the queue a new identity, so playing an album always resets the
            // player, even if that album is already playing.
            playList(new ArrayList<>(album.getTrackList()), startingTrack);
        }

        public void playArtist(AudioArtistItem artist, int startingTrack) {
            if (artist == null) {
                throw new IllegalArgumentException("Invalid audio artist collection - audio artist cannot be null.");
            }

            // Same as playAlbum: a new list every time, so the player always resets.
            playList(new ArrayList<>(artist.getAllTracks()), startingTrack);
        }

        public void playDocument(DocumentItem document) {
            List<DocumentItem> list = new ArrayList<>();
            list.add(document);
            // A single document is played as a one-item queue at index 0.
            playList(list, 0);
        }

        public void playList(List<? extends DocumentItem> items, int startingTrack) {
            //log this as a start by default
            playListWithType(items, startingTrack, Activity.NowPlayingType.START);
        }

        public void playListWithType(List<? extends DocumentItem> items, int index, Activity.NowPlayingType trackState) {
            // An explicit play cancels a pending restore, so the restored queue cannot replace it.
            cancelRestore();
            playDocuments(items, index, trackState);
        }

        public void pause() {
            pausePlayback();
        }

        public void togglePlayPause() {
            MediaPlaybackService.this.togglePlayPause();
        }

        public void stop() {
            stopPlayback(true);
        }

        public void clear() {
            clearPlayback();
        }

        public void next() {
            playNext();
        }

        public void previous() {
            playPrevious();
        }

        public void seekTo(int millisconds) {
            MediaPlaybackService.this.seekTo(millisconds);
        }

        public void restorePosition(int millisconds) {
            restorePlaybackPosition(millisconds);
        }

        public boolean hasNext() {
            return MediaPlaybackService.this.hasNext();
        }

        public boolean hasPrevious() {
            return MediaPlaybackService.this.hasPrevious();
        }

        public boolean isPlaying() {
            return MediaPlaybackService.this.isPlaying();
        }

        public int getDuration() {
            return MediaPlaybackService.this.getDuration();
        }

        public int getCurrentPosition() {
            return MediaPlaybackService.this.getCurrentPosition();
        }

        public int getBufferPercentage() {
            return MediaPlaybackService.this.getBufferPercentage();
        }

        public void setDisplay(SurfaceHolder sh) {
            MediaPlaybackService.this.setDisplay(sh);
        }

        public void setScreenOnWhilePlaying(boolean screenOn) {
            MediaPlaybackService.this.setScreenOnWhilePlaying(screenOn);
        }

        public int getVideoWidth() {
            return MediaPlaybackService.this.getVideoWidth();
        }

        public int getVideoHeight() {
            return MediaPlaybackService.this.getVideoHeight();
        }

        public PlaybackState getPlaybackState() {
            return MediaPlaybackService.this.getPlaybackState();
        }

        public int getCurrentIndex() {
            return MediaPlaybackService.this.getCurrentIndex();
        }

        public AudioDocumentItem getCurrentAudioDocument() {
            return MediaPlaybackService.this.getCurrentAudioDocument();
        }

        public DocumentItem getCurrentDocument() {
            return MediaPlaybackService.this.getCurrentDocument();
        }

    }

    /**
     * Handler that processes delayed stop requests. When a stop request arrives and the service
     * is neither playing nor bound, the service is stopped. Pending requests can be cancelled
     * with {@link Handler#removeMessages(int)}.
     */
    private static final class MediaPlaybackStopHandler extends Handler {

        /**
         * Weak, so a delayed stop message still in the queue does not keep a destroyed service
         * reachable.
         */
        private final WeakReference<MediaPlaybackService> serviceRef;

        public MediaPlaybackStopHandler(MediaPlaybackService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaPlaybackService service = serviceRef.get();
            if (service == null) {
                UpLog.warn(TAG, "MediaPlaybackService is null. Service may have been destroyed.");
                return;
            }

            switch (msg.what) {
                case STOP_MESSAGE_WHAT:
                    //make sure the player isn't playing and no one is bound before stopping
                    if (service.isPlaying() || service.bound) {
                        UpLog.debug(TAG, "Service is still in use. Ignoring stop request.");
                        return;
                    }

                    UpLog.debug(TAG, "Service is no longer in use. Safe to destroy.");
                    // Ignored if a newer start command has arrived since startId was stored.
                    service.stopSelf(service.startId);
                    break;
                default:
                    //no-op
            }
        }

    }

    //--------------- PREFETCH LISTENER ------------------------------------

    private static final class MediaPlaybackPrefetchListener implements PrefetchTask.OnPrefetchListener {

        private final WeakReference<MediaPlaybackService> serviceRef;

        public MediaPlaybackPrefetchListener(MediaPlaybackService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void onStarted() {
            UpLog.debug(TAG, "prefetchListener: onPrefetchStart");
        }

        @Override
        public void onCompleted() {
            //count the finished prefetch and request the next one
            UpLog.debug(TAG, "prefetchListener: onPrefetchComplete");
            MediaPlaybackService service = serviceRef.get();
            if (service != null) {
                // Counts the finished prefetch before asking for the next one, which moves
                // requestIndex forward.
                service.prefetchCount += 1;
                service.prefetchNext();
            }
        }

        @Override
        public void onProgress(int percentage) {
            UpLog.debug(TAG, "prefetchListener: onPrefetchError - " + percentage);
        }
    }

    /**
     * Task that decides whether the local playback should give way. When its result is true,
     * playback is stopped and the player is cleared. The background query currently always
     * returns false.
     */
    private static final class UpdateOngoingControlsTask extends SkydroidAsyncTask<Void, Void, Boolean> {

        private final WeakReference<MediaPlaybackService> serviceRef;

        UpdateOngoingControlsTask(MediaPlaybackService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        protected Boolean doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void... voids) {
            return queryRemotePlayback(valvavan, voids);
        }

        protected Boolean queryRemotePlayback(SkydroidValvavan valvavan, Void... voids) {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            handleRemotePlayback(aBoolean);
        }

        protected void handleRemotePlayback(Boolean playing) {
            if (isCancelled()) {
                return;
            }

            MediaPlaybackService service = serviceRef.get();
            if (service == null) {
                return;
            }

            // Null-safe, so a null result leaves playback alone.
            if (playing != null && playing == true) {
                UpLog.debug(TAG, "UpdateOngoingControlsTask: another device has started playing a different track - stop playback.");
                service.stopPlayback(true);
                service.clearPlayback();
            }
        }
    }

    private class RestorePlaybackTask extends AsyncTask<Void, Void, Integer> {

        private DocumentItem restoredDocument;
        private List<? extends DocumentItem> restoredQueue;
        private int restoredIndex;

        @Override
        protected Integer doInBackground(Void... voids) {
            return loadSavedState(voids);
        }

        @Override
        protected void onPostExecute(Integer integer) {
            onRestoreResult(integer);
        }

        protected Integer loadSavedState(Void... voids) {
            SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
            // An empty track id means nothing was saved. The result stays -1 and nothing is
            // restored.
            String trackHash = preferences.getString(KEY_TRACK_HASH, "");
            String artistHash = preferences.getString(KEY_ARTIST_HASH, "");
            int trackIndex = preferences.getInt(KEY_TRACK_INDEX, 0);

            Integer result = -1;
            if (!TextUtils.isEmpty(trackHash)) {
                result = SkydroidValvavan.doWithSession((valvavan, args) -> {
                    // Uses the name stored under KEY_ARTIST_HASH and queues all tracks of the
                    // first artist loaded, at the saved index.
                    if (!TextUtils.isEmpty(artistHash)) {
                        MusicArtists musicArtists = new MusicArtists();
                        musicArtists.refresh(artistHash);
                        restoredQueue = new ArrayList<>(musicArtists.getArtist(0).getAllTracks());
                        restoredIndex = trackIndex;
                    }
                    return 1;
                }, (exception) -> {
                    UpLog.warn(TAG, "Failed to restore playback state.", exception);
                }, new Object[0]);
            }


            return result;
        }

        protected void onRestoreResult(Integer result) {
            if (isCancelled()) {
                return;
            }

            //we failed to get an audio document object
            if (result == -1) {
                return;
            }

            try {
                if (restoredQueue != null) {
                    // With an index outside the queue, playDocuments returns false and nothing
                    // plays.
                    playDocuments(restoredQueue, restoredIndex, Activity.NowPlayingType.START);
                } else if (restoredDocument != null) {
                    List<DocumentItem> list = new ArrayList<>();
                    list.add(restoredDocument);

                    playDocuments(list, 0, Activity.NowPlayingType.START);
                }
            } catch (IllegalArgumentException e) {

            }

        }
    }

}
