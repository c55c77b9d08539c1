/*
 * Callbacks a playlist row uses to reflect the player's progress and state; ArtistTrackView and
 * PlaylistItemView implement it.
 */
package com.valvavan.skydroid.music.view;

import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;

public interface PlaybackRowView {
  void onProgress(long playerPosition, long duration);
  void onPlaybackStateChanged(MediaPlaybackService.PlaybackState state,
                              AudioDocumentItem currentTrack,
                              long playerPosition);
}
