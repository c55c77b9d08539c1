/*
 * Passes the current item to the document intent launcher's set-as export, then logs a download
 * analytics event for it. The event's source comes from the delegate's category group.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.util.DocumentIntentLauncher;

class SingleFilePagerSetAsClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerSetAsClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The item is read once, so the export and the logged event always use the same document.
    DocumentItem item = pagerView.getCurrentDocumentItem();
    DocumentIntentLauncher.getInstance().exportDocumentForSetAs(pagerView.getContext(), item);
    ConsumeContentAnalyticsEvent.logDownload(item,
        AbstractAnalyticsEvent.Source.fromCategoryGroup(pagerView.delegate.getCategoryGroup()));
  }
}
