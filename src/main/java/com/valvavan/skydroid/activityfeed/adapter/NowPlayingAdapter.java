/*
 * Shows a single now-playing audio document as a two-row section: row 0 is a playlist item view
 * for the document and row 1 is a music control view showing playback progress. The row type is
 * decided by position alone, view holders are built per type, and bindItem dispatches on the
 * concrete view class to the matching bind method. Playback state and position are pushed in from
 * outside through the setters, and the control row reads them whenever it is rebound. Clicks and
 * long clicks on the item row are routed to the selection listener given at construction, or, when
 * selection is off, to navigation in MainActivity.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.activityfeed.view.MusicControlView;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.view.PlaylistItemView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

public class NowPlayingAdapter extends SectionAdapter {
    private static final int PLAYLIST_ITEM_VIEW_TYPE = 100003;
    private static final int MUSIC_CONTROL_VIEW_TYPE = 100004;
    /**
     * Returned unchanged by getItemIds; being an ImmutableList, callers cannot add or remove view
     * types through it.
     */
    private static final List<Integer> viewTypes = ImmutableList.of(PLAYLIST_ITEM_VIEW_TYPE, MUSIC_CONTROL_VIEW_TYPE);
    private final SelectionHelper.OnClusteredItemSelectedListener selectionListener;
    private final Context context;
    /**
     * Both rows bind from this one document; it is replaced only by clearAudioItem, which sets it
     * to null.
     */
    private AudioDocumentItem audioItem;
    /**
     * Starts null until setPlaybackState is first called; the control row is bound with whatever
     * value is held at bind time.
     */
    private MediaPlaybackService.PlaybackState playbackState;
    private long playbackPosition;

    public NowPlayingAdapter(Context context, AudioDocumentItem audioDocument,
                             SelectionHelper.OnClusteredItemSelectedListener selectionListener) {
        // The base SectionAdapter receives RecyclerView.NO_POSITION (-1) as its constructor
        // argument.
        super(RecyclerView.NO_POSITION);
        this.context = context;
        this.audioItem = audioDocument;
        this.selectionListener = selectionListener;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case PLAYLIST_ITEM_VIEW_TYPE:
                return new SimpleViewHolder<>(new PlaylistItemView(getContext()));
            case MUSIC_CONTROL_VIEW_TYPE:
                return new SimpleViewHolder<>(new MusicControlView(getContext()));
            default:
                // Any view type other than the two constants yields a null holder.
                return null;
        }
    }

    @Override
    public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
        View view = holder.getView();
        // Dispatches on the view's class rather than on position, so it follows whatever
        // createSimpleViewHolder built for the holder.
        if (view instanceof PlaylistItemView) {
            bindPlaylistItem(position, (PlaylistItemView) view, audioItem);
        } else if (view instanceof MusicControlView) {
            bindMusicControl(position, (MusicControlView) view, audioItem);
        }
    }

    private void bindPlaylistItem(final int position, PlaylistItemView itemView, final AudioDocumentItem item) {
        final BlurrableImageView albumArt = itemView.getAlbumArt();
        // The section id and position are captured as finals so the listeners below report the
        // values from bind time, not from the moment of the click.
        final int sectionId = getSectionId();
        itemView.setData(item);
        // The tag is the document's hashCode as a decimal string, e.g. a hash of -42 gives "-42".
        albumArt.setCustomTag(String.valueOf(item.hashCode()));
        boolean isSelected = false;
        // Membership is only queried while selection mode is on; otherwise the row always renders
        // unselected and unhighlighted.
        if (SelectionHelper.getInstance().isSelectionEnabled())
            isSelected = SelectionHelper.getInstance().containsUpDocument(item);
        albumArt.setSelected(isSelected);
        itemView.setHighlighted(isSelected);
        // The item row is always reset to UNKNOWN; the live playback state is shown only by the
        // music control row.
        itemView.setPlaybackState(MediaPlaybackService.PlaybackState.UNKNOWN);
        albumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode an album-art tap toggles selection like a row tap; outside it,
                // the tap navigates instead.
                if (SelectionHelper.getInstance().isSelectionEnabled()) {
                    if (NowPlayingAdapter.this.getSelectionListener() != null)
                        NowPlayingAdapter.this.getSelectionListener()
                                .onItemSelectedInArray(albumArt, sectionId, position, item, null);
                } else {
                    if (NowPlayingAdapter.this.getContext() instanceof MainActivity) {
                        // A document whose view id matches the home view opens the music screen
                        // filtered by its sort album artist; any other view id opens that
                        // collection directly.
                        if (item.getViewId().equals(SkydroidSettings.getInstance().getHomeViewId())) {
                            ((MainActivity) NowPlayingAdapter.this.getContext()).showMusic(item.getSortAlbumArtist());
                        } else {
                            ((MainActivity) NowPlayingAdapter.this.getContext()).showCollectionById(item.getViewId());
                        }
                    }
                }
            }
        });
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long click only when a listener exists; with no
                // listener, false lets the event propagate.
                if (NowPlayingAdapter.this.getSelectionListener() != null) {
                    NowPlayingAdapter.this.getSelectionListener()
                            .onItemSelected(v, sectionId, position, item);

                    return true;
                }
                return false;
            }
        });
        // A tap on the row itself always goes to array selection, passing the album art as the
        // anchor view, whether or not selection mode is on.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NowPlayingAdapter.this.getSelectionListener() != null) {
                    NowPlayingAdapter.this.getSelectionListener()
                            .onItemSelectedInArray(albumArt, sectionId, position, item, null);
                }
            }
        });
    }

    private void bindMusicControl(int position, MusicControlView view, AudioDocumentItem audioDocumentItem) {
        // Duration comes from the document in seconds, while the position is the millisecond value
        // last given to setPlaybackPosition.
        view.updatePlaybackState(playbackState, playbackPosition, audioDocumentItem.getDurationInSeconds());
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        return viewTypes;
    }

    public void setPlaybackState(MediaPlaybackService.PlaybackState playbackState) {
        // Only an actual change triggers a full rebind, so repeating the same state causes no
        // redraw.
        if (playbackState != this.playbackState) {
            this.playbackState = playbackState;
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the position without notifying; the control row shows it on its next rebind, for
     * example after setPlaybackState changes.
     */
    public void setPlaybackPosition(long msecs) {
        this.playbackPosition = msecs;
    }

    public int getItemSpan(AudioDocumentItem audioDocumentItem) {
        return 1;
    }

    @Override
    public int getItemCount() {
        // Fixed at two rows: position 0 is the playlist item and every other position is the
        // control row.
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        if (i == 0) {
            return PLAYLIST_ITEM_VIEW_TYPE;
        }

        return MUSIC_CONTROL_VIEW_TYPE;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public boolean isFooterEnabled() {
        return true;
    }

    @Override
    public void onSectionReset() {
    }

    @Override
    public String getSectionTitle() {
        return SkydroidApplication.getInstance().getString(R.string.activity_feed_title);
    }

    public boolean isItemEnabled(int position) {
        return true;
    }

    public AudioDocumentItem getAudioItem() {
        return audioItem;
    }

    private SelectionHelper.OnClusteredItemSelectedListener getSelectionListener() {
        return selectionListener;
    }

    public Context getContext() {
        return context;
    }

    public void clearAudioItem() {
        audioItem = null;
    }
}
