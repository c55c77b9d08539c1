/*
 * Shows the recent-activity feed as a RecyclerView whose single ActivityFeedAdapter holds section
 * adapters: top sections (local upload progress, referral prompt, now-playing controls) followed
 * by one section per displayable activity cluster. Cluster data arrives through onItemsAdded,
 * onItemsUpdated and onItemsRemoved, which build, replace or remove section adapters and restore
 * cached expand states. Scrolling to the end of the list calls loadMore on the cluster array.
 * Playback state comes in from a bound media service and local broadcasts, and a handler that
 * holds the fragment weakly ticks the now-playing progress once a second while a track plays.
 * Sticky header taps expand or collapse sections; when the section has been scrolled past, the
 * collapse waits until a smooth scroll brings it back. Event-bus listeners, the broadcast receiver
 * and the service binding are set up in the lifecycle callbacks and released in onDestroyView or
 * unloadFragment.
 */
package com.valvavan.skydroid.activityfeed.fragment;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.adapter.ActivityFeedAdapter;
import com.valvavan.skydroid.activityfeed.adapter.CondensedActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.CondensedProgressActivityAdapter;
import com.valvavan.skydroid.activityfeed.adapter.LocalUploadAdapter;
import com.valvavan.skydroid.activityfeed.adapter.LocalUploadProgressPresenter;
import com.valvavan.skydroid.activityfeed.adapter.NowPlayingAdapter;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.model.ActivityClusterArray;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.activityfeed.view.CommentSeeMoreView;
import com.valvavan.skydroid.activityfeed.view.MusicControlView;
import com.valvavan.skydroid.activityfeed.view.ReferralPromptView;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ReferralAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DrawerNavigationModelItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.events.MultiSelectionModeEvent;
import com.valvavan.skydroid.events.NetworkOfflineEvent;
import com.valvavan.skydroid.events.SIVEvent;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.fragments.DataArrayFragment;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.onboarding.OnboardingManager;
import com.valvavan.skydroid.recycler.CardPaddingDecorator;
import com.valvavan.skydroid.recycler.ExpandableRowItemDecoration;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.recycler.StickyRecyclerHeadersDecorationCustom;
import com.valvavan.skydroid.recycler.StickyRecyclerHeadersTouchListenerCustom;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.sharing.fragment.ReferralPromptDisplayHelper;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.adapters.IExpandableAdapter;
import com.valvavan.skydroid.ui.adapters.PinnedHeaderAdapter;
import com.valvavan.skydroid.ui.adapters.SingleViewAdapter;
import com.valvavan.skydroid.ui.menu.LaunchImportOnClickListener;
import com.valvavan.skydroid.ui.onboarding.OnboardingAnalyticsOptedScreen;
import com.valvavan.skydroid.ui.onboarding.OnboardingModalWelcomeScreen;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import valvavan.activityfeed.ActivityType;
import valvavan.views.ViewId;
import valvavan.views.ViewType;

/**
 * Fragment that presents the feed of client side activity.
 *
 */
public class ActivityFeedFragment extends DataArrayFragment {
  private static final String TAG = "ActivityFeedFragment";

  /**
   * Message code that the playback handler both posts and clears; onDestroyView and a service
   * disconnect remove any queued one, so no tick runs after teardown.
   */
  private static final int MSG_REFRESH_PLAYBACK = 1;
  /**
   * Delay between progress ticks; at 1000 ms the shown whole-second position moves by about one
   * per tick.
   */
  private static final int REFRESH_INTERVAL_MS = 1000;

  /**
   * Receiver to get updates from the playback service.
   */
  private final class MediaPlaybackReceiver extends BroadcastReceiver {
    /**
     * Dispatches on the action string. A state change redraws the controls. A track change drops
     * the cached duration so the next getPlaybackDuration call reads it again from the manager. A
     * close rebuilds the top sections and clears the now-playing item. onActivityCreated registers
     * this receiver for exactly these five actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED".equals(action)) {
        // The state travels as an enum ordinal. When the extra is absent the UNKNOWN ordinal is
        // used, and updatePlaybackControls sends that to its default branch, which does nothing.
        MediaPlaybackService.PlaybackState playerState = MediaPlaybackService.PlaybackState.values()[intent.getIntExtra("com.valvavan.skydroid.service.MediaPlaybackService.EXTRA_MEDIA_PLAYER_STATE", MediaPlaybackService.PlaybackState.UNKNOWN.ordinal())];
        updatePlaybackControls(playerState);
      } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_SEEK_COMPLETED".equals(action)) {
      } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_BUFFERING_UPDATE".equals(action)) {
      } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED".equals(action)) {
        // Zero makes getPlaybackDuration fetch the new track's duration, because it only asks the
        // manager while the cache is zero or less.
        cachedDuration = 0;
        if (mediaPlaybackManager != null) {
          // refreshAdapters compares the manager's current audio document with the now-playing
          // adapter's item, so a new track makes it rebuild the top sections.
          refreshAdapters();
        }
      } else if ("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE".equals(action)) {
        if (mediaPlaybackManager != null) {
          refreshAdapters();
          // The rebuild only assigns a new now-playing adapter when the manager still reports a
          // current audio document, so the old adapter can remain in the field; its audio item is
          // cleared here.
          if (nowPlayingAdapter instanceof NowPlayingAdapter) {
            ((NowPlayingAdapter) nowPlayingAdapter).clearAudioItem();
          }
        }
      }
    }
  }
  /**
   * SyntheticAdapterEvent is for triggering the removal of adapters from the activity feed.
   */
  public static abstract class SyntheticAdapterEvent extends SkydroidEvent {}

  /**
   * Last first-visible position reported by onListScrolled. The header click handler compares it
   * with a section's start to choose between collapsing in place and scrolling first.
   */
  private int firstVisiblePosition;

  /**
   * Handler that periodically refreshes the playback controls while music is playing.
   */
  private static final class PlaybackControlsHandler extends Handler {
    /**
     * Held weakly so that a queued delayed message does not keep a destroyed fragment reachable;
     * handleMessage returns early once the reference is cleared.
     */
    private final WeakReference<ActivityFeedFragment> fragmentRef;

    public PlaybackControlsHandler(ActivityFeedFragment fragment) {
      this.fragmentRef = new WeakReference<>(fragment);
    }

    @Override
    public void handleMessage(Message msg) {
      final ActivityFeedFragment activityFeedFragment = this.fragmentRef.get();
      if (activityFeedFragment == null) {
        UpLog.warn(TAG, "ActivityFeedFragment is null. Fragment may have been destroyed.");
        return;
      }

      // Returning without posting again ends the tick chain; updatePlaybackControls restarts it on
      // the next PLAYING state.
      if (activityFeedFragment.nowPlayingAdapter == null) {
        UpLog.debug(TAG,
            "ActivityFeedFragment ongoing music control has not been created yet. Ignoring refresh.");
        return;
      }

      // A disconnect nulls the manager, so a tick that was already queued stops the chain here
      // instead of calling into a dead binder.
      if (activityFeedFragment.mediaPlaybackManager == null) {
        UpLog.debug(TAG, "MediaPlaybackManager is not bound. Ignoring refresh.");
        return;
      }

      switch (msg.what) {
        case MSG_REFRESH_PLAYBACK:
          // Drops any duplicate tick still queued, for example one posted by
          // updatePlaybackControls while this one was pending, so only one chain runs.
          removeMessages(MSG_REFRESH_PLAYBACK);
          long pos = activityFeedFragment.mediaPlaybackManager.getCurrentPosition();
          // Scales the buffered percentage to tenths of a percent and rounds it: 45 gives 45 *
          // 1000 / 100.0 + 0.5 = 450.5, which the cast truncates to 450.
          int percentage = (int) (activityFeedFragment.mediaPlaybackManager.getBufferPercentage() *
              1000 / 100.0f + 0.5f);

          activityFeedFragment.updateNowPlayingProgress(pos, percentage,
              activityFeedFragment.getPlaybackDuration());


          // trigger another update only if we're playing.
          pos = pos % 1000;
          // A paused or stopped player ends the chain here, and the next PLAYING state starts it
          // again.
          if (activityFeedFragment.mediaPlaybackManager.isPlaying()) {
            sendEmptyMessageDelayed(MSG_REFRESH_PLAYBACK,
                REFRESH_INTERVAL_MS);
          }
          break;
      }
    }
  }

  /**
   * Created in loadFragment and disposed in onDestroyView. createTopAdapters asks it whether an
   * upload is running, and its callback rebuilds the top sections through refreshAdapters.
   */
  private LocalUploadProgressPresenter localUploadPresenter;
  /**
   * Created for each new view in onViewCreated; it carries the progress ticks, and every user of
   * it removes MSG_REFRESH_PLAYBACK when playback monitoring has to stop.
   */
  private Handler playbackHandler;
  /**
   * Built once, because onViewCreated checks for null, and reused when the view is recreated. The
   * selection, network and keyboard listeners all act on this one instance.
   */
  private UpActionBarCustomView actionBarView;
  /**
   * Assigned in attachAdapterDecorations; adapterDataObserver clears its header cache on every
   * adapter change so headers follow the new positions.
   */
  private StickyRecyclerHeadersDecorationCustom headerDecoration;

  /**
   * Expand state keyed by a section adapter's hashCode. When createClusterAdapters or
   * updateAdapters builds an expandable adapter whose hashCode is already in the map, the stored
   * state is applied to it.
   */
  private Map<Integer, Boolean> expandedStates = Maps.newHashMap();
  /**
   * Cluster of the last clicked item. onItemClicked sets it, onFilePagerOpened clears it, and
   * getViewCluster turns it into view info in between.
   */
  private ActivityCluster selectedCluster;

  /**
   * The referral adapter is built once and reused until a HideReferralPromptEvent nulls it. A new
   * now-playing adapter is made by each rebuild of the top sections that finds a current audio
   * document.
   */
  private SectionAdapter referralPromptAdapter, nowPlayingAdapter;
  /**
   * Created lazily once and kept, and it only adds its sections to the top list while an upload is
   * running.
   */
  private LocalUploadAdapter localUploadAdapter;

  /**
   * Duration of the current track as reported by the manager. Zero or less means unknown, so the
   * next getPlaybackDuration call fetches it again.
   */
  private long cachedDuration = 0;
  /**
   * Seeded from bindService's result and set again on connection; onDestroyView unbinds only while
   * it is true.
   */
  private boolean serviceBound = false;
  /**
   * Guards maybeLoadMore so that only one loadMore request is in flight. onItemsAdded and
   * onDataError clear it.
   */
  private boolean loadingMore = false;

  /**
   * The expand states are cached and applied immediately because expanding is done with
   * a re-mapping of adapters.
   */
  private ExpandableCardAdapter.OnAdapterExpandedListener expandStateListener = new ExpandableCardAdapter.OnAdapterExpandedListener() {
    // Records the new state under the section's hashCode; createClusterAdapters and updateAdapters
    // read it back when they rebuild section adapters.
    @Override
    public void onExpanded(int hash) {
      expandedStates.put(hash, true);
    }

    @Override
    public void onCollapsed(int hash) {
      expandedStates.put(hash, false);
    }
  };

  /**
   * Swaps adapter types when a card is expanded or collapsed. Expanding a condensed section
   * replaces it with a full upload-or-copy card. Collapsing a full card whose cluster is
   * CONDENSED_EXPANDABLE or CONDENSED_PROGRESS replaces it with the matching condensed adapter.
   * Both swaps reuse the old section id.
   */
  private ExpandableCardAdapter.OnAdapterExpandedListener cardExpandListener = new ExpandableCardAdapter.OnAdapterExpandedListener() {
    @Override
    public void onExpanded(int hash) {
      // Only the composite feed adapter can look up sections by hash and replace them, so with any
      // other adapter a tap leaves the layout unchanged.
      if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
        SectionAdapter found = findSectionByHash(hash);
        if (found instanceof CondensedActivityAdapter ||
            found instanceof CondensedProgressActivityAdapter) {
          DataArray data = ((AbstractDataArrayAdapter) found).getDataArray();
          if (data instanceof ActivityCluster) {
            ExpandableCardAdapter newAdapter =  RecentActivityUtils.createUploadOrCopyAdapter(getActivity(), (ActivityCluster) data, found.getSectionId(), getItemSelectedListener(), this);
            // Marked expanded before it is inserted so the replacement opens straight away.
            // Passing this listener to the new card sends its later collapse back here.
            newAdapter.setExpanded(true);

            ((ActivityFeedAdapter) getCurrentAdapter()).replaceAdapter(newAdapter);
          }
        }
      }
    }

    @Override
    public void onCollapsed(int hash) {
      if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
        SectionAdapter found = findSectionByHash(hash);
        if (found instanceof ExpandableCardAdapter) {
          int index = found.getSectionId();
          DataArray data = ((ExpandableCardAdapter) found).getDataArray();
          if (data instanceof ActivityCluster) {
            // Clusters of any other UI type keep the expanded card when collapsed.
            if (ActivityCluster.UiType.CONDENSED_EXPANDABLE.equals(((ActivityCluster) data).getUiType())) {
              ((ActivityFeedAdapter) getCurrentAdapter()).replaceAdapter(RecentActivityUtils.createCondensedAdapter(getActivity(), (ActivityCluster) data, this, index));
            } else if (ActivityCluster.UiType.CONDENSED_PROGRESS.equals(((ActivityCluster) data).getUiType())) {
              ((ActivityFeedAdapter) getCurrentAdapter()).replaceAdapter(RecentActivityUtils.createCondensedProgressAdapter(getActivity(), (ActivityCluster) data, this, index));
            }
          }
        }
      }
    }

    // Scans the feed's sections in order and returns the first whose hashCode equals hash. Returns
    // null when nothing matches or the current adapter is not an ActivityFeedAdapter.
    private SectionAdapter findSectionByHash(int hash) {
      if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
        for (SectionAdapter section : ((ActivityFeedAdapter) getCurrentAdapter()).getSections()) {
          if (section.hashCode() == hash) {
            return section;
          }
        }
      }
      return null;
    }
  };

  /**
   * Registered in onViewCreated and unregistered in onDestroyView; it hides the keyboard when the
   * event reports that something is shown.
   */
  private final SkydroidEventListener<SIVEvent> shownListener = new SkydroidEventListener() {
    @Override
    public void onEvent(SkydroidEvent event) {
      handleSivEvent((SIVEvent) event);
    }

    public void handleSivEvent(SIVEvent event) {
      dismissKeyboard(event.getShown());
    }
  };

  /**
   * Registered in onViewCreated and unregistered in onDestroyView; it hides the keyboard when the
   * event reports that multi-selection mode is on.
   */
  private final SkydroidEventListener<MultiSelectionModeEvent> multiSelectionListener = new SkydroidEventListener() {
    @Override
    public void onEvent(SkydroidEvent event) {
      handleMultiSelectionEvent((MultiSelectionModeEvent) event);
    }

    public void handleMultiSelectionEvent(MultiSelectionModeEvent event) {
      dismissKeyboard(event.getMultiSelectionMode());
    }
  };


  /**
   * Registered with the local broadcast manager in onActivityCreated and unregistered in
   * onDestroyView.
   */
  private MediaPlaybackReceiver playbackReceiver = new MediaPlaybackReceiver();
  /**
   * Binder from the playback service. It is null before the connection and after a disconnect,
   * which is why each user checks it first.
   */
  private MediaPlaybackService.MediaPlaybackManager mediaPlaybackManager;
  /**
   * On connect it stores the manager, marks the service bound, and pushes the current state, so
   * the controls and the tick chain match a track that was already playing.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      UpLog.debug(TAG, "Disconnected from service.");
      // Stops ticking and clears the manager, so the handler skips it. The binding itself stays
      // until onDestroyView unbinds it.
      playbackHandler.removeMessages(MSG_REFRESH_PLAYBACK);
      mediaPlaybackManager = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      UpLog.debug(TAG, "Connected to service.");
      mediaPlaybackManager = ((MediaPlaybackService.MediaPlaybackManager) service);
      serviceBound = true;
      MediaPlaybackService.PlaybackState state = mediaPlaybackManager.getPlaybackState();
      updatePlaybackControls(state);
    }
  };

  /**
   * Adapter position of a section whose collapse is waiting for a smooth scroll to bring it to the
   * top; -1 means nothing is pending.
   */
  private int pendingExpandPosition = -1;
  /**
   * Header view whose arrow icon is updated when that deferred collapse runs.
   */
  private View pendingExpandView = null;

  /**
   * syntheticEventListener removes the referral section when it receives this event.
   */
  public static class HideReferralPromptEvent extends SyntheticAdapterEvent { }

  /**
   * Obtain the top list of adapters populated with such things as play info or referrals.
   *
   * @param context necessary to create views
   * @return list of top level adapters
   */
  private List<SectionAdapter> createTopAdapters(Context context) {

    List<SectionAdapter> adapters = Lists.newArrayList();

    // Built once and kept, so the same instance serves each rebuild. detachView runs whenever no
    // upload is in progress.
    if (localUploadAdapter == null) {
      localUploadAdapter = new LocalUploadAdapter(context, localUploadPresenter);
    }

    // Only a running upload contributes sections, and the adapter adds its own sections to the
    // list.
    if (localUploadPresenter.isUploading()) {
      localUploadAdapter.addToSections(adapters);
    } else {
      localUploadAdapter.detachView();
    }


    // The prompt view is built once. Each rebuild while the helper still allows the prompt adds
    // the same adapter again, registers the hide listener, and records a referral card view.
    if (ReferralPromptDisplayHelper.getInstance().shouldShowPrompt()) {

      if (referralPromptAdapter == null) {
        final ReferralPromptView referralPromptView = new ReferralPromptView(context);
        referralPromptAdapter =
            new SingleViewAdapter(-1, referralPromptView, new SingleViewAdapter.Delegate() {
              @Override public String getTitle() {
                return getString(R.string.referral_prompt_title);
              }

              @Override public boolean isVisible() {
                return true;
              }
            });
      }

      SkydroidEventBus.getInstance().register(syntheticEventListener, HideReferralPromptEvent.class);
      adapters.add(referralPromptAdapter);

      ReferralAnalytics.viewReferralFlowCard();
    }

    // A fresh now-playing adapter is made whenever there is a current audio document;
    // refreshAdapters skips this method when that document has not changed.
    if (mediaPlaybackManager != null && mediaPlaybackManager.getCurrentAudioDocument() != null) {
      nowPlayingAdapter = new NowPlayingAdapter(context, mediaPlaybackManager.getCurrentAudioDocument(), clusteredItemListener);
      adapters.add(nowPlayingAdapter);
      // The controls can only be drawn after the new section is laid out, so the playback state is
      // applied on the next global layout, and the listener then removes itself so it runs once.
      getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                          @Override
                                                                          public void onGlobalLayout() {
                                                                            updatePlaybackControls(mediaPlaybackManager.getPlaybackState());
                                                                            getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                          }
                                                                        });
    }


    return adapters;
  }

  /**
   * Returns the adapters necessary to display cluster information.
   */
  private List<SectionAdapter> createClusterAdapters (Context context, ActivityClusterArray clusters, SelectionHelper.OnClusteredItemSelectedListener selectionListener) {

    List<SectionAdapter> adapters = Lists.newArrayList();
    // Numbering starts after the top sections already in the feed: with two top sections, the
    // first displayed cluster gets index 2.
    int sectionIndex = 0;
    if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
      List<SectionAdapter> children = ((ActivityFeedAdapter) getCurrentAdapter()).getActivityAdapters();
      sectionIndex = children.size();
    }

    if (clusters.hasLoadedChildren()) {
      for (ActivityCluster cluster : clusters.getChildren()) {
        // Hidden clusters get no adapter and use up no index.
        if (cluster.shouldDisplay()) {
          AbstractDataArrayAdapter newAdapter = RecentActivityUtils.createAdapter(getActivity(), cluster, getItemSelectedListener(), sectionIndex, expandStateListener, cardExpandListener);
          sectionIndex++;
          if (newAdapter instanceof ExpandableCardAdapter) {
            // Reapplies an expand state recorded earlier under the same hashCode; with no entry
            // the adapter keeps its default.
            Boolean expanded = expandedStates.get(newAdapter.hashCode());
            if (expanded != null) {
              ((ExpandableCardAdapter)newAdapter).setExpanded(expanded);
            }
          }
          adapters.add(newAdapter);
        }
      }
    }
    return adapters;
  }

  /**
   * Registered from createTopAdapters and unregistered in onDestroyView.
   */
  private SkydroidEventListener<SyntheticAdapterEvent> syntheticEventListener = new SkydroidEventListener() {
    @Override public void onEvent(SkydroidEvent event) {
      handleSyntheticEvent((SyntheticAdapterEvent) event);
    }

    /**
     * Handle removing of adapter items, like removing the referral prompt view.
     *
     * @param event to be introspected.
     */
    public void handleSyntheticEvent(SyntheticAdapterEvent event) {
      // Removes the prompt once. Nulling the field lets a later rebuild create a new prompt
      // adapter if the helper still allows it.
      if (event instanceof HideReferralPromptEvent &&
          getCurrentAdapter() instanceof ActivityFeedAdapter &&
          referralPromptAdapter != null) {
        removeAdapter(referralPromptAdapter);
        referralPromptAdapter = null;
      }
    }
  };


  /**
   * Handed to the now-playing adapter. In selection mode a tap goes to the normal item listener;
   * otherwise a tap pauses the current track. Cluster and item selections are passed on when a
   * listener exists.
   */
  private SelectionHelper.OnClusteredItemSelectedListener clusteredItemListener = new SelectionHelper.OnClusteredItemSelectedListener() {
    @Override
    public void onItemSelectedInArray(View view, int position, int itemPosition, DocumentItem document, DataArray parentArray) {
      if (SelectionHelper.getInstance().isSelectionEnabled() && getItemSelectedListener() != null) {
        getItemSelectedListener().onItemSelectedInArray(view, position, itemPosition, document, parentArray);
      } else {
        if (mediaPlaybackManager != null && mediaPlaybackManager.getCurrentAudioDocument() != null) {
          mediaPlaybackManager.pause();
        }
      }
    }

    @Override
    public void onClusterSelected(int position, List<? extends DocumentItem> documents) {
      if (getItemSelectedListener() != null) {
        getItemSelectedListener().onClusterSelected(position, documents);
      }
    }

    @Override
    public void onItemSelected(View view, int clusterPosition, int itemPosition, DocumentItem item) {
      if (getItemSelectedListener() != null) {
        getItemSelectedListener().onItemSelected(view, clusterPosition, itemPosition, item);
      }
    }
  };

  /**
   * An adapter for the activity feed must include the decorators that
   * handle the expanding and collapsing.
   */
  @Override
  protected RecyclerView.Adapter createAdapter(Context context, DataArray data, final SelectionHelper.OnClusteredItemSelectedListener listener) {
    // The cast relies on data being the ActivityClusterArray that createDataArray produces for
    // this fragment.
    return createActivityFeedAdapter(context, (ActivityClusterArray) data, listener);
  }

  @Override
  protected DataArray createDataArray() {
    return createClusterArray();
  }

  /**
   * The refresh does nothing unless a feed adapter is already installed, because refreshAdapters
   * requires getCurrentAdapter to be an ActivityFeedAdapter.
   */
  protected ActivityClusterArray createClusterArray() {
    refreshAdapters();
    return new ActivityClusterArray();
  }

  /**
   * Lets the feed adapter scroll the list by a pixel delta.
   */
  private final ActivityFeedAdapter.ListViewScrollDelegate listViewScrollDelegate = (dx, dy) -> getRecyclerView().scrollBy(dx, dy);

  /**
   * Feed adapter is basically a basket for other adapters.
   */
  protected ActivityFeedAdapter createActivityFeedAdapter(Context context, ActivityClusterArray clusterArray, SelectionHelper.OnClusteredItemSelectedListener clusterSelectionListener) {
    // No sections are added here; refreshAdapters and updateAdapters fill the adapter later.
    ActivityFeedAdapter adapter = new ActivityFeedAdapter(getSkydroidActivity().getMultiChoiceManager(), Lists.newArrayList(), floatingHeaderClickListener, listViewScrollDelegate);
    attachAdapterDecorations(adapter);


    return adapter;
  }

  /**
   * Adds the row, padding and sticky-header decorations and a header touch listener to the
   * recycler view, and hooks up the observer that clears the header cache. Each call adds another
   * full set to the recycler view.
   */
  private void attachAdapterDecorations(ActivityFeedAdapter adapter) {
    getRecyclerView().addItemDecoration(new ExpandableRowItemDecoration(adapter));
    getRecyclerView().addItemDecoration(new CardPaddingDecorator(getContext(), adapter));

    headerDecoration = new StickyRecyclerHeadersDecorationCustom(adapter);
    getRecyclerView().addItemDecoration(headerDecoration);
    StickyRecyclerHeadersTouchListenerCustom touchListenerCustom =
        new StickyRecyclerHeadersTouchListenerCustom(getRecyclerView(), headerDecoration);


    // Taps on the drawn sticky header go to the same handler that handles floating header clicks.
    touchListenerCustom.setOnHeaderClickListener(new StickyRecyclerHeadersTouchListenerCustom.OnHeaderClickListener() {
      @Override
      public void onHeaderClick(View header, int position, long headerId) {
        if (floatingHeaderClickListener != null) {
          floatingHeaderClickListener.onHeaderClicked(header, position);
        }
      }
    });

    getRecyclerView().addOnItemTouchListener(touchListenerCustom);

    adapter.registerAdapterDataObserver(adapterDataObserver);
  }

  /**
   * Toggles the tapped section. A collapsed section expands in place. An expanded section
   * collapses in place when its start is at or below the first visible row. Otherwise the list
   * scrolls back to the section, and setPendingExpand leaves the collapse for onListScrolled.
   */
  private PinnedHeaderAdapter.OnFloatingHeaderClickedListener floatingHeaderClickListener =
      new PinnedHeaderAdapter.OnFloatingHeaderClickedListener() {
        @Override
        public void onHeaderClicked(View header, int position) {
          RecyclerView.Adapter adapter = getCurrentAdapter();
          if (adapter instanceof StickyHeaderAdapter) {
            StickyHeaderAdapter headerAdapter = (StickyHeaderAdapter) adapter;
            SectionAdapter section = headerAdapter.findSection(position);

            if (section instanceof NowPlayingAdapter) {
              // do nothing
              return;
            }

            if (section instanceof IExpandableAdapter) {
              final IExpandableAdapter expandableSection = (IExpandableAdapter) section;
              if (expandableSection.isExpanded()) {
                int sectionPosition = headerAdapter.getStartPosition(section, 0);
                // Example: with firstVisiblePosition 3 and a section starting at 5, the section
                // start is on screen, so the section collapses now.
                if (firstVisiblePosition <= sectionPosition) {
                  if (expandableSection.isExpanded()) {
                    expandableSection.collapse();
                    if (header instanceof UpActionBarCustomView) {
                      ((UpActionBarCustomView) header).setIcon(expandableSection.canExpand()? UpActionBarCustomView.ArrowGlyph.DOWN_ARROW: UpActionBarCustomView.ArrowGlyph.GONE);
                    }
                  }
                  return;
                }

                /* Scroll if we're going to be at the barely visible edge. */
                if (sectionPosition < (firstVisiblePosition - getResources().getInteger(R.integer.scrollToTopDistanceThreshold))) {
                  // When the section starts more than the threshold number of rows above the top,
                  // the list first jumps to the desired distance below the section start, so the
                  // smooth scroll that follows stays short.
                  getLayoutManager().scrollToPosition(sectionPosition + getResources().getInteger(R.integer.scrollToTopDesiredDistance));
                }
                // The collapse runs later in onListScrolled, once the section start becomes the
                // first visible row.
                setPendingExpand(header, sectionPosition);
              } else {
                // Collapsed sections expand without any scrolling, and the header arrow then
                // points up.
                expandableSection.expand();
                if (header instanceof UpActionBarCustomView) {
                  ((UpActionBarCustomView) header).setIcon(UpActionBarCustomView.ArrowGlyph.UP_ARROW);
                }
              }
            }
          }
        }

        @Override
        public void onHeaderLongClicked(View header, int position) {
        }
      };


  /**
   * Switches the action bar to its selection look and disables the import title while items are
   * selected.
   */
  @Override protected void onMultiSelectionStarted() {
    super.onMultiSelectionStarted();
    if (actionBarView != null) {
      actionBarView.setSelectionUI(true);
      actionBarView.setTitleViewEnabled(false);
    }
  }

  /**
   * Restores the normal action bar look and re-enables the title when selection ends.
   */
  @Override protected void onMultiSelectionEnded() {
    super.onMultiSelectionEnded();
    if (actionBarView != null) {
      actionBarView.setSelectionUI(false);
      actionBarView.setTitleViewEnabled(true);
    }
  }

  /**
   * Plays the tapped audio document, or pauses it if it is already playing.
   */
  @Override
  protected void onAudioClicked(View view, int itemPosition, int parentPosition, DocumentItem document, DataArray parent) {
    if (mediaPlaybackManager != null) {
      // A tap on the document already loaded pauses it. A different document, or a null one, is
      // passed to playDocument.
      if (document != null && document.equals(mediaPlaybackManager.getCurrentAudioDocument())) { // document playing is the same as document clicked.
        mediaPlaybackManager.pause();
      } else {
        try {
          mediaPlaybackManager.playDocument(document);
        } catch (RuntimeException e) {
          UpLog.error(TAG, "Error playing track : " + document.getName());
        }
      }
    }
  }

  /**
   * Manually create the datasource based on the cluster.
   */
  @Override
  protected void onPhotoClicked(View view, int itemPosition, int parentPosition, DocumentItem document, DataArray parent) {
    // The viewer gets only the cluster's photo and video items, so the index is looked up in that
    // filtered array. The viewer opens on comments when the tap came from a comment row or its
    // see-more view.
    DataArray sourceArray = ((ActivityCluster) parent).withCategory(CategoryGroup.PHOTOS_AND_VIDEOS.getUiCategory());
    boolean showComments = view instanceof CommentItemView || view instanceof CommentSeeMoreView;
    getFilePagerView().showWithComments(view, sourceArray.getChildren().indexOf(document), sourceArray, CategoryGroup.PHOTOS_AND_VIDEOS, showComments);
  }

  @Override
  protected void onMovieClicked(View view, int itemPosition, int parentPosition, DocumentItem document, DataArray parent) {
    // Movies use the same photo and video filter and category as photos.
    DataArray sourceArray = ((ActivityCluster) parent).withCategory(CategoryGroup.PHOTOS_AND_VIDEOS.getUiCategory());
    boolean showComments = view instanceof CommentItemView || view instanceof CommentSeeMoreView;
    getFilePagerView().showWithComments(view, sourceArray.getChildren().indexOf(document), sourceArray, CategoryGroup.PHOTOS_AND_VIDEOS, showComments);
  }


  @Override
  protected void onDocumentClicked(View view, int itemPosition, int parentPosition, DocumentItem document, DataArray parent) {
    // Documents are filtered by the documents category, and the index is looked up in that
    // filtered array.
    DataArray sourceArray = ((ActivityCluster) parent).withCategory(CategoryGroup.DOCUMENTS.getUiCategory());
    boolean showComments = view instanceof CommentItemView || view instanceof CommentSeeMoreView;
    getFilePagerView().showWithComments(view, sourceArray.getChildren().indexOf(document), sourceArray, CategoryGroup.DOCUMENTS, showComments);
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    super.onViewCreated(view, savedState);
    // Each view gets a new handler; onDestroyView already removed the ticks queued on the old one.
    playbackHandler = new PlaybackControlsHandler(this);

    // Kept across view recreations, so the listeners and option flags are set only the first time.
    if (actionBarView == null) {
      actionBarView = new UpActionBarCustomView(getActivity(), getSkydroidActivity().getMultiChoiceManager());

      actionBarView.setIcon(UpActionBarCustomView.ArrowGlyph.PLUS);
      actionBarView.setText(getString(R.string.menu_import));
      actionBarView.setOnTitleClickListener(new LaunchImportOnClickListener(getContext(), AbstractAnalyticsEvent.Source.ACTIVITY) {
        @Override
        public void onClick(View view) {
          if (SelectionHelper.getInstance().isSelectionEnabled()) {
            return; // don't launch import menu while selecting items.
          }
          super.onClick(view);
        }
      });

      // Full width, with the height taken from a dimension resource.
      actionBarView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.up)));
      actionBarView.setActionButtonOption(getSelectionFlags());
      actionBarView.showActionItem(getMultiChoiceBaseFlags());
      actionBarView.getContentContainer().setPadding(0, 0, 0, 0);
    }

    setMustacheView(actionBarView);

    // Matched by the unregister calls in onDestroyView.
    SkydroidEventBus.getInstance().register(shownListener, SIVEvent.class);
    SkydroidEventBus.getInstance().register(multiSelectionListener, MultiSelectionModeEvent.class);
  }

  @Override
  public UpActionBarCustomView getActionBarCustomView() {
    return actionBarView;
  }

  /**
   * Rebuilds the top sections unless the now-playing adapter already shows the manager's current
   * audio document, in which case only the progress needs updating. Does nothing before the feed
   * adapter exists or when the fragment has no activity.
   */
  private void refreshAdapters() {
    if (getCurrentAdapter() instanceof ActivityFeedAdapter && getActivity() != null) {
      if (nowPlayingAdapter instanceof NowPlayingAdapter
          && mediaPlaybackManager != null
          && mediaPlaybackManager.getCurrentAudioDocument() != null
          && mediaPlaybackManager.getCurrentAudioDocument().equals(((NowPlayingAdapter) nowPlayingAdapter).getAudioItem())) {
        /* skip creating the play adapters if things are the same - just update the control position */
      } else {
        // Replaces the whole top list, so the upload and referral sections are rebuilt along with
        // the now-playing one.
        List<SectionAdapter> playAdapters = createTopAdapters(getActivity());
        ((ActivityFeedAdapter) getCurrentAdapter()).setActivityAdapters(playAdapters);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle savedState) {
    super.onActivityCreated(savedState);

    // Only these five actions reach playbackReceiver, and onDestroyView unregisters it.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_STATE_CHANGED");
    intentFilter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_SEEK_COMPLETED");
    intentFilter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_BUFFERING_UPDATE");
    intentFilter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_TRACK_CHANGED");
    intentFilter.addAction("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_MEDIA_PLAYER_CLOSE");
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playbackReceiver, intentFilter);

    // Started as well as bound, so the service's lifetime does not depend on this fragment's
    // binding alone.
    getActivity().startService(MediaPlaybackService.createIntent(getActivity()));

    // bindService's result seeds serviceBound, so onDestroyView can unbind even if
    // onServiceConnected never ran.
    serviceBound = getActivity().bindService(MediaPlaybackService.createIntent(getActivity()), serviceConnection, Context.BIND_AUTO_CREATE);


    // While the terms flag is set a confirmation dialog appears. The listener passed with the
    // next-button label clears the flag, so the dialog returns on later creations until that
    // listener runs.
    if (SkydroidSettings.getInstance().isTosUpdated()) {
      AlertHelper.showConfirmationDialog(
          getActivity(), getString(R.string.settings_tos),
          getString(R.string.free_tier_tos),
          getString(R.string.next_button_label), null,
          view -> SkydroidSettings.getInstance().setTosUpdated(false),
          null);
    }
  }

  /**
   * Delegate for the welcome screen.
   *
   * @return a welcome delegate
   */
  public OnboardingModalWelcomeScreen.Delegate createWelcomeDelegate() {
    // While the screen shows, the action bar content is visible and legacy app-bar mode is off. On
    // hide, legacy mode is restored and the screen is removed from the root view's parent. The
    // screen's choice then either opens the shared collection through MainActivity or continues
    // onboarding.
    return new OnboardingModalWelcomeScreen.Delegate() {
      @Override
      public void onShowStarted() {
        getSkydroidActivity().showActionBarContent();
        getSkydroidActivity().setLegacyAppBarMode(false);
      }

      @Override
      public void onHidden(OnboardingModalWelcomeScreen view) {

        getSkydroidActivity().hideActionBarContent();
        getSkydroidActivity().setLegacyAppBarMode(true);

        // The screen is removed only when the root view's parent is a ViewGroup.
        if (getRootView().getParent() instanceof ViewGroup) {
          ((ViewGroup) getRootView().getParent()).removeView(view);
        }
        if (view.isShowSharedStuffFirst()) {
          FragmentActivity activity = getActivity();
          if (activity instanceof MainActivity) {
            ((MainActivity) activity).showCollection((ViewCluster)null);
          }
        } else {
          OnboardingManager.getInstance().showOnboarding(ActivityFeedFragment.this);
        }
      }
    };
  }

  /**
   * Delegate for the analytics screen.
   *
   * @return a analytics delegate
   */
  public OnboardingAnalyticsOptedScreen.Delegate createAnalyticsDelegate() {
    // Same show and hide handling as the welcome delegate, except that hiding always continues
    // onboarding.
    return new OnboardingAnalyticsOptedScreen.Delegate() {
      @Override
      public void onShowStarted() {
        getSkydroidActivity().showActionBarContent();
        getSkydroidActivity().setLegacyAppBarMode(false);
      }

      @Override
      public void onHidden(OnboardingAnalyticsOptedScreen view) {

        getSkydroidActivity().hideActionBarContent();
        getSkydroidActivity().setLegacyAppBarMode(true);

        if (getRootView().getParent() instanceof ViewGroup) {
          ((ViewGroup) getRootView().getParent()).removeView(view);
        }

        OnboardingManager.getInstance().showOnboarding(ActivityFeedFragment.this);
      }
    };
  }



  @Override
  public void onResume() {
    super.onResume();
    // Notifications stored in settings are cancelled every time the feed resumes.
    clearNotifications();
  }

  @Override public void loadFragment() {
    super.loadFragment();
    // The presenter's callback rebuilds the top sections, and refreshAdapters also runs once here
    // so the current upload state shows straight away.
    localUploadPresenter = new LocalUploadProgressPresenter(getContext(), uploading -> refreshAdapters());
    refreshAdapters();
    // Weak registration paired with unregisterWeak in unloadFragment. The asynchronous publish of
    // the current connectivity sets the title's enabled state at once.
    SkydroidEventBus.getInstance().registerWeak(networkOfflineListener, NetworkOfflineEvent.class);
    SkydroidEventBus.getInstance().publishAsync(new NetworkOfflineEvent(!NetworkStateReceiver.isNetworkConnected(getContext())));
  }

  @Override protected void unloadFragment() {
    // Unregistered before the base class unloads.
    SkydroidEventBus.getInstance().unregisterWeak(networkOfflineListener, NetworkOfflineEvent.class);
    super.unloadFragment();
  }

  @Override
  public void onDestroyView() {
    // Ticks are removed first, so no queued message updates views that are being torn down.
    playbackHandler.removeMessages(MSG_REFRESH_PLAYBACK);
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(playbackReceiver);
    // Unbinds only while bound. Resetting cachedDuration makes the next binding fetch the duration
    // again.
    if (serviceBound) {
      getActivity().unbindService(serviceConnection);
      serviceBound = false;
      cachedDuration = 0;
    }

    if (localUploadPresenter != null) {
      localUploadPresenter.dispose();
    }

    // Matches the registrations made in createTopAdapters and onViewCreated.
    SkydroidEventBus.getInstance().unregister(syntheticEventListener, HideReferralPromptEvent.class);
    SkydroidEventBus.getInstance().unregister(shownListener, SIVEvent.class);
    SkydroidEventBus.getInstance().unregister(multiSelectionListener, MultiSelectionModeEvent.class);

    // Sections are cleared from the sticky-header adapter before the base teardown runs.
    if (getCurrentAdapter() != null && getCurrentAdapter() instanceof StickyHeaderAdapter) {
      ((StickyHeaderAdapter) getCurrentAdapter()).clearSections();
    }
    super.onDestroyView();
  }

  @Override
  protected void onListScrolled(RecyclerView view, int dx, int dy, int firstVisibleItemPosition, int lastVisibleItemPosition, int visibleItemCount, int totalItemCount) {
    // Stored for the header click handler, which compares it with section starts.
    firstVisiblePosition = firstVisibleItemPosition;

    // The deferred collapse fires when the smooth scroll from setPendingExpand brings the section
    // start to the first visible row. It runs 100 ms later, then sets the header arrow to down or
    // hides it, depending on canExpand.
    if (firstVisibleItemPosition != -1 && firstVisibleItemPosition == pendingExpandPosition) {
      RecyclerView.Adapter adapter = getCurrentAdapter();
      if (adapter instanceof StickyHeaderAdapter) {
        SectionAdapter found = ((StickyHeaderAdapter) adapter).findSection(pendingExpandPosition);

        if (found instanceof IExpandableAdapter) {
          final IExpandableAdapter expandable = (IExpandableAdapter) found;
          if (expandable.isExpanded()) {
            getRecyclerView().postDelayed(new Runnable() {
              @Override
              public void run() {
                expandable.collapse();
                if (pendingExpandView instanceof UpActionBarCustomView) {
                  if (expandable.canExpand()) {
                    ((UpActionBarCustomView) pendingExpandView).setIcon(UpActionBarCustomView.ArrowGlyph.DOWN_ARROW);
                  } else {
                    ((UpActionBarCustomView) pendingExpandView).setIcon(UpActionBarCustomView.ArrowGlyph.GONE);
                  }
                  pendingExpandView = null;
                }
              }
            }, 100);
          }
        }
      }
      // Once matched, the request is cleared even when the section is not expandable or is already
      // collapsed, so it fires at most once.
      pendingExpandPosition = -1;
    }

    // Load more activities when we near the end of the list
    maybeLoadMore(
            firstVisibleItemPosition, lastVisibleItemPosition, visibleItemCount, totalItemCount);
  }

  /**
   * Requests the next page when the last visible row is the final item; for example, 20 items with
   * last visible position 19 trigger it. A first position of -1 means nothing is laid out, and
   * that case is skipped. loadingMore blocks further requests until onItemsAdded or onDataError
   * clears it.
   */
  private void maybeLoadMore(
          int firstVisibleItemPosition,
          int lastVisibleItemPosition,
          int visibleItemCount,
          int totalItemCount) {
    if (firstVisibleItemPosition >= 0 && lastVisibleItemPosition >= (totalItemCount - 1) && !loadingMore) {
      loadingMore = true;
      UpLog.verbose(TAG, "LOAD MORE");
      ((ActivityClusterArray) getDataArray()).loadMore();
    }
  }

  /**
   * Records the section and header for the collapse that onListScrolled performs, then
   * smooth-scrolls to the section start.
   */
  public void setPendingExpand(View headerRoot, int sectionPosition) {
    pendingExpandPosition = sectionPosition;
    pendingExpandView = headerRoot;
    getRecyclerView().smoothScrollToPosition(pendingExpandPosition);
  }

  @Override
  public String getTitleText() {
    return getResources().getString(R.string.drawer_menu_item_recent_activity);
  }

  @Override
  protected DrawerNavigationModelItem.Type getDefaultNavigationType() {
    return DrawerNavigationModelItem.Type.Recents;
  }

  @Override
  protected void onItemsAdded (List items) {
    UpLog.debug(TAG, "onDataLoadedSuccess: listSize: " + items.size());

    // Cleared first so that the maybeLoadMore check below can request another page.
    loadingMore = false;
    if (!items.isEmpty()) {
      UpLog.debug(TAG, ", item[0]:" + items.get(0));
    }

    if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
      updateAdapters((ActivityClusterArray) getDataArray());
    }

    // Checks again using fully visible rows. If the new page still does not reach past the screen,
    // the next page is requested at once: 5 items all fully visible give last 4, which equals
    // total minus 1.
    LinearLayoutManager llm = getLayoutManager();
    if (llm != null) {
      int firstVisible = llm.findFirstCompletelyVisibleItemPosition();
      int lastVisible = llm.findLastCompletelyVisibleItemPosition();
      int visibleCount = lastVisible - firstVisible + 1;
      int totalItems = llm.getItemCount();
      maybeLoadMore(firstVisible, lastVisible, visibleCount, totalItems);
    }
  }

  /**
   * Clearing the flag lets the next scroll try loadMore again.
   */
  @Override protected void onDataError (Exception e) {
    UpLog.warn(TAG, "onDataLoadedError", e);
    loadingMore = false;
  }

  /**
   * With the feed adapter, updates go through updateAdapters; any other adapter uses the base
   * behaviour.
   */
  @Override
  protected void onItemsUpdated (List items) {
    if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
      updateAdapters((ActivityClusterArray) getDataArray());
    } else {
      super.onItemsUpdated(items);
    }
  }


  /**
   * This needs to remove the adapter, not just the range.
   * @param items the removed clusters.
   */
  protected void onItemsRemoved(List items) {
    RecyclerView.Adapter adapter = getCurrentAdapter();

    if (adapter instanceof ActivityFeedAdapter) {
      ActivityFeedAdapter activityFeedAdapter = (ActivityFeedAdapter) adapter;
      List<SectionAdapter> existingSections = activityFeedAdapter.getSections();

      // For each removed cluster, the first section whose data array equals it is removed and the
      // scan stops. Items that are not clusters are ignored.
      for (Object item : items) {
        if (item instanceof ActivityCluster) {
          for (SectionAdapter section : existingSections) {
            if (section instanceof AbstractDataArrayAdapter) {
              if (item.equals(((AbstractDataArrayAdapter) section).getDataArray())) {
                activityFeedAdapter.removeSection(section);
                break;
              }
            }
          }
        }
      }
    }
  }

  /**
   * The first load appends adapters for all displayable clusters. Later loads build an adapter for
   * each displayable cluster, insert or update it by position, and then reload the top sections.
   * An ONBOARDING cluster enables auto-load: on the first load only when it is the last child, on
   * later loads when it is hidden.
   */
  private void updateAdapters (ActivityClusterArray itemArray) {
    ActivityFeedAdapter activityFeedAdapter = (ActivityFeedAdapter) this.getCurrentAdapter();

    List<SectionAdapter> existingAdapters = activityFeedAdapter.getSections();
    List<DataArray> changeClusters = new ArrayList<>();
    for (SectionAdapter adapter : existingAdapters) {
      if (adapter instanceof AbstractDataArrayAdapter) {
        changeClusters.add(((AbstractDataArrayAdapter) adapter).getDataArray());
      }
    }

    // No section is backed by a data array yet, which marks this as the first load.
    if (changeClusters.isEmpty()) {
      activityFeedAdapter.appendAdapters(createClusterAdapters(getActivity(), itemArray, getItemSelectedListener()));

      List<ActivityCluster> children = itemArray.getChildren();
      if (children != null && children.size() > 0) {
        ActivityCluster last = children.get(children.size() - 1);
        // On the first load only the last child is checked for onboarding.
        if (last.getActivityType() == ActivityType.ONBOARDING) {
          activityFeedAdapter.setAutoLoadEnabled(true);
        }
      }
    } else {
      // Later loads update each cluster in place, numbering displayed clusters after the top
      // adapters as the first load does; the target position counts displayed clusters only,
      // since insertOrUpdateAdapter adds the top adapters' offset. Hidden onboarding clusters
      // still enable auto-load.
      int topCount = activityFeedAdapter.getActivityAdapters().size();
      // Example: with 2 top sections, the first displayed cluster gets section index 2 and target
      // position 0, and the next gets 3 and 1.
      int sectionIndex = topCount;
      for (int i=0; i<itemArray.childrenCount(); i++) {
        ActivityCluster cluster = itemArray.getDataItem(i);
        if (cluster.shouldDisplay()) {
          AbstractDataArrayAdapter newAdapter = RecentActivityUtils.createAdapter(getActivity(), cluster, getItemSelectedListener(), sectionIndex, expandStateListener, cardExpandListener);
          if (newAdapter instanceof ExpandableCardAdapter) {
            Boolean expanded = expandedStates.get(newAdapter.hashCode());
            if (expanded != null) {
              ((ExpandableCardAdapter)newAdapter).setExpanded(expanded);
            }
          }
          activityFeedAdapter.insertOrUpdateAdapter(newAdapter, sectionIndex - topCount);
          sectionIndex++;
        } else if (cluster.getActivityType() == ActivityType.ONBOARDING) {
          activityFeedAdapter.setAutoLoadEnabled(true);
        }
      }
      ((ActivityFeedAdapter)getCurrentAdapter()).loadTopAdapters();
    }
  }

  /**
   * Refreshes the playback controls.
   * @param state the current playback state
   */
  private void updatePlaybackControls(MediaPlaybackService.PlaybackState state) {
    // Only PLAYING starts the tick chain. PAUSED and STOPPED draw one final state, with STOPPED
    // showing position 0, and other states do nothing. Without a manager the call does nothing.
    UpLog.debug(TAG, "updatePlaybackControls: state=" + state);

    // Filled from the manager when not yet known; the same value is passed to every progress
    // update below.
    long duration = getPlaybackDuration();

    if (mediaPlaybackManager != null) {
     switch (state) {
        case PLAYING:
          // set progress
          int bufferPos = (int) (mediaPlaybackManager.getBufferPercentage() * 1000 / 100.0f + 0.5f);
          updateNowPlayingProgress(mediaPlaybackManager.getCurrentPosition(), bufferPos, duration);
          // Start ticking the seek bar
          playbackHandler.sendEmptyMessage(MSG_REFRESH_PLAYBACK);

          break;
        case PAUSED:
          // set progress
          bufferPos = (int) (mediaPlaybackManager.getBufferPercentage() * 1000 / 100.0f + 0.5f);
          updateNowPlayingProgress(mediaPlaybackManager.getCurrentPosition(), bufferPos, duration);
          // stop ticking the seek bar
          break;
        case STOPPED:
          bufferPos = (int) (mediaPlaybackManager.getBufferPercentage() * 1000 / 100.0f + 0.5f);
          updateNowPlayingProgress(0, bufferPos, duration);
          // stop ticking
          break;
        default: // noop
          break;
      }
    }
  }

  /**
   * Asks the manager only while the cache is zero or less, so a manager that reports 0 is asked
   * again on each call. Without a manager it returns the cached value, which may be 0.
   */
  private long getPlaybackDuration() {
    if (cachedDuration <= 0) {
      if (mediaPlaybackManager != null) {
        cachedDuration = mediaPlaybackManager.getDuration();
      }
    }
    return cachedDuration;
  }

  /**
   * Right now just updates the music controls view.
   *
   * @param position of played position in ms.
   */
  private void updateNowPlayingProgress(long position, int bufferPosition, long duration) {
    // The adapter and the view both take the given position and truncate it to whole
    // seconds, so 65999 ms shows as 65 s.
    if (this.nowPlayingAdapter instanceof NowPlayingAdapter) {
      ((NowPlayingAdapter) this.nowPlayingAdapter).setPlaybackPosition(TimeUnit.MILLISECONDS.toSeconds(position));
      // If there is a view that corresponds to the ongoing music control, refresh just the view.
      MusicControlView view = findMusicControlView();
      // Only the laid-out control view is updated directly. When the view is off screen, only the
      // adapter's stored position changes.
      if (view != null) {
        view.updatePlaybackState(mediaPlaybackManager.getPlaybackState(), TimeUnit.MILLISECONDS.toSeconds(position), TimeUnit.MILLISECONDS.toSeconds(getPlaybackDuration()));
      }
    } else { // Otherwise, refresh the adapters.
      // Without a now-playing adapter the top sections are rebuilt, which creates one if a current
      // track exists.
      refreshAdapters();
    }
  }


  /**
   * Obtain the proper corresponding music control holder view.
   *
   * @return view that controls playback or null if not found.
   */
  private MusicControlView findMusicControlView() {
    // getChildAt counts laid-out children rather than adapter positions, so the helper returns an
    // offset from the first visible row.
    final int position = findMusicControlPosition();
    if (position != -1) {
      View view = getRecyclerView().getChildAt(position);
      return view instanceof MusicControlView ? (MusicControlView) view : null;
    } else {
      return null;
    }
  }


  /**
   * Method that makes sure the mapped view position from the global adapter matches the list view
   * element position.
   *
   * @return position
   */
  private int findMusicControlPosition() {
    // Visible window in adapter positions: with first 10 and 6 children, last is 15.
    int first = ((LinearLayoutManager) getRecyclerView().getLayoutManager()).findFirstVisibleItemPosition();
    int last = first + getRecyclerView().getChildCount() - 1;

    if (nowPlayingAdapter instanceof NowPlayingAdapter && mediaPlaybackManager.getCurrentAudioDocument() != null) {
      // The row of the current track is located through getItemSpan and mapped to a feed position.
      // A negative span leaves mappedIndex at -1, which falls outside the window whenever a row is
      // visible.
      int headerIndex = ((NowPlayingAdapter) nowPlayingAdapter).getItemSpan(mediaPlaybackManager.getCurrentAudioDocument());
      int mappedIndex = -1;
      if (headerIndex >= 0) {
        mappedIndex = ((StickyHeaderAdapter) getCurrentAdapter()).getStartPosition(nowPlayingAdapter, headerIndex);
      }
      if (mappedIndex < first || mappedIndex > last) {
        return -1;
      } else {
        // Example: mapped position 12 with first 10 gives child index 2.
        return mappedIndex - first;
      }
    }

    return -1;
  }

  private void dismissKeyboard(boolean dismiss) {
    if (dismiss) {
      KeyboardHelper.hideKeyboard(actionBarView);
    }
  }

  @Override
  protected AbstractAnalyticsEvent.ViewType getAnalyticsViewType() {
    return AbstractAnalyticsEvent.ViewType.ACTIVITY_FEED;
  }

  @Override
  protected CategoryGroup getCategoryGroup() {
    return CategoryGroup.ACTIVITY;
  }

  /**
   * Runs the base subscription but always reports false to the caller.
   */
  @Override
  public boolean subscribeToDataArray() {
    super.subscribeToDataArray();
    return false;
  }

  /**
   * Takes the base flags and clears the single bit 0x100000.
   */
  @Override
  public int getMultiChoiceFlags() {
    int flags = super.getMultiChoiceFlags();
    flags &= ~0x100000;
    return flags;
  }

  /**
   * A shared view cluster gets a fixed mode value; otherwise the base class decides.
   * getViewCluster is non-null only while a clicked cluster is stored.
   */
  @Override
  protected int getPagerMode() {
    ViewCluster cluster = getViewCluster();
    if (cluster != null && cluster.isShared()) {
      return 524288;
    }
    return super.getPagerMode();
  }

  /**
   * A cluster that is not HOME gets one of two constants depending on whether it is shared; no
   * cluster, or a HOME cluster, gets a third.
   */
  @Override
  protected int getPagerActions() {
    ViewCluster cluster = getViewCluster();
    if (cluster != null && cluster.getType() != ViewType.HOME) {
      return cluster.isShared() ? 6459397 : 6459396;
    }

    return 6524932;
  }

  /**
   * Passed to showActionItem in onViewCreated.
   */
  public int getMultiChoiceBaseFlags() {
    return 3145860;
  }

  @Override
  protected void onItemClicked(View view, int itemPosition, int parentPosition, DocumentItem document, DataArray parent) {
    if (parent instanceof ActivityCluster) {
      // The cluster is stored before super handles the click, so getViewCluster can already
      // resolve it. onFilePagerOpened clears it.
      this.selectedCluster = (ActivityCluster) parent;
    }

    super.onItemClicked(view, itemPosition, parentPosition, document, parent);
  }


  @Override
  protected void onFilePagerOpened() {
    // Cleared after super returns, so the cluster stays available for the whole base call.
    super.onFilePagerOpened();
    this.selectedCluster = null;
  }

  /**
   * The selected cluster is an activity feed activity cluster which must be mapped to the
   * corresponding view info object.
   */
  @Override
  protected ViewCluster getViewCluster() {
    // Looks up cached view info for the cluster's view id inside a session. Returns null when no
    // cluster is selected or the cache has no entry.
    if (selectedCluster != null) {
      return SkydroidValvavan.doWithSession((session, args) -> {
        ViewId viewId = selectedCluster.getViewId();
        ViewInfoItem viewInfoItem = session.getViewInfoCache().getViewInfo(viewId);
        return viewInfoItem != null ? ViewCluster.createFromViewInfo(viewInfoItem) : null;
      });
    }
    return null;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // After 300 ms on the animation timeline, each laid-out condensed cluster view recomputes its
    // photo container width for the new configuration. findViewByPosition returns null for
    // positions that are not laid out, so those positions are skipped.
    if (getCurrentAdapter() instanceof ActivityFeedAdapter) {
      getRecyclerView().postOnAnimationDelayed(new Runnable() {
        @Override
        public void run() {
          for (int i=0;i<getCurrentAdapter().getItemCount();i++) {
            View view = getLayoutManager().findViewByPosition(i);

            if (view instanceof CondensedClusterView) {
              ((CondensedClusterView)view).updatePhotoContainerWidth(getCategoryGroup());
            }
          }
        }
      }, 300);
    }
  }

  /**
   * Removes the section from both the top adapter list and the section list, detaches its header,
   * then redraws the whole feed.
   */
  private void removeAdapter(SectionAdapter sectionAdapter) {
    if (getCurrentAdapter() instanceof ActivityFeedAdapter && sectionAdapter != null) {
      ActivityFeedAdapter activityFeedAdapter = (ActivityFeedAdapter) getCurrentAdapter();
      activityFeedAdapter.getActivityAdapters().remove(sectionAdapter);
      activityFeedAdapter.getSections().remove(sectionAdapter);
      sectionAdapter.clearHeaderAdapter();
      activityFeedAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected boolean isDataEmpty() {
    return false;
  }

  /**
   * Observer for clearing the header since the header is kept in sync.
   */
  private RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver() {
    // Any change, whether content, insert, remove or move, clears the sticky header cache so
    // headers are recomputed for the new positions.
    @Override
    public void onChanged() {
      UpLog.verbose(TAG, "onChanged");
      headerDecoration.clearHeaderCache();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      UpLog.verbose(TAG, "onItemRangeChanged : " + positionStart);
      headerDecoration.clearHeaderCache();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      UpLog.verbose(TAG, "items inserted " + positionStart);
      headerDecoration.clearHeaderCache();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      UpLog.verbose(TAG, "items removed " + positionStart);
      headerDecoration.clearHeaderCache();
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      headerDecoration.clearHeaderCache();
    }
  };

  /**
   * Cancels the notifications whose ids were stored in the settings.
   */
  private void clearNotifications() {
    // Ids come back as strings and are parsed to ints for NotificationManager.cancel; a null or
    // empty set cancels nothing.
    Context context = getActivity();

    Set<String> notificationIds = SkydroidSettings.getInstance().drainStoreNotifications();
    if (notificationIds != null && notificationIds.size() > 0) {
      NotificationManager notificationManager =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      for (String notificationId : notificationIds) {
        notificationManager.cancel(Integer.valueOf(notificationId));
      }
    }
  }


  /**
   * Disables the title view while the network is offline.
   */
  private SkydroidEventListener<NetworkOfflineEvent> networkOfflineListener = new SkydroidEventListener() {
    @Override
    public void onEvent(SkydroidEvent event) {
      handleNetworkOffline((NetworkOfflineEvent) event);
    }

    public void handleNetworkOffline(NetworkOfflineEvent event) {
      if (actionBarView != null) {
        // The title is disabled while offline and enabled again when an online event arrives.
        actionBarView.setTitleViewEnabled(!event.getOffline());
      }
    }
  };

}
