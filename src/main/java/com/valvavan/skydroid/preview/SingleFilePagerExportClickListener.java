/*
 * Opens the pager's share sheet with false, then logs a download analytics event for the current
 * item. The event's source comes from the delegate's category group.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;

class SingleFilePagerExportClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerExportClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The sheet opens before the event is logged, so the event is recorded on the click itself,
    // whatever the user does in the sheet.
    pagerView.showShareSheet(false);
    ConsumeContentAnalyticsEvent.logDownload(pagerView.getCurrentDocumentItem(),
        AbstractAnalyticsEvent.Source.fromCategoryGroup(pagerView.delegate.getCategoryGroup()));
  }
}
