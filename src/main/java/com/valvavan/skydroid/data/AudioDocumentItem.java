/*
 * Wraps a document result as an audio track, copying its title, album, artists, track number and
 * release date in updateFrom. Text fields default to an empty string and the track number defaults
 * to -1. The getters map an empty or "_none" value to a localized unknown-artist or unknown-album
 * string, or to the simple name for the title. TrackComparator orders tracks on an album.
 */
package com.valvavan.skydroid.data;

import android.text.TextUtils;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import valvavan.document.DocumentResult;
import valvavan.hapi.queries.MetadataKey;
import valvavan.views.ViewId;

public class AudioDocumentItem extends DocumentItem {
  private static final String VALUE_NONE = "";

  private String album;
  private String title;
  private int trackNumber;
  private Calendar releaseDate;
  private String author;
  private String sortAlbumArtist;
  private String albumArtist;

  protected AudioDocumentItem() {
  }

  public static AudioDocumentItem create(DocumentResult document, ViewId viewId) {
    AudioDocumentItem d = new AudioDocumentItem();
    d.updateFrom(document, viewId);
    return d;
  }

  @Override protected void updateFrom(DocumentResult document, ViewId viewId) {
    super.updateFrom(document, viewId);
    this.title = document.getString(MetadataKey.CONTENT_TITLE, VALUE_NONE);
    this.album = document.getString(MetadataKey.ALBUM, VALUE_NONE);
    this.trackNumber = document.getInt(MetadataKey.AUDIO_TRACK_NUMBER, -1);
    this.author = document.getString(MetadataKey.AUDIO_ARTIST, VALUE_NONE);
    this.sortAlbumArtist = document.getString(MetadataKey.SORT_ALBUM_ARTIST, VALUE_NONE);
    this.albumArtist = document.getString(MetadataKey.ALBUM_ARTIST, VALUE_NONE);
    // null when the document has no release date; hasRecordingYear relies on it.
    final Date released = document.getDate(MetadataKey.RELEASE_DATE, null);
    // Reset before re-reading so that refreshing from a document without a release date clears any
    // earlier date.
    this.releaseDate = null;
    if (released != null) {
      // Uses the default time zone, so the year reported by getRecordingYear is the local one.
      this.releaseDate = Calendar.getInstance();
      this.releaseDate.setTime(released);
    }
  }

  public String getTitle() {
    if (TextUtils.isEmpty(title) || title.equals("_none")) {
      return getSimpleName();
    }
    return title;
  }

  public String getAlbumArtist() {
    return TextUtils.isEmpty(albumArtist) || albumArtist.equals("_none") ?
        SkydroidApplication.getInstance().getString(R.string.unknown_artist) :
        albumArtist;
  }

  public String getAuthor() {
    return TextUtils.isEmpty(author) || author.equals("_none") ?
        SkydroidApplication.getInstance().getString(R.string.unknown_artist) :
        author;
  }

  public String getSortAlbumArtist() {
    return TextUtils.isEmpty(sortAlbumArtist) || sortAlbumArtist.equals("_none") ?
        SkydroidApplication.getInstance().getString(R.string.unknown_artist) :
        sortAlbumArtist;
  }

  public String getAlbum() {
    return TextUtils.isEmpty(album) || album.equals("_none") ?
        SkydroidApplication.getInstance().getString(R.string.unknown_album) :
        album;
  }

  public boolean hasDuration() {
    // A duration of zero counts as present; only negative values mean missing.
    return getDurationInSeconds() >= 0;
  }

  public boolean hasTrackNumber() {return trackNumber >= 0;}
  public int getTrackNumber() {return trackNumber;}

  /**
   * A date at or before the epoch also counts as having no year. Callers must check this before
   * getRecordingYear, which dereferences releaseDate.
   */
  public boolean hasRecordingYear() {return releaseDate != null && releaseDate.getTimeInMillis() > 0;}
  public int getRecordingYear() {return releaseDate.get(Calendar.YEAR);}

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof AudioDocumentItem)) return false;
    // Adds the view id to the parent's equality check; both must match.
    if (!super.equals(o)) return false;
    AudioDocumentItem item = (AudioDocumentItem) o;
    return !(getViewId() != null ? !getViewId().equals(item.getViewId()) : item.getViewId() != null);

  }

  @Override public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (getViewId() != null ? getViewId().hashCode() : 0);
    return result;
  }

  public static class TrackComparator implements Comparator<AudioDocumentItem> {
    /**
     * Numbered tracks come before unnumbered ones, and unnumbered tracks are ordered by name. For
     * example, tracks numbered 3, -1 and 1 sort as 1, 3, then the unnumbered track.
     */
    @Override public int compare(AudioDocumentItem a, AudioDocumentItem b) {
      int trackA = a.getTrackNumber();
      int trackB = b.getTrackNumber();

      if (trackA == -1 || trackB == -1) {
        if (trackA >= 0) return -1;
        if (trackB >= 0) return 1;
        return a.getName().compareTo(b.getName());
      } else {
        return Integer.signum(trackA - trackB);
      }
    }
  }
}
