/*
 * Base event carrying a ViewId, with two nested subtypes: one for a change to a view's public flag
 * and one for an internal update. The bus collects listeners up the superclass chain, so a
 * listener registered for ViewEvent also receives both subtypes.
 */
package com.valvavan.skydroid.events;

import com.valvavan.skydroid.data.ViewCluster;

import valvavan.views.ViewId;

public class ViewEvent extends SkydroidEvent {

  private ViewId viewId;

  public ViewEvent(ViewId viewId) {
    this.viewId = viewId;
  }

  public ViewId getViewId() {
    return viewId;
  }

  /**
   * Event broadcast when a view changes 'public' state.
   */
  public static class ViewSetPublicEvent extends ViewEvent {
    /**
     * True when the view became public, false when it stopped being public.
     */
    private boolean publicFlag;

    public ViewSetPublicEvent(ViewId viewId, boolean publicFlag) {
      super(viewId);
      this.publicFlag = publicFlag;
    }

    public boolean getPublicFlag() {
      return publicFlag;
    }
  }

  /**
   * Event broadcast when a view changes internally.
   */
  public static class ViewInternalUpdateEvent extends ViewEvent {
    private ViewCluster cluster;

    public ViewInternalUpdateEvent(ViewCluster cluster) {
      // The cluster must not be null, because the view id is read from it before the field is set.
      super(cluster.getViewId());
      this.cluster = cluster;
    }

    public ViewCluster getCluster() {
      return cluster;
    }
  }

}
