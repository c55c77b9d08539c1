/*
 * Turns an ArtistCluster into a list that mixes album artwork headers with track rows.
 * getItemViewType picks the row kind from whether the item is an AudioAlbumItem, and that choice
 * drives createSimpleViewHolder and the casts in bindItem. Clicks and long clicks go to the
 * selection listener, and their meaning changes with the selection mode of the shared
 * SelectionHelper. Playback state and player position are stored by onPlaybackStateChanged and
 * setPlayerPosition. They reach only the row that isSelectedPosition reports, and only when that
 * row is bound.
 */
package com.valvavan.skydroid.music.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DataItem;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.music.view.AlbumArtworkView;
import com.valvavan.skydroid.music.view.ArtistTrackView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * Adapter for {@link ArtistCluster}, which is headed by {@link AlbumArtworkView}s.
 */
public class ArtistAdapter extends AbstractMusicDataArrayAdapter<DocumentItem> {

  /**
   * The two constants must differ, or createSimpleViewHolder and getItemViewType could not tell
   * artwork rows from track rows.
   */
  private final static int TRACK_VIEW_TYPE = 100001;

  private final static int ARTWORK_VIEW_TYPE = 100002;

  @NonNull
  private static final List<Integer> VIEW_TYPES = ImmutableList.of(TRACK_VIEW_TYPE, ARTWORK_VIEW_TYPE);

  // TODO Remove any remaining playing state we can
  private MediaPlaybackService.PlaybackState playbackState;

  /**
   * Passed along with playbackState to the playing track row during bindTrackView; storing it
   * alone does not refresh any row.
   */
  private long playerPosition;

  public ArtistAdapter(Context context, ArtistCluster artistCluster,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener, int viewType) {
    super(context, artistCluster, selectionListener, viewType);
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    // Any view type other than ARTWORK_VIEW_TYPE produces a track view.
    if (viewType != ARTWORK_VIEW_TYPE) {
      ArtistTrackView trackView = new ArtistTrackView(getContext());
      return new SimpleViewHolder<ArtistTrackView>(trackView);
    }
    else {
      AlbumArtworkView artworkView = new AlbumArtworkView(getContext());
      return new SimpleViewHolder<AlbumArtworkView>(artworkView);
    }
  }

  @Override public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
    View view = holder.getView();
    // The casts hold because getItemViewType chose this view class from the item's type: albums
    // get artwork views and everything else gets track views.
    if (view instanceof AlbumArtworkView) {
      DataItem clusterItem = getItem(position);
      bindAlbumArtwork(position, (AlbumArtworkView) view, (AudioAlbumItem) clusterItem);
    }
    else if (view instanceof ArtistTrackView) {
      DataItem clusterItem = getItem(position);
      bindTrackView(position, (ArtistTrackView) view, (AudioDocumentItem) clusterItem);
    }
  }

  @Override
  public int getItemViewType(int position) {
    DataItem clusterItem = getItem(position);
    if (clusterItem instanceof AudioAlbumItem) {
      return ARTWORK_VIEW_TYPE;
    }
    else {
      return TRACK_VIEW_TYPE;
    }
  }

  /**
   * Returns the fixed list of both view type constants.
   */
  @Override public @NonNull List<Integer> getItemIds() {
    return VIEW_TYPES;
  }

  protected void bindAlbumArtwork(final int position, final AlbumArtworkView artwork,
      final AudioAlbumItem album) {
    artwork.setAlbum(album);

    artwork.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getSelectionListener() != null) {
          // In selection mode a tap selects the album's whole track list. Otherwise it reports
          // position + 1, the index just after the artwork row, together with the album's first
          // track.
          if (SelectionHelper.getInstance().isSelectionEnabled()) {
            getSelectionListener().onClusterSelected(getViewType(), album.getTrackList());
          }
          else {
            getSelectionListener().onItemSelectedInArray(artwork, getViewType(), position + 1, album.getTrackAt(0), getDataArray());
          }
        }
      }
    });

    artwork.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // A long press first reports the header position with a null item, then selects the
        // album's track list. It is consumed only when a listener exists.
        if (getSelectionListener() != null) {
          // Make sure to call this on item selection
          getSelectionListener().onItemSelected(view, getViewType(), position, null);

          getSelectionListener().onClusterSelected(getViewType(), album.getTrackList());
          return true;
        }

        return false;
      }
    });
  }

  @Override public void onPlaybackStateChanged(MediaPlaybackService.PlaybackState playbackState) {
    // The comparison is by reference, and every row is rebound only on a real change, so repeated
    // identical states cause no refresh.
    if (playbackState != this.playbackState) {
      this.playbackState = playbackState;
      notifyDataSetChanged();
    }
  }

  /**
   * Does not rebind; the new position shows on the next bind.
   */
  public void setPlayerPosition(long playerPosition) {
    this.playerPosition = playerPosition;
  }

  protected void bindTrackView(final int position, ArtistTrackView view,
      final AudioDocumentItem trackInfo) {
    view.setTrackNumber(trackInfo.getTrackNumber());
    view.setTrackName(trackInfo.getTitle());

    // Only the playing row outside selection mode receives the playback state. Every other row is
    // reset, which also clears state left over in a recycled view.
    if (isSelectedPosition(position) && !SelectionHelper.getInstance().isSelectionEnabled()) {
      // This is the item currently playing, so just bind the icon
      view.onPlaybackStateChanged(playbackState, trackInfo, playerPosition);
    }
    else {
      // This is not the item currently playing, so indicate that explicitly
      view.reset();
    }

    // Listeners are replaced on every bind so they capture this row's position and track, not
    // those from an earlier use of the view.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getSelectionListener() != null) {
          getSelectionListener().onItemSelectedInArray(v, getViewType(), position, trackInfo, getDataArray());
        }
      }
    });

    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        if (getSelectionListener() != null) {
          getSelectionListener().onItemSelected(view, getViewType(), position, trackInfo);
          return true;
        }

        return false;
      }
    });

    // Handle changes when selection is enabled. Make sure these don't affect the playing icon, since
    // that should still be displayed even when selection is enabled.
    if (SelectionHelper.getInstance().isSelectionEnabled() && SelectionHelper.getInstance().containsItem(trackInfo)) {
      view.showSelectedOverlay();
    }
    else {
      view.hideSelectedOverlay();
    }

    // The last-row check keeps position + 1 in range. For album, track, track, album, track, the
    // track at 2 comes before an album and gets xlarge_padding below it; the track at 4 is last
    // and gets none.
    final boolean connectedToAlbum = position != getItemCount() - 1 && getItemViewType(
        position + 1) == ARTWORK_VIEW_TYPE;
    if (connectedToAlbum) {
      view.setPadding(0, 0, 0,
          getContext().getResources().getDimensionPixelOffset(R.dimen.xlarge_padding));
    }
    else {
      // Padding is reset explicitly because a recycled view may still carry the extra bottom
      // padding.
      view.setPadding(0, 0, 0, 0);
    }
  }
}
