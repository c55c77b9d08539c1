package com.valvavan.skydroid.music.adapter;

import android.content.Context;

import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

public abstract class AbstractMusicDataArrayAdapter<T> extends AbstractDataArrayAdapter<T> {

  public static final int NO_POSITION = -1;

  // TODO We should get rid of these, as they are handled by the playback service
  // now. We need to clean up code in the various music adapters to ensure all states are handled
  // correctly. This may also simplify code in the music browser
  private int selectedPosition = NO_POSITION;

  private boolean selectionEnabled = false;

  public AbstractMusicDataArrayAdapter(Context context, DataArray<T> dataArray,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener, int viewType) {
    super(context, dataArray, selectionListener, viewType);
  }

  /**
   * Sets the value returned by {@link AbstractMusicDataArrayAdapter#isFooterEnabled()}.
   *
   * @param enable True to enable the footer, False otherwise.
   */
  public void setSelectionEnabled(boolean enable) {
    // The same flag also drives isFooterEnabled.
    selectionEnabled = enable;
  }

  /**
   * Returns whether the footer of the list, which may contain additional cluster information, is
   * enabled
   */
  @Override public boolean isFooterEnabled() {
    return selectionEnabled;
  }

  /**
   * Sets the currently playing position of the set of items
   *
   * @param position the playing position
   */
  public final void setSelectedPosition(int position) {
    // This is a plain adapter index and is not adjusted when the data array changes.
    selectedPosition = position;
  }

  /**
   * Returns true if the position is the same as the currently playing item.
   *
   * @param position the position to check if it is the currently playing item
   * @return whether or not position is the currently playing item
   */
  public final boolean isSelectedPosition(int position) {
    // Always false while the position is NO_POSITION.
    return selectedPosition != NO_POSITION && position == selectedPosition;
  }

  /**
   * Find index of a particular AudioDocumentItem in the album, or -1 if not found
   *
   * @param track The AudioDocumentItem to find the index of
   * @return index of track
   */
  public final int indexOf(AudioDocumentItem track) {
    // The index counts every row, non-audio rows included, so it is an adapter position. The first
    // equal track wins.
    for (int i = 0; i < getDataArray().childrenCount(); i++) {
      Object item = getItem(i);
      if (item instanceof AudioDocumentItem) {
        if (item.equals(track)) {
          return i;
        }
      }
    }

    return NO_POSITION;
  }

  public abstract void onPlaybackStateChanged(MediaPlaybackService.PlaybackState playbackState);
}
