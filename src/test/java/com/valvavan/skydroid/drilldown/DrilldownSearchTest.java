/*
 * Checks search in the music tab, with each test on a freshly signed-in account that is closed
 * again afterwards. A track is uploaded with album-artist, artist, album and title metadata, and
 * the main screen starts on that account. Text typed into the music tab's search field should then
 * produce a result section whose data is an ArtistCluster. The test checks that cluster's name and
 * that its documents include the uploaded file.
 */
package com.valvavan.skydroid.drilldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import valvavan.hapi.queries.MetadataKey;

/** Search in the music tab: typed text finds the album artist, whose cluster holds the track. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class DrilldownSearchTest {

  @Before
  public void signIn() throws Exception {
    // Each call signs up a new account with a unique email, so uploads from one test never show up
    // in another.
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    // Waits for the background executor to drain before closing, so late lookups don't land in the
    // next test's session.
    ContentFixture.closeSession();
  }

  @Test
  public void typingPartOfAnArtistFindsTheArtistWithItsTrack() throws Exception {
    Map<MetadataKey, Object> song = new HashMap<>();
    song.put(MetadataKey.ALBUM_ARTIST, "Miles Davis");
    song.put(MetadataKey.AUDIO_ARTIST, "Miles Davis");
    song.put(MetadataKey.ALBUM, "Kind of Blue");
    song.put(MetadataKey.CONTENT_TITLE, "So What");
    // The fixture adds FILENAME to this map and waits up to 20 s for the upload to complete, so
    // the track already exists when the tab loads.
    ContentFixture.upload(ContentFixture.file("so_what.mp3", "ID3 audio"), song);
    MainActivity main = ContentFixture.startMain();
    Fragment music = ContentFixture.openTab(main, R.id.tab_music);

    ((EditText) music.getView().findViewById(R.id.searchField)).setText("miles");

    // Search results arrive asynchronously; await runs the looper and sleeps 50 ms per round until
    // a section holds an ArtistCluster.
    ContentFixture.await("the artist found", () -> foundArtist(music) != null);
    assertEquals("Miles Davis", foundArtist(music).getName());
    // The artist's cluster lists its album, then the album's tracks.
    assertTrue(ContentFixture.documentNames(foundArtist(music)).contains("so_what"));
  }

  /**
   * Walks the sections in list order and unwraps an ExpandableCardAdapter to the adapter it wraps.
   * It returns the data of the first data-array section that is an ArtistCluster, or null, which
   * await treats as not found yet.
   */
  private static ArtistCluster foundArtist(Fragment music) {
    for (SectionAdapter section : ContentFixture.sections(music)) {
      if (section instanceof ExpandableCardAdapter) {
        section = ((ExpandableCardAdapter) section).getWrappedAdapter();
      }
      if (section instanceof AbstractDataArrayAdapter
          && ((AbstractDataArrayAdapter) section).getDataArray() instanceof ArtistCluster) {
        return (ArtistCluster) ((AbstractDataArrayAdapter) section).getDataArray();
      }
    }
    return null;
  }
}
