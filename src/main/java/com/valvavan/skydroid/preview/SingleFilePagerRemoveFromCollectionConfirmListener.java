/*
 * Confirm action of the shared-collection removal dialog. A tap removes the captured item from the
 * captured cluster, then plays the removal animation on the pager reached through the parent
 * listener.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;

import valvavan.activityfeed.ActivityContext;

class SingleFilePagerRemoveFromCollectionConfirmListener implements View.OnClickListener {
  final SingleFilePagerRemoveFromCollectionClickListener parent;
  /**
   * The cluster and item are fixed when the dialog is built, so a tap acts on them even if the
   * pager has moved to another item since.
   */
  final ViewCluster cluster;
  final DocumentItem item;

  SingleFilePagerRemoveFromCollectionConfirmListener(SingleFilePagerRemoveFromCollectionClickListener parent, ViewCluster cluster, DocumentItem item) {
    this.parent = parent;
    this.cluster = cluster;
    this.item = item;
  }

  @Override
  public void onClick(View v) {
    // Removes the item from the cluster inside a session. The removal animation below starts after
    // doWithSession returns, whatever the callback did.
    SkydroidValvavan.doWithSession(
        (valvavan, ignore) -> {
          // The activity context always uses the FILE category, whatever the item's type.
          ActivityContext context = valvavan.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE);
          valvavan.getOperationsManager().removeDocumentsFromView(cluster, Lists.newArrayList(item), context);
          return null;
        });
    parent.pagerView.animateRemoval();
  }
}
