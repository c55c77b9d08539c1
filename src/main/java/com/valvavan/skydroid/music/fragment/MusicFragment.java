/*
 * Shows the music library as artist cards in a sticky-header list, plays the tapped tracks through
 * MediaPlaybackService, and mirrors playback back into the list as a selected row and a progress
 * readout. onActivityCreated creates the handler, registers a local broadcast receiver, then
 * starts and binds the service. The connection callback and each state broadcast call
 * onPlaybackStateChanged, which uses findAdapter to pick the section adapter, marks the playing
 * track and pushes position through updateProgress. While playing, PlaybackControlsHandler repeats
 * that update once per second of playback. An artist name passed as an argument or as pending
 * activity args is applied once in onItemsAdded by switching to that artist's flat adapter.
 * unloadFragment stops the loop, unregisters the receiver and unbinds.
 */
package com.valvavan.skydroid.music.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.SearchAnalyticsEvent;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.AudioDocumentItem;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.ClusterArray;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.SearchResultsCluster;
import com.valvavan.skydroid.drilldown.model.NavigationState;
import com.valvavan.skydroid.drilldown.model.Node;
import com.valvavan.skydroid.drilldown.ui.DrilldownController;
import com.valvavan.skydroid.fragments.PowerUpFragment;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.music.MediaPlaybackService.MediaPlaybackManager;
import com.valvavan.skydroid.music.MediaPlaybackService.PlaybackState;
import com.valvavan.skydroid.music.adapter.AbstractMusicDataArrayAdapter;
import com.valvavan.skydroid.music.adapter.ArtistAdapter;
import com.valvavan.skydroid.music.adapter.PlaylistAdapter;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.music.view.PlaybackRowView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import valvavan.hapi.queries.MetadataKey;

/**
 * Fragment showing all music "view".
 */
public class MusicFragment extends PowerUpFragment<Cluster> {
    private static final String TAG = "MusicFragment";

    /**
     * Bundle key shared by newInstance, which writes the artist name, and onCreate, which reads it
     * back.
     */
    private static final String ARTIST_NAME_KEY = "artistName";

    /**
     * The only message code PlaybackControlsHandler acts on; it drives the repeating progress
     * update.
     */
    private static final int MSG_UPDATE_PROGRESS = 1;

    /**
     * Used both as the delay of refreshPlaybackStateDelayed and as the one-second period of the
     * progress loop.
     */
    private static final int REFRESH_DELAY_MS = 1000;

    /**
     * Created with the fragment so the same instance is registered in onActivityCreated and
     * unregistered in unloadFragment.
     */
    private MediaPlaybackReceiver playbackReceiver = new MediaPlaybackReceiver();
    /**
     * Assigned in onActivityCreated before bindService, so the connection callbacks that use it
     * run after it exists.
     */
    private Handler handler;
    /**
     * Section adapter that holds the playing track; reassigned through findAdapter on each click
     * and state change and may be null.
     */
    private AbstractMusicDataArrayAdapter<DocumentItem> musicAdapter;

    // The data array of the adapter that started the current playback.
    private DataArray currentDataArray;

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; methods that use it
     * check for null first.
     */
    private MediaPlaybackManager playbackManager;
    /**
     * Lets unloadFragment call unbindService only when a bind actually connected.
     */
    private boolean isBound;

    /**
     * Pending artist filter; while non-null, onItemsAdded tries to open that artist's flat view.
     */
    private String artistName;

    /**
     * Track duration in milliseconds; 0 means not yet known and makes getCachedDuration ask the
     * service again.
     */
    private long cachedDuration = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            UpLog.debug(TAG, "Disconnected from service.");

            // Stops the progress loop, since the manager it reads from is going away.
            handler.removeMessages(MSG_UPDATE_PROGRESS);
            playbackManager = null;
            isBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UpLog.debug(TAG, "Connected to service.");

            // The binder is cast directly, so the service must hand back its MediaPlaybackManager
            // binder in the same process.
            playbackManager = (MediaPlaybackManager) service;
            isBound = true;

            // Brings the list in line with whatever the service is already playing when this
            // fragment connects.
            final PlaybackState playbackState = playbackManager.getPlaybackState();
            updateProgressFromState(playbackState);
            onPlaybackStateChanged(playbackState);
        }
    };

    @Override
    protected AbstractDataArray createDataArray() {
        return createMusicClusterArray();
    }

    /**
     * artistName may be null; onCreate then leaves the filter unset because the stored value is
     * null.
     */
    public static MusicFragment newInstance(String artistName) {
        MusicFragment f = new MusicFragment();

        Bundle args = new Bundle();
        args.putString(ARTIST_NAME_KEY, artistName);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A fragment built without newInstance has no arguments, so no artist filter is set.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARTIST_NAME_KEY)) {
                artistName = getArguments().getString(ARTIST_NAME_KEY);
            }
        }
    }

    protected boolean hasPendingArtistFilter() {
        return (artistName != null);
    }

    @Override
    protected boolean isCondensedAllowed() {
        // Condensed mode is refused only when a StickyHeaderAdapter is shown with no items; any
        // other adapter allows it.
        return !(getCurrentAdapter() instanceof StickyHeaderAdapter)
                || getCurrentAdapter().getItemCount() != 0;
    }

    @Override
    protected void showFlatAdapter(int position) {
        super.showFlatAdapter(position);
        // The delayed refresh lets the new flat view lay out before the playing row is selected
        // and its progress drawn.
        refreshPlaybackStateDelayed();
    }

    @Override
    protected int getSearchSectionType(AbstractDataArrayAdapter adapter) {
        // Artist search results go to section type 1 and every other result cluster to type 2.
        return adapter instanceof ArtistAdapter ? 1 : 2;
    }

    @Override
    protected void onAudioClicked(View view, int groupPosition, int clusterGroupPosition, DocumentItem item, DataArray dataArray) {
        try {
            if (item instanceof AudioDocumentItem) {
                String artistName = ((AudioDocumentItem) item).getSortAlbumArtist();

                // An empty sort album artist is replaced by the unknown-artist string, which
                // findAdapter compares against cluster names when no data array is given.
                if (TextUtils.isEmpty(artistName)) {
                    artistName = getResources().getString(R.string.unknown_artist);
                }

                if (musicAdapter != null && playbackManager != null) {
                    // Tapping the current track only toggles play and pause; a different track
                    // first clears the old adapter's selection.
                    if (item.equals(playbackManager.getCurrentAudioDocument())) {
                        playbackManager.togglePlayPause();
                        return;
                    } else {
                        musicAdapter.setSelectedPosition(-1);
                    }
                }

                // Looks up by the clicked data array first; the artist name is used only if that
                // array is null.
                musicAdapter = findAdapter(artistName, dataArray);

                if (musicAdapter != null && musicAdapter.isExpandable()) {
                    List<DocumentItem> items = Lists.newArrayList();
                    // Album rows before the click are skipped and each lowers selected by one, so
                    // selected becomes the clicked track's index in items. Example: children
                    // [Album A, t1, t2, Album B, t3], click at 4: both albums lie before it,
                    // selected = 4 - 2 = 2, and items = [t1, t2, t3] when the tracks are
                    // AudioDocumentItems, so index 2 is t3.
                    int selected = clusterGroupPosition;

                    List<DocumentItem> currentArtist = musicAdapter.getDataArray().getChildren();
                    currentDataArray = musicAdapter.getDataArray();

                    // Album rows before the clicked position shift the track index.
                    int index = 0;
                    for (DocumentItem documentItem : currentArtist) {
                        if (!(documentItem instanceof AudioAlbumItem)
                                || (index >= clusterGroupPosition)) {
                            if (documentItem instanceof AudioDocumentItem) {
                                items.add(documentItem);
                            }
                        } else {
                            selected--;
                        }
                        index++;
                    }

                    // For a single song search result only that song is played.
                    if (currentDataArray instanceof SearchResultsCluster
                            && ((SearchResultsCluster) currentDataArray).getAttribute() == MetadataKey.CONTENT_TITLE) {
                        items = Lists.newArrayList(item);
                        selected = 0;
                    }

                    // Report search result click, if appropriate.
                    final boolean hasNetwork = isShowingSearchResults();
                    if (hasNetwork) {
                        // The general case is to use ALBUM_ARTIST, but for search results the
                        // cluster's attribute is used.
                        MetadataKey attribute = MetadataKey.ALBUM_ARTIST;
                        if (currentDataArray instanceof SearchResultsCluster) {
                            attribute = ((SearchResultsCluster) currentDataArray).getAttribute();
                        }
                        SearchAnalyticsEvent.consumeSearchResult(AbstractAnalyticsEvent.Source
                                .fromCategoryGroup(getCategoryGroup()), item, attribute,
                                groupPosition);
                    }

                    // A failure to start playback is only logged by the catch below.
                    playbackManager.playList(items, selected);
                    // The selection uses the unadjusted clusterGroupPosition because the adapter's
                    // rows still include the album rows.
                    musicAdapter.setSelectedPosition(clusterGroupPosition);
                    refreshList();
                } else {
                    // No viable adapter, but we must still provide something to the user.
                    Toast.makeText(getActivity(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure in the click path, including a missing manager, ends here and
            // leaves playback unchanged.
            UpLog.warn(TAG, "Failed to play track.", e);
        }
    }

    @Override
    protected void refreshViewState() {
        super.refreshViewState();
        // Posting to the recycler view runs the refresh after the current layout pass, then waits
        // another REFRESH_DELAY_MS.
        getRecyclerView().post(new Runnable() {
            @Override
            public void run() {
                refreshPlaybackStateDelayed();
            }
        });
    }

    private void refreshPlaybackStateDelayed() {
        // The manager is read when the delayed task runs, so an unbind in between turns it into a
        // no-op.
        UiThreadHelper.getInstance().runDelayed(new Runnable() {
            @Override
            public void run() {
                if (playbackManager != null) {
                    onPlaybackStateChanged(playbackManager.getPlaybackState());
                }
            }
        }, REFRESH_DELAY_MS);
    }

    @Override
    protected AbstractDataArrayAdapter createClusterAdapter(SearchResultsCluster cluster, int baseAdapterId) {
        // Album-artist search clusters are converted to an ArtistCluster for an ArtistAdapter; any
        // other attribute gets a PlaylistAdapter.
        switch (cluster.getAttribute()) {
            case ALBUM_ARTIST:
                return new ArtistAdapter(getActivity(), ArtistCluster.fromSearchResults(cluster),
                        getItemSelectedListener(), baseAdapterId);
            default:
                return  new PlaylistAdapter(getActivity(), cluster,
                        getItemSelectedListener(), baseAdapterId);
        }
    }

    protected AbstractDataArray createMusicClusterArray() {
        return ClusterArray.all(CategoryGroup.MUSIC);
    }

    @Override
    protected void onItemsAdded(List items) {
        // The activity may be null here.
        if (getActivity() != null) {
            if (hasPendingArtistFilter()) {
                //filter to a specific artist
                int adapterId = 0;
                for (AbstractDataArray cluster : (List<AbstractDataArray>) ((AbstractDataArray) getDataArray()).getChildren()) {
                    if (cluster instanceof ArtistCluster) {
                        if (((ArtistCluster) cluster).getName().equals(artistName)) {
                            // Cleared before showFlatAdapter so the artist filter runs once;
                            // hasPendingArtistFilter then returns false. A match returns without
                            // calling super.onItemsAdded.
                            artistName = null;
                            showFlatAdapter(adapterId);
                            return;
                        }
                        adapterId++;
                    }
                }
            }
            // Reached when no filter is pending or no artist matched; an unmatched name stays
            // pending for the next call.
            super.onItemsAdded(items);
        }
    }

    @Override
    protected ArrayList<SectionAdapter> buildSections(List<Cluster> mergedClusters, int baseAdapterId) {
        ArrayList<SectionAdapter> sections = Lists.newArrayList();

        // Create the expandable list section adapters for card view.
        for (AbstractDataArray<?> cluster : mergedClusters) {
            if (cluster instanceof ArtistCluster) {
                ArtistCluster artistCluster = (ArtistCluster) cluster;
                ArtistAdapter artistAdapter = new ArtistAdapter(getActivity(), artistCluster,
                    getItemSelectedListener(), baseAdapterId);
                // The adapter listens to its cluster so later data changes in that artist show up
                // without rebuilding the sections.
                artistCluster.addOnDataChangedListener(artistAdapter.getDataChangedListener());
                artistAdapter.setSelectionEnabled(true);
                sections.add(artistAdapter);
                baseAdapterId++;
            }
        }
        return sections;
    }

    @Override
    public NavigationState getNavigationState() {
        // An empty path marks the top level of the music category.
        List<Node> path = Lists.newArrayList();
        return new NavigationState(path, CategoryGroup.MUSIC);
    }

    @Override
    protected DrilldownController.SearchType getSearchType() {
        return DrilldownController.SearchType.TEXT_SEARCH_ONLY;
    }

    @Override
    protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
        return AbstractAnalyticsEvent.ViewType.MUSIC_TOP;
    }

    @Override
    protected CategoryGroup getCategoryGroup() {
        return CategoryGroup.MUSIC;
    }

    @Override
    public String getTitleText() {
        return getResources().getString(
                R.string.drawer_menu_item_music);
    }

    @Override
    public int getMultiChoiceMode() {
        return 1;
    }

    protected boolean isPlaybackEnabled() {
        return true;
    }

    @Override
    protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
        return DrawerNavigationModelItem.Type.Music;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the receiver is registered and the service bound, since both paths end up
        // using the handler.
        handler = new PlaybackControlsHandler(this);

        // Register a broadcast receiver to listen to state changes, etc. from service
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_SEEK_COMPLETED");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_BUFFERING_UPDATE");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED");
        filter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE");

        // Local broadcasts reach only receivers in this app's process; onReceive acts on the
        // state, track-changed and close actions.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, filter);

        // Start service before binding.
        getActivity().startService(MediaPlaybackService.createIntent(getActivity()));

        getActivity().bindService(
            MediaPlaybackService.createIntent(getActivity()), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void loadFragment() {
        super.loadFragment();

        // Consider pending arguments for the music tab that the activity still holds.
        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            int musicTabPosition = getBottomBar().findPositionForTabWithId(R.id.tab_music);
            MainActivity mainActivity = (MainActivity) activity;
            Object[] pendingArgs = mainActivity.getPendingArgs().get(musicTabPosition);
            if ((pendingArgs) != null && (pendingArgs.length == 1)
                    && (pendingArgs[0] instanceof String)) {
                artistName = (String) pendingArgs[0];
                mainActivity.getPendingArgs().remove(musicTabPosition);
                // Note: #showFlatAdapter will be called from #onItemsAdded
                if (((AbstractDataArray)getDataArray()).hasLoadedChildren()) {
                    // Children are already loaded: hide scroller and show the adapter.
                    getScroller().setVisibility(View.GONE);
                    AbstractDataArray data = (AbstractDataArray)getDataArray();
                    RecyclerView.Adapter adapter = createAdapter(getActivity(), data, getItemSelectedListener());
                    setAdapter(adapter);
                    onItemsAdded(data.getChildren());
                }
            }
        }
    }

    @Override
    protected void unloadFragment() {
        // Undoes onActivityCreated in reverse: stop the progress loop, drop the receiver, unbind,
        // and forget the cached duration before the superclass unloads.
        handler.removeMessages(MSG_UPDATE_PROGRESS);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);

        if (isBound) {
            getActivity().unbindService(serviceConnection);
            isBound = false;
            cachedDuration = 0;
        }

        super.unloadFragment();
    }

    /**
     * Buffer percentage is scaled to per-mille with rounding: 37 gives 1000 * 37 / 100f + 0.5 =
     * 370.5, cast to 370. UNKNOWN leaves the display as it is.
     */
    private void updateProgressFromState(PlaybackState state) {
        if (playbackManager == null) {
            return;
        }

        if (state != PlaybackState.UNKNOWN) {
            updateProgress(playbackManager.getCurrentPosition(),
                    (int) (1000 * playbackManager.getBufferPercentage() / 100f + 0.5f), getCachedDuration());
        }
    }

    /**
     * Reselects the playing track in its adapter, redraws progress for the new state, and finally
     * passes the state to the adapter.
     */
    private void onPlaybackStateChanged(PlaybackState state) {
        // getResources needs an attached activity, and the state is read from a bound manager.
        if (getActivity() == null || playbackManager == null) {
            return;
        }

        // Clears any queued tick so at most one progress loop runs; only PLAYING starts a new one.
        handler.removeMessages(MSG_UPDATE_PROGRESS);
        if (playbackManager.getCurrentAudioDocument() != null) {
            String artistName = playbackManager.getCurrentAudioDocument().getSortAlbumArtist();
            artistName = (TextUtils.isEmpty(artistName)) ? getResources().getString(R.string.unknown_artist) : artistName;
            // currentDataArray comes from the last click; when it is null, findAdapter falls back
            // to matching the artist name.
            musicAdapter = findAdapter(artistName, currentDataArray);

            if (musicAdapter != null) {
                int selectedPosition = musicAdapter.indexOf(playbackManager.getCurrentAudioDocument());

                // indexOf returns a negative value when the track is not in this adapter, and the
                // selection is then left alone.
                if (selectedPosition >= 0) {
                    musicAdapter.setSelectedPosition(selectedPosition);
                }
            }
        }

        switch(state) {
            case LOADING:
                // A new track is loading, so the old duration is dropped and fetched again on the
                // next getCachedDuration.
                cachedDuration = 0;
                updateProgress(0, 0, 0);
                break;
            case PLAYING:
                final int percentBuffered = (int) (1000 * playbackManager.getBufferPercentage() / 100f + 0.5f);
                updateProgress(playbackManager.getCurrentPosition(), percentBuffered, 0);
                // The first tick runs at once; the handler then reschedules itself while the
                // player reports playing.
                handler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
                break;
            case PAUSED:
                // The paused view shows the real position against the full duration so the bar
                // stays where playback stopped.
                final int duration = (int) getCachedDuration();
                updateProgress(playbackManager.getCurrentPosition(),
                        (int) (1000 * playbackManager.getBufferPercentage() / 100f + 0.5f), duration);
                break;
            case STOPPED:
                updateProgress(0, (int) (1000 * playbackManager.getBufferPercentage() / 100f + 0.5f), 0);
                break;
            case ERROR:
                updateProgress(0, 0, 0);
                cachedDuration = 0;
                break;
        }

        if (musicAdapter != null) {
            musicAdapter.onPlaybackStateChanged(state);
        }
    }

    private final class MediaPlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED".equals(action)) {
                // The extra carries the PlaybackState ordinal; a missing extra maps to UNKNOWN.
                final PlaybackState state = PlaybackState.values()[intent.getIntExtra(
                    "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE",
                    PlaybackState.UNKNOWN.ordinal())];

                // Removed here as well because onPlaybackStateChanged returns early without an
                // activity or manager and would leave a tick queued.
                handler.removeMessages(MSG_UPDATE_PROGRESS);
                onPlaybackStateChanged(state);

                // if error state is reached, clear the selection
                if (state == PlaybackState.ERROR && getRecyclerView() != null && musicAdapter != null) {
                    musicAdapter.setSelectedPosition(-1);
                    refreshList();
                }

                // if exception message was provided, show error message in a toast
                final String exceptionMessage = intent.getStringExtra(
                        "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE_MESSAGE");
                if (!TextUtils.isEmpty(exceptionMessage)) {
                    Toast.makeText(context, exceptionMessage, Toast.LENGTH_LONG).show();
                }

            } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED".equals(action)) {
                // A missing index yields -1, which, as in the close branch, clears the selection.
                int selectedPosition = intent.getIntExtra(
                        "com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_TRACK_INDEX", -1);

                if (getRecyclerView() != null && musicAdapter != null) {
                    musicAdapter.setSelectedPosition(selectedPosition);
                    refreshList();
                }

            } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE".equals(action)) {
                if (getRecyclerView() != null && musicAdapter != null) {
                    musicAdapter.setSelectedPosition(-1);
                    refreshList();
                }
            }
        }
    }

    /**
     * Searches the sections only when a StickyHeaderAdapter is shown, unwrapping expandable cards.
     * With a data array it matches by equals and never by name; with null it matches a Cluster
     * whose name equals the artist name ignoring case. Returns null when nothing matches.
     */
    private AbstractMusicDataArrayAdapter findAdapter(String artistName, DataArray dataArray) {
        if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
            for (SectionAdapter section : ((StickyHeaderAdapter)getCurrentAdapter()).getSections()) {
                if (section instanceof ExpandableCardAdapter) {
                    section = ((ExpandableCardAdapter) section).getWrappedAdapter();
                }

                if (section instanceof AbstractMusicDataArrayAdapter) {
                    AbstractMusicDataArrayAdapter adapter = (AbstractMusicDataArrayAdapter) section;
                    DataArray adapterDataArray = adapter.getDataArray();

                    if (dataArray != null) {
                        if (dataArray.equals(adapterDataArray)) {
                            return adapter;
                        }
                    } else {
                        UpLog.warn(TAG, "ERROR: dataArray for finding music adapter was null, falling back to artist name");
                        if (adapterDataArray instanceof Cluster &&
                                ((Cluster) adapterDataArray).getName().equalsIgnoreCase(artistName)) {
                            return adapter;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Asks the service only while the cache holds 0 or less, so an unknown duration is queried
     * again on later calls. Callers must have a bound manager.
     */
    private long getCachedDuration() {
        if (cachedDuration <= 0) {
            cachedDuration = playbackManager.getDuration();
        }

        return cachedDuration;
    }

    /**
     * Millisecond values are truncated to whole seconds, for example 61999 ms becomes 61 s.
     * Nothing is drawn without a current adapter; only an ArtistAdapter gets the position, and the
     * visible playback row gets position and duration.
     */
    private void updateProgress(long position, int bufferPercentage, long duration) {
        final long progressPercentage;
        if (duration > 0) {
            progressPercentage = 1000 * position / duration;
        }

        final long positionSeconds = TimeUnit.MILLISECONDS.toSeconds(position);
        if (musicAdapter != null) {
            if (musicAdapter instanceof ArtistAdapter) {
                ((ArtistAdapter) musicAdapter).setPlayerPosition(positionSeconds);
            }
            PlaybackRowView playbackRow = getPlaybackRowView();

            if (playbackRow != null) {
                playbackRow.onProgress(positionSeconds, TimeUnit.MILLISECONDS.toSeconds(duration));
            }
        }
    }

    /**
     * The position from getPlaybackRowPosition is a child index among the visible rows, not an
     * adapter position.
     */
    private PlaybackRowView getPlaybackRowView() {
        int position = getPlaybackRowPosition();

        if (position != -1) {
            final View view = getRecyclerView().getChildAt(position);
            if (view instanceof PlaybackRowView) {
                return (PlaybackRowView) view;
            }
        }

        return null;
    }

    /**
     * Converts the playing track's adapter position into an index among the visible children.
     * Example: first visible 10 with 8 children gives last visible 17; a track at 13 returns 3,
     * and one at 20 returns -1.
     */
    private int getPlaybackRowPosition() {
        int firstVisible = getLayoutManager().findFirstVisibleItemPosition();
        int lastVisible = firstVisible + getRecyclerView().getChildCount() - 1;

        if (musicAdapter != null) {
            if (getCurrentAdapter() instanceof StickyHeaderAdapter) {
                StickyHeaderAdapter stickyHeaderAdapter =
                    (StickyHeaderAdapter) getCurrentAdapter();
                int selectedPositionInArtist = musicAdapter.indexOf(playbackManager.getCurrentAudioDocument());
                int clusterPosition = selectedPositionInArtist >= 0
                    ? stickyHeaderAdapter.getStartPosition(musicAdapter, selectedPositionInArtist)
                    : -1;
                if (clusterPosition >= firstVisible && clusterPosition <= lastVisible) {
                    return clusterPosition - firstVisible;
                }
            }
        }

        return -1;
    }

    /**
     * Holding the fragment through a WeakReference means queued messages do not keep a detached
     * fragment alive.
     */
    private static final class PlaybackControlsHandler extends Handler {
        private final WeakReference<MusicFragment> fragmentRef;

        public PlaybackControlsHandler(MusicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicFragment fragment = fragmentRef.get();

            // Returning without rescheduling ends the loop once the fragment or its activity is
            // gone.
            if (fragment == null || fragment.getActivity() == null) {
                UpLog.warn(TAG, "ArtistFragment is detached. Activity may have been destroyed.");
                return;
            }

            if (fragment.playbackManager == null) {
                UpLog.warn(TAG, "MediaPlaybackManager is not bound. Ignoring refresh.");
                return;
            }

            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:

                    long position = fragment.playbackManager.getCurrentPosition();
                    int buffer = (int) (1000 * fragment.playbackManager.getBufferPercentage() / 100f + 0.5f);
                    long duration = fragment.getCachedDuration();

                    fragment.updateProgress(position, buffer, duration);

                    // Schedule the next update at the next full second of playback.
                    int delayMillis = (int) (REFRESH_DELAY_MS - position % 1000);

                    // The loop continues only while playing; after a pause it restarts only when a
                    // PLAYING state arrives.
                    if (fragment.playbackManager.isPlaying()) {
                        sendEmptyMessageDelayed(MSG_UPDATE_PROGRESS, delayMillis);
                    }
                    break;
            }
        }
    }
}
