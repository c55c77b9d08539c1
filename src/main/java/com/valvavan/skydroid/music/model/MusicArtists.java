package com.valvavan.skydroid.music.model;

import android.text.TextUtils;

import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioArtistItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.adapters.IEmptyCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link MusicArtists} object groups a collection of documents into
 * artist items, built from the albums of those documents.
 */
public final class MusicArtists implements IEmptyCheck {
  /**
   * Accumulates across addDocuments calls, so each rebuild covers all documents added so far.
   */
  private List<DocumentItem> documents;
  private List<AudioArtistItem> artists;

  /**
   * Starts empty, so the getters work before any refresh.
   */
  public MusicArtists(){
    documents = new ArrayList<>();
    artists = new ArrayList<>();
  }

  public void addDocuments(List<DocumentItem> documents) {
    this.documents.addAll(documents);
  }

  @Override
  public boolean isEmpty() {
    return getArtistCount() == 0;
  }

  /**
   * Builds the artist list from the added documents, unless the
   * given name is empty.
   * @param artistCanonicalName represents the name we are dealing in this cluster
   */
  public void refresh(String artistCanonicalName) {
    // An empty name leaves the previous artist list untouched.
    if (TextUtils.isEmpty(artistCanonicalName))
      return;
    buildArtists(documents);
  }

  /**
   * Builds the artist list from the added documents.
   */
  public void refresh() {
    buildArtists(documents);
  }

  public int getArtistCount() {
    return artists.size();
  }

  /**
   * Returns null when there are no artists. An out-of-range row on a non-empty list still throws.
   */
  public AudioArtistItem getArtist(int row) {
    if (artists == null || artists.size() == 0)
      return null;
    return artists.get(row);
  }

  public List<AudioArtistItem> getArtists() {
    return artists;
  }

  private void buildArtists(List<DocumentItem> documents) {

    MusicAlbums musicAlbums = new MusicAlbums();
    musicAlbums.addDocuments(documents);
    musicAlbums.buildAlbums();

    Map<String, AudioArtistItem> artistsByName =
        new HashMap<>();

    int albumCount = musicAlbums.getAlbumCount();

    // Albums whose sort artist is null are dropped, including the album of tracks with no album
    // title. Names are matched exactly, with case.
    for (int ii = 0; ii < albumCount; ++ii) {
      AudioAlbumItem album = musicAlbums.getAlbum(ii);
      String artistName = album.getSortAlbumArtist();
      if (artistName != null) {
        if (!artistsByName.containsKey(artistName)) {
          artistsByName.put(artistName, AudioArtistItem.createAudioArtistItem());
        }
        artistsByName.get(artistName).addAlbum(album);
      }
    }

    List<AudioArtistItem> artistList =
        new ArrayList<>(artistsByName.values());
    // Uses AudioArtistItem's natural ordering; getArtist(0) then returns the first artist in that
    // order.
    Collections.sort(artistList);
    this.artists = artistList;
  }
}
