/*
 * Opens uploaded clips from the photos tab into PlayerActivity and checks the ExoPlayer in it and
 * the fragment's error handling. openPlayer walks from MainActivity to the play button and builds
 * PlayerActivity from the intent MainActivity started; exoPlayer and playerFragment reach into
 * that activity. HTTP failures are fed straight into the fragment's onPlayerError as source errors
 * built by httpError. The unreadable-file case instead waits for the error the fragment logs. mp4
 * writes only a file type box and a movie header, so the prepared duration equals the milliseconds
 * passed in.
 */
package com.valvavan.skydroid.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.ui.view.UpDialogView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** A video's play button opens PlayerActivity, which plays it from the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class VideoPlaybackTest {

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void playButtonOpensThePlayerAndThePositionAdvances() throws Exception {
    PlayerActivity player = openPlayer(mp4("surf.mp4", 8000));
    SimpleExoPlayer exo = exoPlayer(player);
    ContentFixture.await("the prepared video", () -> exo.getPlaybackState() == Player.STATE_READY);
    // The duration comes from the mvhd box that mp4 wrote: 8000 units at a timescale of 1000.
    assertEquals(8000, exo.getDuration());

    long before = exo.getCurrentPosition();
    // The position read before two host idle passes has to grow by the time they end.
    AppLauncher.Host.idle();
    AppLauncher.Host.idle();
    assertTrue(exo.getCurrentPosition() > before);
  }

  @Test
  public void aRedirectedStreamIsPlayedAgainFromThePayload() throws Exception {
    PlayerActivity player = openPlayer(mp4("tide.mp4", 6000));
    SimpleExoPlayer exo = exoPlayer(player);
    ContentFixture.await("the prepared video", () -> exo.getPlaybackState() == Player.STATE_READY);

    // A 302 on the stream makes the fragment resolve the document again with its payload URL.
    VideoPlaybackFragment fragment = playerFragment(player);
    List<Integer> states = new ArrayList<>();
    // Added only once the player is ready, so states holds just what follows the injected error.
    exo.addListener(new StateRecorder(states));
    fragment.onPlayerError(httpError(302));
    ContentFixture.await("the video prepared again", () -> states.contains(Player.STATE_READY));
    // Buffering as the first state shows the player was prepared again, and the 6000 duration
    // shows it is the same clip.
    assertEquals(Player.STATE_BUFFERING, (int) states.get(0));
    assertEquals(6000, exo.getDuration());
  }

  @Test
  public void aRedirectAgainBeforeTheResolvedPayloadPlaysShowsTheError() throws Exception {
    PlayerActivity player = openPlayer(mp4("swell.mp4", 5000));
    SimpleExoPlayer exo = exoPlayer(player);
    ContentFixture.await("the prepared video", () -> exo.getPlaybackState() == Player.STATE_READY);
    VideoPlaybackFragment fragment = playerFragment(player);

    // The first redirect resolves the payload again; a second one before it plays ends in the error.
    fragment.onPlayerError(httpError(302));
    // This 302 arrives before the payload resolved for the first one has played, and it ends in
    // the error dialog instead of another resolution.
    fragment.onPlayerError(httpError(302));
    AppLauncher.Host.idle();
    // get(0) throws if no dialog was added to the fragment's view.
    UpDialogView dialog = ContentFixture.all(fragment.getView(), UpDialogView.class).get(0);
    assertEquals(player.getString(R.string.dialog_title_media_playback_failed),
        ((TextView) dialog.findViewById(R.id.title)).getText().toString());
  }

  @Test
  public void aFailedStreamShowsTheErrorAndItsButtonClosesThePlayer() throws Exception {
    PlayerActivity player = openPlayer(mp4("reef.mp4", 4000));
    VideoPlaybackFragment fragment = playerFragment(player);

    fragment.onPlayerError(httpError(404));
    AppLauncher.Host.idle();
    UpDialogView dialog = ContentFixture.all(fragment.getView(), UpDialogView.class).get(0);
    assertEquals(player.getString(R.string.dialog_title_media_playback_failed),
        ((TextView) dialog.findViewById(R.id.title)).getText().toString());

    dialog.findViewById(R.id.button_neutral).performClick();
    AppLauncher.Host.idle();
    assertTrue(player.isFinishing());
  }

  @Test
  public void aFileThatIsNoVideoEndsInThePlayersSourceError() throws Exception {
    // Plain text under an .mp4 name, which the player cannot parse.
    PlayerActivity player = openPlayer(ContentFixture.file("static.mp4", "no movie in here"));

    ContentFixture.await("the playback failure", () -> unreadableStreamError() != null);
    assertEquals(ExoPlaybackException.TYPE_SOURCE, unreadableStreamError().type);
    // After the source error the player has fallen back to idle.
    assertEquals(Player.STATE_IDLE, exoPlayer(player).getPlaybackState());
  }

  /** Uploads the clip, opens it in the photos tab's pager and taps its play button. */
  private static PlayerActivity openPlayer(File clip) throws Exception {
    ContentFixture.upload(clip, null);
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    // The title is the name up to its first dot, so "surf.mp4" gives "surf", which is compared
    // with the DocumentItem's filename without extension.
    String title = clip.getName().substring(0, clip.getName().indexOf('.'));
    ContentFixture.await("the video tile", () -> tile(photos, title) != null);
    tile(photos, title).performClick();
    ContentFixture.await("the play button", () -> playButton(main) != null);
    playButton(main).performClick();

    // MainActivity starts the player for a result, and Robolectric records that intent instead of
    // launching it. The activity is therefore built here from the recorded intent, extras
    // included.
    Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
    PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();
    AppLauncher.Host.idle();
    return player;
  }

  private static SimpleExoPlayer exoPlayer(PlayerActivity player) {
    VideoPlayerView view = player.findViewById(R.id.videoView);
    // Fails here with a clear assertion, rather than later on a null, when the view has no player
    // yet.
    assertNotNull(view.getPlayer());
    return view.getPlayer();
  }

  private static VideoPlaybackFragment playerFragment(PlayerActivity player) {
    return (VideoPlaybackFragment) player.getSupportFragmentManager().findFragmentById(R.id.video_player_fragment);
  }

  /** A source error for an HTTP answer with the given code, as the player reports it. */
  private static ExoPlaybackException httpError(int responseCode) {
    // Only the response code is set: no headers and no data spec.
    return ExoPlaybackException.createForSource(new HttpDataSource.InvalidResponseCodeException(
        responseCode, Collections.emptyMap(), null));
  }

  /** The player error that the fragment's listener logged for a stream it could not read, or null. */
  private static ExoPlaybackException unreadableStreamError() {
    // Returns the first logged throwable that is an ExoPlaybackException caused by a
    // ParserException; null lets await keep polling.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VideoPlaybackFragment")) {
      if (item.throwable instanceof ExoPlaybackException && item.throwable.getCause() instanceof ParserException) {
        return (ExoPlaybackException) item.throwable;
      }
    }
    return null;
  }

  /** Records the playback states the player reports. */
  private static final class StateRecorder implements Player.EventListener {
    /**
     * The test's own list, appended in the order the player reports states.
     */
    private final List<Integer> states;

    StateRecorder(List<Integer> states) {
      this.states = states;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      states.add(playbackState);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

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
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }
  }

  private static View tile(Fragment photos, String name) {
    for (MosaicRowItemView tile : ContentFixture.all(photos.getView(), MosaicRowItemView.class)) {
      // Each tile carries its DocumentItem as a tag under the image view's id, and that image view
      // is returned as the click target.
      Object item = tile.getTag(R.id.listItemImage);
      if (item instanceof DocumentItem && name.equals(((DocumentItem) item).getFilenameNoExtension())) {
        return tile.findViewById(R.id.listItemImage);
      }
    }
    return null;
  }

  private static View playButton(MainActivity main) {
    for (View view : ContentFixture.allViews(main.getWindow().getDecorView())) {
      // isShown needs the view and all its ancestors to be visible, so a play button inside a
      // hidden view is skipped.
      if (view.getId() == R.id.videoPlayImage && view.isShown()) {
        return view;
      }
    }
    return null;
  }

  /** An MP4 whose movie header gives the duration (the frames don't matter to the player stand-in). */
  private static File mp4(String name, int durationMs) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // File type box: size 20 covers the size, the type, the major brand, the minor version and one
    // compatible brand.
    out.writeInt(20);
    out.writeBytes("ftypisom");
    out.writeInt(0x200);
    out.writeBytes("isom");
    // Movie box: its own 8-byte header plus the single 108-byte movie header inside it.
    out.writeInt(8 + 108);
    out.writeBytes("moov");
    // 108 = 8 header + 4 version and flags + 8 times + 4 timescale + 4 duration + 4 rate + 2
    // volume + 70 zero bytes + 4 next track id.
    out.writeInt(108);
    out.writeBytes("mvhd");
    out.writeInt(0); // version 0, flags
    out.writeInt(0); // creation time
    out.writeInt(0); // modification time
    out.writeInt(1000); // timescale: milliseconds
    out.writeInt(durationMs);
    out.writeInt(0x00010000); // rate 1.0
    out.writeShort(0x0100); // volume 1.0
    out.write(new byte[10 + 36 + 24]); // reserved, matrix, pre-defined
    out.writeInt(2); // next track id
    File file = new File(Files.createTempDirectory("videos").toFile(), name);
    try (FileOutputStream fileOut = new FileOutputStream(file)) {
      fileOut.write(bytes.toByteArray());
    }
    return file;
  }
}
