/*
 * Groups audio tracks into one album. Each addTrack call adds the track, adds its duration to the
 * total and fills the album name, album artist and recording year from the first track that
 * supplies them, while the sort album artist follows the most recently added track. The track list
 * is sorted lazily by track number: addTrack clears the sorted flag and every ordered read
 * re-sorts once. The album's tracks are held in memory, so the subscription and paging methods
 * report everything as already loaded.
 */
package com.valvavan.skydroid.data;

import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.util.NaturalOrderComparator;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class AudioAlbumItem extends DocumentItem implements DataArray<AudioDocumentItem> {
  /**
   * Kept in insertion order until an ordered read sorts it in place with TrackComparator.
   */
  private List<AudioDocumentItem> albumTracks = new ArrayList<>();
  private boolean sorted = false;

  private String albumName;
  private int duration = 0;
  private String albumArtist;
  private String sortAlbumArtist;
  private int recordingYear = -1;

  private AudioAlbumItem() {
  }

  public static AudioAlbumItem createAudioAlbumItem() {
    return new AudioAlbumItem();
  }

  public static AudioAlbumItem createAudioAlbumItem(AudioDocumentItem t) {
    AudioAlbumItem item = new AudioAlbumItem();
    item.addTrack(t);
    return item;
  }

  @Override public DataController getDataController() {
    return DataControllerDummy.getDataController();
  }

  /**
   * Calls onAdded(null) at once, because the children need no loading.
   */
  @Override public void subscribe(OnDataChangedListener listener) {
    listener.onAdded(null);
  }

  /**
   * Clears the sorted flag first so that the next ordered read re-sorts with the new track
   * included. Tracks with a negative duration add nothing: tracks of 180, -1 and 200 seconds give
   * a total of 380.
   */
  public void addTrack(AudioDocumentItem t) {
    sorted = false;
    Preconditions.checkNotNull(t);
    albumTracks.add(t);
    if (t.hasDuration()) {
      duration += t.getDurationInSeconds();
    }
    setAlbumName(t.getAlbum());
    setAlbumArtist(t.getAlbumArtist(), t.getSortAlbumArtist());
    if (t.hasRecordingYear()) {
      setRecordingYear(t.getRecordingYear());
    }
  }

  private void updateName() {
    // Builds the display name as "artist - album", dropping the artist part when no artist is set.
    setName((albumArtist != null ? albumArtist + " - " : "") + (albumName != null ? albumName : ""));
  }

  private void setAlbumName(String albumName) {
    // Only the first non-null album name is kept, so later tracks from a different album do not
    // rename it.
    if (this.albumName == null) {
      this.albumName = albumName;
      updateName();
    }
  }

  private void setAlbumArtist(String artistName, String sortName) {
    if (this.albumArtist == null) {
      this.albumArtist = artistName;
      updateName();
    }
    // Unlike the artist name, this is overwritten on every call, so it holds the last added
    // track's value, which equals and hashCode then use.
    this.sortAlbumArtist = sortName;
  }

  private void setRecordingYear(int year) {
    if (this.recordingYear == -1) this.recordingYear = year;
  }

  public String getAlbumName() {
    if (TextUtils.isEmpty(albumName)) {
      return SkydroidApplication.getInstance().getString(R.string.unknown_album);
    }
    return albumName;
  }

  public String getAlbumArtist() {
    if (TextUtils.isEmpty(albumArtist)) {
      return SkydroidApplication.getInstance().getString(R.string.unknown_artist);
    }
    return albumArtist;
  }

  public String getSortAlbumArtist() {
    return sortAlbumArtist;
  }

  public int getRecordingYear() {
    return recordingYear;
  }

  public AudioDocumentItem getTrackAt(int index) {
    ensureSorted();
    return albumTracks.get(index);
  }

  /**
   * No sort is needed here, because the count does not depend on order.
   */
  public int getTrackCount() {
    return albumTracks.size();
  }

  /**
   * Returns a sorted copy, so callers can change it without affecting this album.
   */
  public List<AudioDocumentItem> getTrackList() {
    ensureSorted();
    List<AudioDocumentItem> tracks = new ArrayList<>();
    tracks.addAll(albumTracks);
    return tracks;
  }

  public boolean hasTotalDuration() {
    return duration > 0;
  }

  public int getTotalDuration() {
    UpLog.logDebug("************ total duration: " + duration);
    return duration;
  }

  private void ensureSorted() {
    if (!sorted) {
      Collections.sort(albumTracks, new AudioDocumentItem.TrackComparator());
      sorted = true;
    }
  }

  @Override
  public AudioDocumentItem getDataItem(int position) {
    ensureSorted();
    return albumTracks.get(position);
  }

  @Override
  public int childrenCount() {
    return albumTracks.size();
  }

  /**
   * Returns the backing list itself, so any change made through it alters this album without
   * clearing the sorted flag.
   */
  @Override public List<AudioDocumentItem> getChildren() {
    ensureSorted();
    return albumTracks;
  }

  @Override public void closeSubscription() {
  }

  public static class AlbumComparator implements Comparator<AudioAlbumItem> {
    @Override
    public int compare(AudioAlbumItem left, AudioAlbumItem right) {
      // Null names are placed after non-null ones; otherwise the names are compared with
      // NaturalOrderComparator.
      String leftAlbumName = left.getAlbumName();
      String rightAlbumName = right.getAlbumName();
      if (leftAlbumName == null) return 1;
      if (rightAlbumName == null) return -1;
      return NaturalOrderComparator.INSTANCE.compare(leftAlbumName, rightAlbumName);
    }
  }

  /**
   * Two albums are equal when their album name and sort album artist match, whatever tracks they
   * hold.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AudioAlbumItem)) return false;
    AudioAlbumItem that = (AudioAlbumItem) o;
    if (albumName != null ? !albumName.equals(that.albumName) : that.albumName != null) return false;
    return !(sortAlbumArtist != null ? !sortAlbumArtist.equals(that.sortAlbumArtist) : that.sortAlbumArtist != null);

  }

  @Override public int hashCode() {
    int result = 1;
    result = 31 * result + (albumName != null ? albumName.hashCode() : 0);
    result = 31 * result + (sortAlbumArtist != null ? sortAlbumArtist.hashCode() : 0);
    return result;
  }

  @Override
  public float getIconAspectRatio() {
    // Reads the list without sorting it first, so the first track is in insertion order unless an
    // ordered read has already sorted the list.
    if (albumTracks.size() > 0) {
      return albumTracks.get(0).getIconAspectRatio();
    } else {
      return 1.0f;
    }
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
