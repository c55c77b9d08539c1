/*
 * Hides the current item through the active session's operations manager. The item's type category
 * is mapped to an activity-feed file category, which goes into a share context built with 0L, 0L
 * and true.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;

import valvavan.activityfeed.ActivityContext;

class SingleFilePagerHideClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerHideClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    DocumentItem item = pagerView.getCurrentDocumentItem();
    ActivityContext.FileCategory category = ActivityContext.toFileCategory(item.getTypeCategory());
    // The item and its category are read before the session callback runs, so the lambda acts on
    // the item that was current at click time.
    SkydroidValvavan.doWithSession(
        (valvavan, ignore) -> {
          valvavan.getOperationsManager()
              .hideItem(item.getViewId(), item.getUpDocument(),
                  valvavan.getActivityContextFactory().createShare(category, 0L, 0L, true));
          return null;
        });
  }
}
