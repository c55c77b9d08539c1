/*
 * A playlist row that shows a document's title, author, album and thumbnail, plus an equalizer for
 * playback state, and can also serve as an expandable card row. setData fills the text for audio
 * items, falls back to the document's simple name for anything else, and then starts the thumbnail
 * load. Playback callbacks go through setPlaybackState, which stores the state and drives the
 * equalizer. Highlighting swaps the selector background for a solid color, and prepareCollapse
 * disarms the artwork's click handling before the row collapses.
 */
package com.valvavan.skydroid.music.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

import es.claucookie.miniequalizerlibrary.EqualizerView;

/**
 * Row view for a playlist item, showing its metadata, artwork
 * and playback state.
 */
public class PlaylistItemView extends LinearLayout implements PlaybackRowView,
        ExpandableCardAdapter.ICustomExpandableListRow {

  private TextView titleView;
  private TextView artistView;
  private TextView albumView;
  private BlurrableImageView albumArt;
  private View textContainer;
  private EqualizerView equalizer;
  /**
   * Stays UNKNOWN until the first setPlaybackState call; the equalizer's visibility comes from the
   * layout until then.
   */
  private MediaPlaybackService.PlaybackState playbackState =
      MediaPlaybackService.PlaybackState.UNKNOWN;

  public PlaylistItemView(Context context) {
    this(context, null);
  }

  public PlaylistItemView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PlaylistItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    inflate(getContext(), R.layout.view_playlist_item, this);

    albumArt = (BlurrableImageView) this.findViewById(R.id.listItemImage);
    titleView = (TextView)this.findViewById(R.id.playlistItemTitle);
    artistView = (TextView) this.findViewById(R.id.listItemArtistTitle);
    albumView = (TextView) this.findViewById(R.id.listItemAlbumTitle);
    textContainer = this.findViewById(R.id.listItemTextContainer);
    equalizer = (EqualizerView) findViewById(R.id.nowPlayingEqualizer);

    setOrientation(VERTICAL);
    // A row spans the list's width.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setBackground(getResources().getDrawable(R.drawable.main_selector));
  }

  public BlurrableImageView getAlbumArt() {
    return albumArt;
  }

  public View getTextContainer() {
    return textContainer;
  }

  public void setData(DocumentItem item) {
    if (item instanceof AudioDocumentItem) {
      AudioDocumentItem audioItem = (AudioDocumentItem) item;
      titleView.setText(audioItem.getTitle());
      artistView.setText(audioItem.getAuthor());
      // An empty album shows nothing. Otherwise the album is prefixed with a spaced separator so
      // it reads after the author, for example " · Help!" when the separator string is a dot.
      if (TextUtils.isEmpty(audioItem.getAlbum())) {
        albumView.setText("");
      } else {
        albumView.setText(" " + getResources().getString(R.string.dot_separator) + " " + audioItem.getAlbum());
      }
    } else {
      // Non-audio documents show only their simple name, and the author and album fields are
      // blanked so a reused row does not keep old text.
      titleView.setText(item.getSimpleName());
      artistView.setText("");
      albumView.setText("");
    }

    // No load listener is passed, so the row does not react to load success or failure.
    SkydroidImageLoader.getInstance().loadThumbnail(albumArt, item, R.drawable.album_artwork_generic, null);
  }

  public void setPlaybackState(MediaPlaybackService.PlaybackState state) {
    playbackState = state;
    switch (playbackState) {
      // Paused, loading and rebuffering keep the equalizer visible but still, playing animates it,
      // and any other state, such as UNKNOWN, stops and hides it.
      case PAUSED:
      case LOADING:
      case REBUFFER:
        equalizer.setVisibility(VISIBLE);
        equalizer.stopBars();
        break;
      case PLAYING:
        equalizer.setVisibility(VISIBLE);
        equalizer.animateBars();
        break;
      default:
        equalizer.stopBars();
        equalizer.setVisibility(GONE);
    }
  }

  public void setHighlighted(boolean selected) {
    if(selected) {
      // A highlighted row gets a solid light gray background in place of the selector; clearing
      // the highlight restores the selector set in the constructor.
      setBackgroundColor(getContext().getResources().getColor(R.color.light_gray));
    } else {
      setBackground(getContext().getResources().getDrawable(R.drawable.main_selector));
    }
  }

  @Override
  public void onProgress(long playerPosition, long duration) {}

  @Override
  public void onPlaybackStateChanged(MediaPlaybackService.PlaybackState playbackState,
                                     AudioDocumentItem currentTrack,
                                     long playerPosition) {
    setPlaybackState(playbackState);
  }

  @Override
  public int getCollapsedHeight() {
    // The height the expandable card adapter uses for this row when it is collapsed.
    return getResources().getDimensionPixelSize(R.dimen.list_item_expandable_row_height);
  }

  @Override
  public void prepareCollapse() {
    //clear and disable the image click listener
    getAlbumArt().setOnClickListener(null);
    getAlbumArt().setClickable(false);
  }
}
