/*
 * Holds view clusters, either from a live query or from a fixed list given to fromList. Only the
 * live-query form subscribes. It registers for internal view update events and forwards each
 * updated cluster to the current subscriber, in addition to the parent's own subscription.
 */
package com.valvavan.skydroid.data;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.events.ViewEvent;

import java.util.List;

import valvavan.views.ViewQueryResult;

/**
 * A class that holds a array of ViewCluster obtained by a C++ living query.
 */
public class ViewClusterArray extends AbstractViewClusterArray<ViewCluster> {

  /**
   * Every internal update event is forwarded as a one-item result list, whichever cluster
   * published it; nothing happens while no subscriber is set.
   */
  private SkydroidEventListener<ViewEvent.ViewInternalUpdateEvent> viewClusterInternalUpdateListener =
      new SkydroidEventListener<ViewEvent.ViewInternalUpdateEvent>() {
        @Override
        public void onEvent(ViewEvent.ViewInternalUpdateEvent event) {
          QueryProxy.Subscriber<ViewCluster> subscriber = getSubscriber();
          if (subscriber != null) {
            subscriber.onResultsUpdated(Lists.newArrayList(event.getCluster()));
          }
        }
      };

  /**
   * True when the array was built without an item list, as the public constructor does.
   */
  private final boolean isLiveQueryBacked;

  public ViewClusterArray(boolean includeSharedByMe) {
    this(null, null, includeSharedByMe, ViewFilter.SHOW_NON_LINK_ONLY);
  }

  private ViewClusterArray(QueryResultToItemConverter<ViewCluster, ViewQueryResult> converter,
                           List<ViewCluster> items) {
    this(converter, items, false, ViewFilter.SHOW_NON_LINK_ONLY);
  }

  private ViewClusterArray(QueryResultToItemConverter<ViewCluster, ViewQueryResult> converter,
                           List<ViewCluster> items, boolean includeSharedByMe, ViewFilter viewFilter) {
    super(converter, items, includeSharedByMe, viewFilter);
    this.isLiveQueryBacked = items == null;
  }

  @Override
  public void subscribe(OnDataChangedListener onDataChangedListener) {
    // A list-backed array ignores subscribe entirely, so the given listener is not registered.
    if (isLiveQueryBacked) {
      SkydroidEventBus
              .getInstance()
              .registerWeak(viewClusterInternalUpdateListener,
                      ViewEvent.ViewInternalUpdateEvent.class);
      super.subscribe(onDataChangedListener);
    }
  }

  /**
   * Wraps a fixed list with no converter; the result never subscribes to updates.
   */
  public static ViewClusterArray fromList(List<ViewCluster> items) {
    return new ViewClusterArray(null, items);
  }
}
