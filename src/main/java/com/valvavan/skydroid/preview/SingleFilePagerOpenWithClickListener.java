/*
 * Hands the current item to the shared DocumentIntentLauncher instance to open it. It then logs a
 * file-opened analytics event whose source comes from the delegate's category group.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.FileEditActionsAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.util.DocumentIntentLauncher;

class SingleFilePagerOpenWithClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerOpenWithClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The item is read once, so the launcher and the analytics event refer to the same document.
    DocumentItem item = pagerView.getCurrentDocumentItem();
    DocumentIntentLauncher.getInstance().openDocument(pagerView.getContext(), item);
    FileEditActionsAnalyticsEvent.logFileOpened(item,
        AbstractAnalyticsEvent.Source.fromCategoryGroup(pagerView.delegate.getCategoryGroup()));
  }
}
