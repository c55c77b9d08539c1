/*
 * Drives the main activity under Robolectric against a signed-in account set up by ContentFixture.
 * The tests upload a photo, a text file and MP3 files with audio metadata, then open the photos,
 * documents, music and feed tabs. Each check polls through ContentFixture.await with a helper that
 * searches the fragment's views or section adapters, returning null, false or -1 until the data is
 * bound. Playback runs on Robolectric's shadow media player; the first test pauses it from the
 * feed's now-playing row. Another test checks that removing the task stops the playback service.
 */
package com.valvavan.skydroid.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.view.MusicControlView;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DateCluster;
import com.valvavan.skydroid.documents.adapter.DocumentsListAdapter;
import com.valvavan.skydroid.documents.view.DocumentListItemView;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.fragments.DocumentsFragment;
import com.valvavan.skydroid.gallery.fragment.GalleryFragment;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.music.adapter.ArtistAdapter;
import com.valvavan.skydroid.music.fragment.MusicFragment;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.music.view.AlbumArtworkView;
import com.valvavan.skydroid.music.view.ArtistTrackView;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import valvavan.hapi.queries.MetadataKey;

/**
 * The photos, documents and music tabs show what the account holds; a track plays, and the
 * feed's now-playing row pauses it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContentTabsTest {

  /**
   * Every test starts signed in, with the media player stubbed before any stream is prepared, so
   * each source the shadow player sees has duration info.
   */
  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
    // The device's media player: every stream lasts two minutes.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
  }

  /**
   * Closes the session opened in signIn, pairing each test's setup with its teardown.
   */
  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void tabsShowThePhotoTheDocumentAndTheArtistAndATapPlaysTheTrackTheFeedPauses() throws Exception {
    // A null metadata map uploads with no extra keys; only the MP3 carries audio metadata.
    ContentFixture.upload(ContentFixture.jpeg("beach.jpg", 64, 48), null);
    ContentFixture.upload(ContentFixture.file("notes.txt", "Shopping list"), null);
    // Album artist, album, title and track number are set, with matching sort keys, so the music
    // tab can group the file under one artist and one album.
    Map<MetadataKey, Object> song = new HashMap<>();
    song.put(MetadataKey.ALBUM_ARTIST, "Nina Simone");
    song.put(MetadataKey.SORT_ALBUM_ARTIST, "Nina Simone");
    song.put(MetadataKey.AUDIO_ARTIST, "Nina Simone");
    song.put(MetadataKey.ALBUM, "Pastel Blues");
    song.put(MetadataKey.SORT_ALBUM, "Pastel Blues");
    song.put(MetadataKey.CONTENT_TITLE, "Sinnerman");
    song.put(MetadataKey.AUDIO_TRACK_NUMBER, 1L);
    ContentFixture.upload(ContentFixture.file("sinnerman.mp3", "ID3 audio"), song);

    MainActivity main = ContentFixture.startMain();

    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    assertTrue(photos instanceof GalleryFragment);
    // One uploaded photo means the date cluster for its month reports one child.
    ContentFixture.await("the month of the photo", () -> monthWithPhotos(photos) == 1);

    // Documents and music start as a list of clusters; a tap on one opens it.
    Fragment documents = ContentFixture.openTab(main, R.id.tab_docs);
    assertTrue(documents instanceof DocumentsFragment);
    // On timeout, the fixture's description of the fragment is attached so the failure shows what
    // the tab held.
    try {
      ContentFixture.await("the month of the document", () -> clusterRow(documents, null) != null);
    } catch (AssertionError e) {
      throw new AssertionError(ContentFixture.describe(documents), e);
    }
    // A null title matches the first cluster row found.
    ContentFixture.tap(clusterRow(documents, null));
    ContentFixture.await("the document row", () -> documentNamed(documents, "notes"));
    // Each document is a row spanning the list.
    View row = ContentFixture.all(documents.getView(), DocumentListItemView.class).get(0);
    // Equal widths show that the document row spans the whole list rather than a grid cell.
    assertEquals(ContentFixture.list(documents).getWidth(), row.getWidth());

    Fragment music = ContentFixture.openTab(main, R.id.tab_music);
    assertTrue(music instanceof MusicFragment);
    ContentFixture.await("the artist row", () -> clusterRow(music, "Nina Simone") != null);
    ContentFixture.tap(clusterRow(music, "Nina Simone"));
    ContentFixture.await("the artist", () -> artist(music) != null);
    assertEquals("Nina Simone", artist(music).getName());

    // The track row follows the album cover: scroll down to it.
    RecyclerView list = ContentFixture.list(music);
    // Scrolling to the last adapter position makes the RecyclerView bind the track row, which
    // trackRow returns only when it is shown.
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    ContentFixture.await("the track row", () -> trackRow(music) != null);
    ContentFixture.tap(trackRow(music));
    // The equalizer inside the track row is shown once the tapped track plays; the row is looked
    // up again on each poll because rebinding can replace it.
    ContentFixture.await("the playing track",
        () -> trackRow(music) != null && trackRow(music).findViewById(R.id.nowPlayingEqualizer).isShown());

    // The feed shows the track in its now-playing row, whose button pauses it.
    Fragment feed = ContentFixture.openTab(main, R.id.tab_flow);
    // Waits until the feed has bound at least one MusicControlView, the now-playing row.
    ContentFixture.await("the now-playing row", () -> !ContentFixture.all(feed.getView(), MusicControlView.class).isEmpty());
    // Playing is asserted before the tap, so the later wait observes a change rather than the
    // initial state.
    assertTrue(ContentFixture.player().isPlaying());
    ContentFixture.tap(ContentFixture.all(feed.getView(), MusicControlView.class).get(0)
        .findViewById(R.id.music_control_play_button));
    // The tap's command is delivered here before waiting for the player to stop.
    ContentFixture.deliverPlaybackCommands();
    ContentFixture.await("the track paused", () -> !ContentFixture.player().isPlaying());
  }

  @Test
  public void removingTheAppFromRecentsStopsThePlaybackService() {
    // The service is created directly, with no start or bind, and then told its task was removed.
    MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class).create().get();
    service.onTaskRemoved(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    // Robolectric records stopService calls on the application; the next recorded one must name
    // this service.
    Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
    assertEquals(MediaPlaybackService.class.getName(), stopped.getComponent().getClassName());
  }

  @Test
  public void aTapOnTheSecondAlbumsCoverPlaysThatAlbumsTrack() throws Exception {
    // Only this song gets a release date; the second song has none.
    Map<MetadataKey, Object> sinnerman = song("Pastel Blues", "Sinnerman");
    sinnerman.put(MetadataKey.RELEASE_DATE, new GregorianCalendar(1985, Calendar.JUNE, 1).getTime());
    ContentFixture.upload(ContentFixture.file("sinnerman.mp3", "ID3 audio"), sinnerman);
    ContentFixture.upload(ContentFixture.file("fourwomen.mp3", "ID3 audio"), song("Wild Is the Wind", "Four Women"));
    MainActivity main = ContentFixture.startMain();
    Fragment music = ContentFixture.openTab(main, R.id.tab_music);
    ContentFixture.await("the artist row", () -> clusterRow(music, "Nina Simone") != null);
    ContentFixture.tap(clusterRow(music, "Nina Simone"));
    // Waits for four children in the artist cluster, the count this test expects once both uploads
    // are grouped.
    ContentFixture.await("both albums", () -> artist(music) != null && artist(music).childrenCount() == 4);
    AudioAlbumItem second = null;
    // Keeps the last AudioAlbumItem in child order; if none matched, second stays null and the
    // next line throws.
    for (DocumentItem child : artist(music).getChildren()) {
      second = child instanceof AudioAlbumItem ? (AudioAlbumItem) child : second;
    }
    String album = second.getAlbumName();
    // Only the album whose track has a release date has a recording year.
    for (DocumentItem child : artist(music).getChildren()) {
      if (child instanceof AudioAlbumItem) {
        AudioAlbumItem each = (AudioAlbumItem) child;
        // The album name is the assert message so a failure says which album; the album without a
        // release date reports -1.
        assertEquals(each.getAlbumName(), "Pastel Blues".equals(each.getAlbumName()) ? 1985 : -1,
            each.getRecordingYear());
      }
    }

    RecyclerView list = ContentFixture.list(music);
    list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    // The cover must be shown and titled with the album, so the list is first scrolled to its end.
    ContentFixture.await("the second album's cover", () -> cover(music, album) != null);
    ContentFixture.tap(cover(music, album));
    ContentFixture.await("a track playing", () -> ContentFixture.player().getCurrentAudioDocument() != null);
    // The tapped album's first track is the one that starts playing.
    assertEquals(second.getTrackAt(0).getTitle(), ContentFixture.player().getCurrentAudioDocument().getTitle());
  }

  /**
   * Metadata for a single song by the same artist on the given album, always track number 1.
   */
  private static Map<MetadataKey, Object> song(String album, String title) {
    Map<MetadataKey, Object> song = new HashMap<>();
    song.put(MetadataKey.ALBUM_ARTIST, "Nina Simone");
    song.put(MetadataKey.SORT_ALBUM_ARTIST, "Nina Simone");
    song.put(MetadataKey.AUDIO_ARTIST, "Nina Simone");
    song.put(MetadataKey.ALBUM, album);
    song.put(MetadataKey.SORT_ALBUM, album);
    song.put(MetadataKey.CONTENT_TITLE, title);
    song.put(MetadataKey.AUDIO_TRACK_NUMBER, 1L);
    return song;
  }

  /**
   * Returns the first shown AlbumArtworkView whose title text equals the album, or null.
   */
  private static View cover(Fragment music, String album) {
    for (AlbumArtworkView cover : ContentFixture.all(music.getView(), AlbumArtworkView.class)) {
      if (cover.isShown() && album.contentEquals(cover.getTitleView().getText())) {
        return cover;
      }
    }
    return null;
  }

  /** The row of the cluster list with that title (any row for a null title). */
  private static View clusterRow(Fragment fragment, String title) {
    // Searches every CondensedClusterView under the fragment and returns the first whose
    // collectionTitle text matches.
    for (CondensedClusterView row : ContentFixture.all(fragment.getView(), CondensedClusterView.class)) {
      CharSequence text = ((android.widget.TextView) row.findViewById(R.id.collectionTitle)).getText();
      if (title == null || title.contentEquals(text)) {
        return row;
      }
    }
    return null;
  }

  /**
   * Child count of the first mosaic section backed by a DateCluster, or -1 while no such section
   * is bound, which keeps the await polling.
   */
  private static int monthWithPhotos(Fragment photos) {
    for (SectionAdapter section : ContentFixture.sections(photos)) {
      if (section instanceof MosaicAdapter && ((MosaicAdapter) section).getDataArray() instanceof DateCluster) {
        return ((MosaicAdapter) section).getDataArray().childrenCount();
      }
    }
    return -1;
  }

  /**
   * True when any documents-list section holds an item whose filename without its extension equals
   * name; the index runs up to the section's data child count.
   */
  private static boolean documentNamed(Fragment documents, String name) {
    for (SectionAdapter section : ContentFixture.sections(documents)) {
      if (section instanceof DocumentsListAdapter) {
        DocumentsListAdapter list = (DocumentsListAdapter) section;
        for (int i = 0; i < list.getDataArray().childrenCount(); i++) {
          if (name.equals(list.getItem(i).getFilenameNoExtension())) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The artist cluster behind the first ArtistAdapter section, or null until the tap on the artist
   * row opens it.
   */
  private static ArtistCluster artist(Fragment music) {
    for (SectionAdapter section : ContentFixture.sections(music)) {
      if (section instanceof ArtistAdapter && ((ArtistAdapter) section).getDataArray() instanceof ArtistCluster) {
        return (ArtistCluster) ((ArtistAdapter) section).getDataArray();
      }
    }
    return null;
  }

  private static View trackRow(Fragment music) {
    return find(music.getView());
  }

  /**
   * Depth-first search for the first shown ArtistTrackView; one that isn't shown is not returned,
   * and if it is a ViewGroup its children are still searched.
   */
  private static View find(View view) {
    if (view instanceof ArtistTrackView && view.isShown()) {
      return view;
    }
    if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        View found = find(group.getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
