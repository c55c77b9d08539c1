/*
 * Plays one document's video in an ExoPlayer-backed view, and saves and restores the play position
 * and play/pause state across player releases. initializePlayer creates the player when there is
 * none, reapplies any saved seek position and play state, and, for a new player, takes the current
 * document from UpDocumentManager and starts a background MediaItemResolverAsyncTask. The task
 * picks a local file URI, a payload URL or an HLS URL, then builds a media source (clipped and
 * looped when asked) and prepares the player with it. onPause and onStop release the player after
 * saving where it was. An HTTP 301 or 302 error resolves the document once more with the payload
 * URL forced.
 */
package com.valvavan.skydroid.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ClippingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.VideoDocumentItem;
import com.valvavan.skydroid.manager.UpDocumentManager;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.runtimepermissions.PermissionsUtils;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.unhapi.network.UpRequestUrl;
import com.valvavan.unhapi.upfs.UpFs;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import okhttp3.OkHttpClient;

import valvavan.core.UpException;
import valvavan.document.UpDocument;
import valvavan.views.ViewId;

/**
 * This fragment is registered as the player's listener in initializePlayer, so state changes,
 * timeline changes and errors of the current player arrive in the overrides below.
 */
public class VideoPlaybackFragment extends Fragment implements Player.EventListener {

  /**
   * Inner task: resolution runs off the main thread through doInBackgroundWithValvavan, then
   * onSuccess prepares the fragment's current player. It reads the fragment fields player,
   * hasSeekPosition, clipStartMs, clipEndMs and looping at that moment, not when the task was
   * created.
   */
  private class MediaItemResolverAsyncTask extends SkydroidAsyncTask<Void, Void, MediaItem> {

    private final Activity activity;
    private final DocumentItem documentItem;
    /**
     * When true, a video that is HLS-playable still resolves to the PAYLOAD URL; only the redirect
     * path in onPlayerError passes true.
     */
    private final boolean forcePayload;

    public MediaItemResolverAsyncTask(Activity activity, DocumentItem documentItem) {
      this(activity, documentItem, false);
    }

    public MediaItemResolverAsyncTask(Activity activity, DocumentItem documentItem, boolean forcePayload) {
      this.activity = activity;
      this.documentItem = documentItem;
      this.forcePayload = forcePayload;
    }

    @Override
    public MediaItem doInBackgroundWithValvavan(SkydroidValvavan valvavan, Void[] params) throws UpException {
      return resolveMediaItem(valvavan, params);
    }

    /**
     * Tries the local copy first, then the remote URL. It returns null for a non-video item, for
     * an HLS-playable video that is not transcoded, and when the payload URL is null; each of
     * these leaves the player unprepared.
     */
    public MediaItem resolveMediaItem(SkydroidValvavan valvavan, Void[] params) throws UpException {
      try {
        // Create MediaItem object for an async task
        @Nullable MediaItem mediaItem = null;
        final UpFs upfs = valvavan.getUpFs();

        // Try to get local file path
        final boolean hasReadPermissions = PermissionsUtils.hasReadExternalStoragePermission(activity.getApplicationContext());
        // The local URI is only looked up with read permission, so without it playback falls
        // through to the remote URL even when a local copy exists.
        if (documentItem instanceof VideoDocumentItem && hasReadPermissions) {
          final String videoUri = ((VideoDocumentItem) documentItem).getLocalVideoAssetUriString(activity.getApplicationContext());
          if (videoUri != null) {
            // Every MediaItem in this class is built with the session's access token.
            mediaItem = new MediaItem(upfs.getHttpClient(), videoUri, upfs.getAccessToken(), MediaItem.PlaybackMode.LOCAL);
            UpLog.debug(TAG, "Using local uri instead of remote: " + mediaItem);
          }
        }

        // No local file, try to get remote URL
        if (mediaItem == null) {
          final UpDocument document = documentItem.getUpDocument();
          final ViewId viewId = documentItem.getViewId();

          if (documentItem instanceof VideoDocumentItem) {
            final VideoDocumentItem videoDocumentItem = (VideoDocumentItem) documentItem;
            UpLog.debug(TAG, "transcoding state: " + videoDocumentItem.transcodingState + " doc: " + videoDocumentItem.getName());
            // True only when NetworkStateReceiver reports Wi-Fi; the flag is passed on to both
            // payload and HLS requests.
            boolean canAutoPlayVideo = NetworkStateReceiver.isWifiAvailable(getContext());


            // The else-if below is the exact complement of this condition, so each video item
            // takes exactly one of the two branches.
            if (!videoDocumentItem.isHLSPlayable() || this.forcePayload) {
              String stringUrl = upfs.videoRequest(document, viewId, UpFs.VideoStreamingMode.PAYLOAD, canAutoPlayVideo)
                      .withTokenProvider(upfs.getAccessTokenProvider())
                      .buildUrl()
                      .getFullUrl();
              if (stringUrl != null) {
                mediaItem = new MediaItem(upfs.getHttpClient(), stringUrl, upfs.getAccessToken(), MediaItem.PlaybackMode.PAYLOAD);
              } else {
                Resources resources = activity.getResources();
                // No payload URL: a dialog whose OK button finishes the activity, while mediaItem
                // stays null so onSuccess starts nothing.
                AlertHelper.showDialogInGroup(activity, (FrameLayout) getView(),
                        resources.getString(R.string.dialog_title_media_playback_failed),
                        resources.getString(R.string.error_try_again), resources.getString(android.R.string.ok), new Runnable() {
                    @Override
                    public void run() {
                      activity.finish();
                    }
                }
                );
              }
            } else if (videoDocumentItem.isHLSPlayable() && !this.forcePayload) {
              // HLS
              if (videoDocumentItem.isTranscoded()) {
                // Unlike the payload request, this URL is built without attaching a token
                // provider; the token still travels in the MediaItem.
                final UpRequestUrl url = upfs.videoRequest(document, viewId, UpFs.VideoStreamingMode.HLS,
                        canAutoPlayVideo).buildUrl();
                mediaItem = new MediaItem(upfs.getHttpClient(), url.getFullUrl(), upfs.getAccessToken(), MediaItem.PlaybackMode.HLS);
              } else if (videoDocumentItem.isTranscodingInProgress()) {
                // Only logged: the null result means no playback and no dialog for this case.
                UpLog.debug(TAG, "A transcoding is still in progress for that document");
              }
            }
          }
        }
        return mediaItem;
      } catch (Exception e) {
        // Any failure, including runtime exceptions from the calls above, reaches the task as an
        // UpException.
        throw new UpException(e);
      }
    }

    @Override
    protected void onSuccess(MediaItem mediaItem) {
      startPlayback(mediaItem);
    }

    /**
     * Skips a null item and a player that was released while the task ran, for example after
     * onPause. The reset flags are the inverse of hasSeekPosition, so a position set by
     * initializePlayer's seek is kept. Clearing mediaSourceNeeded stops later initializePlayer
     * calls on this player from resolving again.
     */
    protected void startPlayback(MediaItem mediaItem) {
      if (mediaItem == null || player == null) {
        return;
      }
      MediaSource mediaSource = buildMediaSource(mediaItem);

      player.prepare(mediaSource, !hasSeekPosition, !hasSeekPosition);

      mediaSourceNeeded = false;
    }

    private MediaSource buildMediaSource(MediaItem mediaItem) {
      // Passing true shares the static BANDWIDTH_METER with AdaptiveTrackSelection, so measured
      // load speed feeds track choice.
      DataSource.Factory dataSourceFactory = buildDataSourceFactory(mediaItem, true);

      // Only HLS mode gets HlsMediaSource with eventListener; LOCAL and PAYLOAD items both go
      // through ExtractorMediaSource.
      MediaSource mediaSource = mediaItem.isHls()
              ? new HlsMediaSource(mediaItem.getUri(), dataSourceFactory, handler, eventListener)
              : new ExtractorMediaSource(mediaItem.getUri(), dataSourceFactory, new DefaultExtractorsFactory(),
              handler, new ExtractorMediaSource.EventListener() {

        @Override // Implementation of ExtractorMediaSource.EventListener method
        public void onLoadError(IOException error) {
        }

      });

      // -1 in either bound means no clip. Example: clipStartMs 2000, clipEndMs 5000 on a 10000 ms
      // document gives ClippingMediaSource(source, 2000000, 5000000). With clipEndMs 10000 the end
      // is not below the duration, so Long.MIN_VALUE, ExoPlayer's end-of-source value, clips to
      // the end.
      if (clipStartMs != -1 && clipEndMs != -1) {
        // clip start/end are expressed using microseconds
        long clipEnd = (clipEndMs < VideoPlaybackFragment.this.documentItem.getDurationInMillis())
                ? clipEndMs * 1000 : Long.MIN_VALUE;

        mediaSource = new ClippingMediaSource(mediaSource, clipStartMs * 1000, clipEnd);
      }
      // Looping wraps the clipped source, so only the clip range repeats; a looped source does not
      // reach STATE_ENDED.
      return looping ? new LoopingMediaSource(mediaSource) : mediaSource;
    }

    /**
     * Every callback is empty; the listener is passed only to HlsMediaSource.
     */
    AdaptiveMediaSourceEventListener eventListener = new AdaptiveMediaSourceEventListener() {
      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
      }

      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onDownstreamFormatChanged(int sourceId, Format trackFormat, int trackSelectionReason, Object trackSelectionData,
                    long mediaTimeMs) {
      }

      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                    int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                    long mediaEndTimeMs, long elapsedRealtimeMs) {
      }

      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                    int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                    long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
      }

      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                    int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                    long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded,
                    IOException error, boolean wasCanceled) {
      }

      @Override // Implementation of AdaptiveMediaSourceEventListener method
      public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat,
                    int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs,
                    long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
      }

    };

  }

  /**
   * Holds what buildMediaSource and the data source factory need: client, parsed URI, access token
   * and mode, all fixed at construction.
   */
  public static class MediaItem {

    /**
     * HLS is the only mode that changes the source type in buildMediaSource.
     */
    enum PlaybackMode {HLS, PAYLOAD, LOCAL}

    private final OkHttpClient okHttpClient;

    private final Uri uri;
    private final String accessToken;
    private final PlaybackMode playbackMode;

    /**
     * Client, URI string and mode must be non-null. accessToken is not checked and may be null.
     */
    MediaItem(OkHttpClient okHttpClient, String uriString,
              String accessToken, PlaybackMode playbackMode) {
      Preconditions.checkNotNull(okHttpClient, "okHttpClient");
      Preconditions.checkNotNull(uriString, "uriString");
      Preconditions.checkNotNull(playbackMode, "playbackMode");
      this.okHttpClient = okHttpClient;
      // Uri.parse does not validate the string, so a malformed URL surfaces only when the player
      // loads it.
      this.uri = Uri.parse(uriString);
      this.accessToken = accessToken;
      this.playbackMode = playbackMode;
    }

    public OkHttpClient getOkHttpClient() {
      return okHttpClient;
    }

    public boolean isHls() {
      return this.playbackMode == PlaybackMode.HLS;
    }
    
    public boolean isLocal() {
      return this.playbackMode == PlaybackMode.LOCAL;
    }

    public String getAccessToken() {
      return accessToken;
    }

    public Uri getUri() {
      return uri;
    }

    @Override
    public String toString() {
      return uri.toString();
    }

  }

  public enum PlaybackLocation {
    LOCAL,
    REMOTE
  }

  /**
   * Static, so one meter is shared by every instance of this fragment and by both track selection
   * and data loading.
   */
  private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

  private final static String TAG = "VideoPlaybackFragment";
  private Handler handler;
  private MappingTrackSelector trackSelector;
  private VideoPlayerView videoView;
  private ImageView previewFrame;
  private DocumentItem documentItem;
  private PlaybackLocation playbackLocation = PlaybackLocation.LOCAL;
  /**
   * Saved from the player on release and applied on init; onCreate starts it true and playback end
   * sets it false.
   */
  private boolean playWhenReady;
  /**
   * Set when initializePlayer creates a player and after any player error; cleared only by
   * startPlayback.
   */
  private boolean mediaSourceNeeded;
  /**
   * Set when a redirect makes the document resolve again, cleared once playback is ready. A
   * redirect while it is set is reported as a failure instead of resolving again.
   */
  private boolean redirectResolving;
  /**
   * Recomputed on every timeline change and forced true at playback end; it decides both whether
   * initializePlayer seeks and whether prepare resets position and state.
   */
  private boolean hasSeekPosition;
  private int resumeWindow;
  /**
   * C.TIME_UNSET here means initializePlayer seeks to the default position of resumeWindow instead
   * of a time.
   */
  private long resumePosition;
  /**
   * Scratch window reused by each getWindow call in this class.
   */
  private Timeline.Window window;
  private boolean looping = false;
  private boolean showController;
  private long clipStartMs = -1;
  /**
   * Milliseconds; -1 means no clip.
   */
  private long clipEndMs = -1;

  private View.OnClickListener videoClickListener;

  private SimpleExoPlayer player;

  private static final CookieManager COOKIE_MANAGER;

  static {
    COOKIE_MANAGER = new CookieManager();
    // Accepts only cookies whose domain matches the server that sent them. onCreate installs this
    // as the process-wide default CookieHandler.
    COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
  }

  /**
   * The argument key must match the one read in onViewCreated.
   */
  public static VideoPlaybackFragment newInstance(boolean showController) {
    VideoPlaybackFragment fragment = new VideoPlaybackFragment();
    Bundle arguments = new Bundle();
    arguments.putBoolean("showUpMediaController", showController);
    fragment.setArguments(arguments);
    return fragment;
  }

  /**
   * Sets the clip range in milliseconds and restarts the player when it changes.
   */
  public void setClipRange(long clipStartMs, long clipEndMs) {
    // No-op when both bounds are unchanged. Otherwise the release saves the position, and the new
    // player resolves again because a fresh player sets mediaSourceNeeded. releasePlayer touches
    // previewFrame, so this needs the view to be created.
    if (clipStartMs != this.clipStartMs || clipEndMs != this.clipEndMs) {
      this.clipStartMs = clipStartMs;
      this.clipEndMs = clipEndMs;
      releasePlayer();
      initializePlayer();
    }
  }

  /**
   * Stop using the clip range and restart the player.
   */
  public void clearClipRange() {
    // Restarts even when no clip was set.
    this.clipStartMs = -1;
    this.clipEndMs = -1;
    releasePlayer();
    initializePlayer();
  }

  /**
   * Show a preview frame in place of the video
   */
  public void showPreview(long mediaTimeMs, Bitmap bitmap) {
    // The preview stays until releasePlayer hides it; initializePlayer makes the video view
    // visible again.
    previewFrame.setImageBitmap(bitmap);
    previewFrame.setVisibility(View.VISIBLE);
    videoView.setVisibility(View.INVISIBLE);
  }

  public void setOnVideoClickListener(View.OnClickListener listener) {
    // Only a listener set before onViewCreated reaches the view, which receives the field once
    // there.
    this.videoClickListener = listener;
  }


  public void setLooping(boolean looping) {
    // Read when a media source is built and when playback ends, so a change applies from the next
    // resolve.
    this.looping = looping;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps its resume position, clip range and document across activity
    // recreation.
    setRetainInstance(true);
    playWhenReady = true;
    handler = new Handler();
    window = new Timeline.Window();
    // Installs the shared manager only when another handler is the default.
    if (CookieHandler.getDefault() != COOKIE_MANAGER) {
      CookieHandler.setDefault(COOKIE_MANAGER);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_video_player, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    videoView = (VideoPlayerView) view.findViewById(R.id.videoView);
    previewFrame = (ImageView) view.findViewById(R.id.preview_frame);
    // Needs the arguments that newInstance sets.
    showController = getArguments().getBoolean("showUpMediaController");
    videoView.setUseController(showController);
    videoView.requestFocus();
    videoView.getCloseButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        getActivity().finish();
      }
    });
    videoView.setOnClickListener(videoClickListener);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Applied here and again on every configuration change.
    updateControllerPadding();
  }

  @Override
  public void onPause() {
    super.onPause();
    // No lifecycle callback in this class calls initializePlayer, so playback resumes only when a
    // caller invokes it.
    releasePlayer();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Repeats the release after onPause; with player already null it only hides the preview again.
    releasePlayer();
  }

  /**
   * Also called on the existing player at playback end; with a player present it only seeks, sets
   * play state and shows the view.
   */
  public void initializePlayer() {

    if (player == null) {
      AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
              new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);

      trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
      try {
        // On failure player stays null; a resolver result is then ignored by startPlayback.
        player = ExoPlayerFactory.newSimpleInstance(getContext(), trackSelector);
      } catch (Exception exoPlayerConstructionError) {
        // Give up if the player cannot be created
        return;
      }
      player.addListener(this);


      videoView.setPlayer(player);
      videoView.setControllerVisibilityListener(new UpMediaController.VisibilityListener() {
        @Override
        public void onVisibilityChange(int visibility) {
          videoView.getCloseButton().setVisibility(visibility);
        }
      });
      mediaSourceNeeded = true;
    }
    boolean haveResumePosition = hasSeekPosition;
    if (haveResumePosition) {
      // Example: after playback end resumePosition is TIME_UNSET, so the player goes to the
      // default position of resumeWindow.
      if (resumePosition == C.TIME_UNSET) {
        player.seekToDefaultPosition(resumeWindow);
      } else {
        player.seekTo(resumeWindow, resumePosition);
      }
    }
    player.setPlayWhenReady(playWhenReady);

    if (mediaSourceNeeded) {
      // Resolve the media item of the current document
      this.documentItem = UpDocumentManager.getInstance().getDocument();
      // Each fresh resolve gets its one redirect retry back.
      redirectResolving = false;
      new MediaItemResolverAsyncTask(getActivity(), documentItem)
          .executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
    }

    videoView.setVisibility(View.VISIBLE);
  }

  private void releasePlayer() {
    if (player != null) {
      // Position is saved only for a non-empty timeline whose current window is seekable;
      // otherwise TIME_UNSET makes the next init start at the default position.
      playWhenReady = player.getPlayWhenReady();
      resumeWindow = player.getCurrentWindowIndex();
      resumePosition = C.TIME_UNSET;
      Timeline timeline = player.getCurrentTimeline();
      if (!timeline.isEmpty()
              && timeline.getWindow(resumeWindow, window).isSeekable) {
        resumePosition = player.getCurrentPosition();
      }
      player.release();
      player = null;
      trackSelector = null;
    }
    // Runs even with no player, and needs previewFrame from onViewCreated.
    previewFrame.setVisibility(View.GONE);
  }

  private DataSource.Factory buildDataSourceFactory(MediaItem mediaItem, boolean useBandwidthMeter) {
    // false means no bandwidth meter for the data sources.
    return buildDataSourceFactory(mediaItem, useBandwidthMeter ? BANDWIDTH_METER : null);
  }

  private DataSource.Factory buildDataSourceFactory(MediaItem mediaItem, DefaultBandwidthMeter bandwidthMeter) {
    return new DefaultDataSourceFactory(getContext(), bandwidthMeter,
            buildHttpDataSourceFactory(mediaItem, bandwidthMeter));
  }

  /**
   * Passes the MediaItem's own OkHttpClient and access token.
   */
  private HttpDataSource.Factory buildHttpDataSourceFactory(MediaItem mediaItem, DefaultBandwidthMeter bandwidthMeter) {
    // Each MediaItem brings its own client and token, so sources built for different items never
    // share credentials.
    return new UpHttpDataSourceFactory(
            mediaItem.getOkHttpClient(),
            mediaItem.getAccessToken(),
            Util.getUserAgent(getContext(), "ExoPlayerDemo"),
            bandwidthMeter);
  }

  // Player.EventListener implementation

  @Override
  public void onPositionDiscontinuity() {
  }

  @Override
  public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
  }

  @Override
  public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
  }

  @Override
  public void onPlayerStateChanged(boolean newPlayWhenReady, int playbackState) {
    if (playbackState == Player.STATE_READY) {
      // Reaching READY re-arms the redirect retry for a later error.
      redirectResolving = false;
    }
    // Without looping, playback end parks the player: initializePlayer seeks to the default
    // position and pauses. mediaSourceNeeded stays false here, so no new resolve starts.
    if (!looping && playbackState == Player.STATE_ENDED) {
      // seek to zero, stop playback
      hasSeekPosition = true;
      resumePosition = C.TIME_UNSET;
      playWhenReady = false;
      initializePlayer();
    }
  }

  @Override
  public void onLoadingChanged(boolean isLoading) {
  }

  @Override
  public void onRepeatModeChanged(int repeatMode) {
  }

  @Override
  public void onPlayerError(ExoPlaybackException e) {
    UpLog.error(TAG, "onPlayerError [" + e.getMessage() + "]", e);

    Throwable cause = e.getCause();
    // Only HTTP response-code errors get a retry or dialog; other errors are logged and mark
    // mediaSourceNeeded.
    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
      HttpDataSource.InvalidResponseCodeException httpError = (HttpDataSource.InvalidResponseCodeException) cause;
      UpLog.error(TAG, "InvalidResponseCodeException, code [" + httpError.responseCode + "]", httpError);

      // A redirect is not shown as an error; the media item is resolved
      // again using the payload URL instead.
      final int responseCode = httpError.responseCode;
      // Example: an HLS URL answers 302, the task resolves the payload URL and startPlayback
      // prepares with it; a second 301 or 302 before READY shows the dialog.
      if ((responseCode == 301 || responseCode == 302) && !redirectResolving) {
        // Reuses the documentItem stored by the last resolving initializePlayer. A further redirect
        // before that payload plays is reported as a failure.
        redirectResolving = true;
        new MediaItemResolverAsyncTask(getActivity(), documentItem, true)
            .executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
      } else {
        // Inform the user that their playback has failed
        final FragmentActivity activity = getActivity();
        final Resources resources = activity.getResources();
        AlertHelper.showDialogInGroup(activity, (FrameLayout) getView(),
            resources.getString(R.string.dialog_title_media_playback_failed),
            resources.getString(R.string.error_try_again), resources.getString(android.R.string.ok), new Runnable() {
              @Override
              public void run() {
                activity.finish();
              }
            }
        );
      }
    }

    // Attempt to restart the media associated with this player
    mediaSourceNeeded = true;
  }

  /**
   * Consume the size of the on-screen navigation bar so that the media controller isn't
   * obscured.
   */
  private void updateControllerPadding() {
    DisplayHelper.SoftwareNavLocation location = DisplayHelper.getInstance().getSoftwareNavLocation(getContext());
    // Example: a navigation bar at the bottom pads the controller by its height; any other
    // location gives 0.
    final int heightPx = location == DisplayHelper.SoftwareNavLocation.BOTTOM
        ? DisplayHelper.getInstance().getNavigationBarHeight(getActivity()) : 0;
    videoView.getMediaController().setPadding(0, 0, 0, heightPx);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Navigation bar placement can change with rotation, so padding is recomputed.
    updateControllerPadding();
  }

  @Override
  public void onTimelineChanged(Timeline timeline, Object manifest) {
    // Example: one non-dynamic window gives true, so seek positions are honoured; a null or empty
    // timeline, or a dynamic last window, gives false and prepare resets position.
    hasSeekPosition = timeline != null
            && timeline.getWindowCount() > 0
            && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
  }

}
