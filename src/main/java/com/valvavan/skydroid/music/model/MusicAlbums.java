/*
 * Groups the added documents into album items. Audio tracks that have an album title go into one
 * album per title, compared case-insensitively; tracks without a title share one extra album;
 * non-audio documents are skipped. addDocuments can be called several times before buildAlbums,
 * and buildAlbums must run before isEmpty or any count or get method, because albums and
 * looseTracks are only set there.
 */
package com.valvavan.skydroid.music.model;

import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.adapters.IEmptyCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A {@link MusicAlbums} object groups a collection of documents into
 * album items; tracks without an album are collected into one extra album.
 */
public final class MusicAlbums implements IEmptyCheck {
  /**
   * Accumulates across addDocuments calls and is never cleared, so a second buildAlbums regroups
   * everything added so far.
   */
  private List<DocumentItem> documents;
  private List<AudioAlbumItem> albums;
  /**
   * Used only for its count; the same tracks also appear inside the extra album added to albums.
   */
  private List<AudioDocumentItem> looseTracks;

  public MusicAlbums(){
    documents = new ArrayList<DocumentItem>();
  }

  public void addDocuments(List<DocumentItem> documents) {
    this.documents.addAll(documents);
  }

  @Override
  public boolean isEmpty() {
    // Both counts read lists assigned by buildAlbums.
    return getAlbumCount() == 0 && getLooseTrackCount() == 0;
  }

  public void buildAlbums() {
    Map<String, AudioAlbumItem> albumsByName =
        new HashMap<String, AudioAlbumItem>();
    List<AudioDocumentItem> looseTracks =
        new ArrayList<AudioDocumentItem>();

    for (DocumentItem item : documents) {
      if (item instanceof AudioDocumentItem) {
        AudioDocumentItem track = (AudioDocumentItem) item;
        String albumTitle = track.getAlbum();
        if (albumTitle != null) {
          // group tracks by case-insensitive album title
          String albumTitleLC = albumTitle.toLowerCase(Locale.getDefault());
          AudioAlbumItem existingAlbum = albumsByName.get(albumTitleLC);
          if (existingAlbum == null) {
            existingAlbum = AudioAlbumItem.createAudioAlbumItem();
            albumsByName.put(albumTitleLC, existingAlbum);
          }
          existingAlbum.addTrack(track);
        } else {
          looseTracks.add(track);
        }
      }
    }
    List<AudioAlbumItem> albums = new ArrayList<AudioAlbumItem>(albumsByName.values());
    // The extra album is added only when at least one track lacks an album title.
    if (!looseTracks.isEmpty()) {
      AudioAlbumItem looseAlbum = AudioAlbumItem.createAudioAlbumItem();
      for (AudioDocumentItem track : looseTracks) {
        looseAlbum.addTrack(track);
      }
      albums.add(looseAlbum);
    }

    // HashMap order is arbitrary, so the final order, including where the extra album ends up,
    // comes entirely from AlbumComparator.
    Collections.sort(albums, new AudioAlbumItem.AlbumComparator());

    this.albums = albums;
    this.looseTracks = looseTracks;
  }

  public int getAlbumCount() {
    return albums.size();
  }

  public AudioAlbumItem getAlbum(int row) {
    return albums.get(row);
  }

  public int getLooseTrackCount() {
    return looseTracks.size();
  }
}
