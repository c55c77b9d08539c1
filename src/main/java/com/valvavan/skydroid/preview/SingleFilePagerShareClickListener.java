/*
 * Logs a share-button press with a source from the delegate's category group, then opens the
 * pager's share sheet with true. The export button opens the same sheet with false.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.ShareButtonAnalyticsEvent;

class SingleFilePagerShareClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerShareClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    ShareButtonAnalyticsEvent.pressShareFromSiv(AbstractAnalyticsEvent.Source.fromCategoryGroup(pagerView.delegate.getCategoryGroup()));
    pagerView.showShareSheet(true);
  }
}
