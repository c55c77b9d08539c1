/*
 * Runs once the owner check for a revert passes. It logs a revert-to-original analytics event,
 * then runs a RevertDocumentSkydroidTask for the item on the shared Skydroid executor.
 */
package com.valvavan.skydroid.preview;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.RevertToOriginalAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.worker.SkydroidExecutors;

import io.reactivex.functions.Action;

class SingleFilePagerRevertAction implements Action {
  final SingleFilePagerRevertConfirmListener parent;
  final DocumentItem item;

  SingleFilePagerRevertAction(SingleFilePagerRevertConfirmListener parent, DocumentItem item) {
    this.parent = parent;
    this.item = item;
  }

  @Override
  public void run() {
    RevertToOriginalAnalyticsEvent.revertToOriginal(item,
        AbstractAnalyticsEvent.Source.fromCategoryGroup(parent.parent.pagerView.delegate.getCategoryGroup()));
    new SingleFilePagerView.RevertDocumentSkydroidTask(item).executeOnExecutor(SkydroidExecutors.getExecutor());
  }
}
