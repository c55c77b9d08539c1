/*
 * Groups albums under one artist and flattens their tracks into a single list. The artist name
 * comes from the first album that supplies a non-empty one, and the display name is lowercased
 * with a leading "The " removed so that it sorts by the significant word. Albums are sorted lazily
 * by AlbumComparator. The flattened track list is rebuilt only during that sort, so every read of
 * tracks goes through ensureSorted. createAudioArtistItemFromList builds a whole artist from loose
 * documents by grouping audio tracks by album name.
 */
package com.valvavan.skydroid.data;

import android.text.TextUtils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AudioArtistItem extends DataItem implements DataArray<AudioAlbumItem> {
  private static final String IGNORE_STRING_THE = "The ";
  private List<AudioAlbumItem> artistAlbums = new ArrayList<>();
  /**
   * Filled only by ensureSorted; until an ordered read happens it is empty.
   */
  private List<AudioDocumentItem> tracks = new ArrayList<>();
  private boolean sorted = false;
  private int duration = 0;
  private String albumArtist;

  private AudioArtistItem() {
  }

  public static AudioArtistItem createAudioArtistItem() {
    return new AudioArtistItem();
  }

  public static AudioArtistItem createAudioArtistItem(AudioAlbumItem a) {
    AudioArtistItem item = new AudioArtistItem();
    item.addAlbum(a);
    return item;
  }

  @Override public DataController getDataController() {
    return DataControllerDummy.getDataController();
  }

  @Override public void subscribe(OnDataChangedListener listener) {
    listener.onAdded(null);
  }

  @Override
  public AudioAlbumItem getDataItem(int position) {
    ensureSorted();
    return artistAlbums.get(position);
  }

  @Override public int childrenCount() {
    return artistAlbums.size();
  }

  @Override public List<AudioAlbumItem> getChildren() {
    ensureSorted();
    return artistAlbums;
  }

  /**
   * A null album is ignored. Only the album's duration at this moment is added, so tracks added to
   * the album later are not counted here.
   */
  public void addAlbum(AudioAlbumItem t) {
    if (t == null) return;

    sorted = false;
    artistAlbums.add(t);
    if (t.hasTotalDuration()) {
      duration += t.getTotalDuration();
    }
    setAlbumArtist(t.getAlbumArtist());
  }

  public int getAlbumCount() {
    return artistAlbums.size();
  }

  /**
   * Sorts first because the flattened track list is built only during the sort.
   */
  public int getTrackCount() {
    ensureSorted();
    return tracks.size();
  }

  public List<AudioDocumentItem> getAllTracks() {
    ensureSorted();
    return tracks;
  }

  public String getAlbumArtist() {
    return albumArtist;
  }

  private void setAlbumArtist(String name) {
    if (TextUtils.isEmpty(albumArtist)) {
      this.albumArtist = name;
      updateName();
    }
  }

  private void updateName() {
    // For example, "The Beatles" becomes "beatles", while "Them" is left as "them" because the
    // trailing space in the prefix must also match. Lowercasing uses the default locale.
    String lowerCaseName = albumArtist.toLowerCase(Locale.getDefault());
    String name = new String(lowerCaseName);
    if (name.length() >= IGNORE_STRING_THE.length() && IGNORE_STRING_THE.equalsIgnoreCase(
        name.substring(0, IGNORE_STRING_THE.length()))) {
      name = name.substring(IGNORE_STRING_THE.length());
    }
    setName(name);
  }

  public boolean hasTotalDuration() {
    return duration > 0;
  }

  public int getTotalDuration() {
    return duration;
  }

  public List<AudioAlbumItem> getAlbumList() {
    ensureSorted();
    return Collections.unmodifiableList(artistAlbums);
  }

  public AudioAlbumItem getAlbumAt(int index) {
    ensureSorted();
    return artistAlbums.get(index);
  }

  /**
   * After sorting the albums, it rebuilds the track list from each album's sorted track list, so
   * tracks come album by album in album order.
   */
  private void ensureSorted() {
    if (!sorted) {
      Collections.sort(artistAlbums, new AudioAlbumItem.AlbumComparator());
      sorted = true;
      tracks.clear();
      for (AudioAlbumItem album : artistAlbums) {
        tracks.addAll(album.getTrackList());
      }
    }
  }

  /**
   * Items that are not audio documents are skipped. Tracks are grouped by getAlbum, which maps an
   * empty or "_none" album to the localized unknown-album string, so all untagged tracks share one
   * album.
   */
  public static AudioArtistItem createAudioArtistItemFromList(List<DocumentItem> documentItems) {
    AudioArtistItem artist = AudioArtistItem.createAudioArtistItem();
    Map<String, AudioAlbumItem> albumsMap = Maps.newHashMap();
    for (DocumentItem item : documentItems) {
      if (item instanceof AudioDocumentItem) {
        AudioDocumentItem audio = (AudioDocumentItem) item;
        String albumName = audio.getAlbum();
        if (albumsMap.get(albumName) == null) {
          AudioAlbumItem album = AudioAlbumItem.createAudioAlbumItem(audio);
          albumsMap.put(albumName, album);
          artist.addAlbum(album);
        } else {
          albumsMap.get(albumName).addTrack(audio);
        }
      }
    }

    // Recomputed because addAlbum counted only the first track of each album: if an album starts
    // with a 100-second track and a 200-second track is added to it later, addAlbum summed 100,
    // and this loop gives 300.
    artist.duration = 0;
    for (AudioAlbumItem album : artist.artistAlbums) {
      if (album.hasTotalDuration()) {
        artist.duration += album.getTotalDuration();
      }
    }

    return artist;
  }

  /**
   * Artists are equal by album artist alone.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AudioArtistItem)) return false;
    AudioArtistItem item = (AudioArtistItem) o;
    return !(albumArtist != null ? !albumArtist.equals(item.albumArtist) : item.albumArtist != null);

  }

  @Override public int hashCode() {
    return albumArtist != null ? albumArtist.hashCode() : 0;
  }

  @Override public void closeSubscription() {
  }

  @Override public boolean hasLoadedChildren() {
    return true;
  }

  @Override public void setSubscriptionLimit(int limit) {

  }

  @Override public boolean hasMoreResults() {
    return false;
  }

  @Override public boolean isModifiedSince(long timeMs) {
    return false;
  }

}
