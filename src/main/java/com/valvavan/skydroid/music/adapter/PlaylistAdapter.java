/*
 * Turns a DataArray of DocumentItems into PlaylistItemView rows that all share one view type.
 * bindItem fills each row and marks it selected according to the shared SelectionHelper. It shows
 * the current playback state only on the row that isSelectedPosition reports, then installs click
 * handlers. Row taps and long presses go to the selection listener. Thumbnail taps go to the
 * selection listener in selection mode and to the optional album click listener otherwise.
 * onPlaybackStateChanged stores a changed state and rebinds every row.
 */
package com.valvavan.skydroid.music.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.view.PlaylistItemView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

/**
 * Adapter for a playlist of {@link DocumentItem}s.
 */
public class PlaylistAdapter extends AbstractMusicDataArrayAdapter<DocumentItem> {

  private final static int PLAYLIST_VIEW_TYPE = 20005;

  private OnAlbumClickListener albumClickListener;

  /**
   * Starts as UNKNOWN, so an initial UNKNOWN update causes no rebind.
   */
  private MediaPlaybackService.PlaybackState playbackState = MediaPlaybackService.PlaybackState.UNKNOWN;

  /**
   * Receives thumbnail taps made outside selection mode; with no listener set, such taps do
   * nothing.
   */
  public interface OnAlbumClickListener {
    void onAlbumClick(View view, DocumentItem item);
  }

  @NonNull
  private static final List<Integer> VIEW_TYPES = ImmutableList.of(PLAYLIST_VIEW_TYPE);

  public PlaylistAdapter(Context context, DataArray<DocumentItem> dataArray,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener, int viewType) {
    this(context, dataArray, selectionListener, viewType, null);
  }

  public PlaylistAdapter(Context context, DataArray<DocumentItem> dataArray,
                         SelectionHelper.OnClusteredItemSelectedListener selectionListener, int viewType,
                         OnAlbumClickListener albumClickListener) {
    super(context, dataArray, selectionListener, viewType);
    this.albumClickListener = albumClickListener;
  }

  @Override public void onPlaybackStateChanged(MediaPlaybackService.PlaybackState playbackState) {
    // Rows are rebound only when the state actually changes, compared by reference.
    if (this.playbackState != playbackState) {
      this.playbackState = playbackState;
      notifyDataSetChanged();
    }
  }

  @Override public @NonNull List<Integer> getItemIds() {
    return VIEW_TYPES;
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    // Every view type yields a PlaylistItemView, which matches the single type from
    // getItemViewType.
    PlaylistItemView playlistItemView = new PlaylistItemView(getContext());
    return new SimpleViewHolder<PlaylistItemView>(playlistItemView);
  }

  @Override public void bindItem(SimpleViewHolder<? extends View> holder, final int position) {
    View view = holder.getView();
    if (view instanceof PlaylistItemView) {
      final DocumentItem clusterItem = getItem(position);
      final PlaylistItemView playlistItemView = (PlaylistItemView) view;
      final BlurrableImageView thumbnail = playlistItemView.getAlbumArt();
      playlistItemView.getTextContainer();
      final int viewType = getViewType();
      playlistItemView.setData(clusterItem);

      boolean isSelected = false;
      // Outside selection mode no row is highlighted. Inside it, items of an ActivityCluster are
      // checked with containsUpDocument, and items of any other array with containsItem.
      if (SelectionHelper.getInstance().isSelectionEnabled()) {
        if (getDataArray() instanceof ActivityCluster) {
          isSelected = SelectionHelper.getInstance().containsUpDocument(clusterItem);
        }
        else {
          isSelected = SelectionHelper.getInstance().containsItem(clusterItem);
        }
      }
      // The custom tag is the item's hash code as text; a hash of 42 gives the tag "42".
      thumbnail.setCustomTag(String.valueOf(clusterItem.hashCode()));
      thumbnail.setSelected(isSelected);
      playlistItemView.setHighlighted(isSelected);
      // Rows that are not playing get UNKNOWN, so a recycled view does not keep another row's
      // playback indicator.
      playlistItemView.setPlaybackState(
          isSelectedPosition(position) ? playbackState : MediaPlaybackService.PlaybackState.UNKNOWN);

      thumbnail.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // In selection mode the thumbnail toggles the item like a row tap. Otherwise it hands
          // the item to albumClickListener, if one was given.
          if (SelectionHelper.getInstance().isSelectionEnabled()) {
            if (getSelectionListener() != null) {
              getSelectionListener()
                  .onItemSelectedInArray(thumbnail, viewType, position, clusterItem, getDataArray());
            }
          }
          else if (albumClickListener != null) {
            albumClickListener.onAlbumClick(thumbnail, clusterItem);
          }
        }
      });

      playlistItemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A tap elsewhere on the row always goes to the selection listener, and the thumbnail,
          // not the row, is passed as the view.
          if (getSelectionListener() != null) {
            getSelectionListener()
                .onItemSelectedInArray(thumbnail, viewType, position, clusterItem, getDataArray());
          }
        }
      });

      playlistItemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // The long press is consumed only when a selection listener exists.
          if (getSelectionListener() != null) {
            getSelectionListener().onItemSelected(v, viewType, position, clusterItem);
            return true;
          }

          return false;
        }
      });
    }
  }

  @Override
  public int getItemViewType(int position) {
    return PLAYLIST_VIEW_TYPE;
  }

}
