/*
 * Starts downloading the pager's current item through DocumentsDownloaderService when the download
 * button is clicked.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.worker.DocumentsDownloaderService;

class SingleFilePagerDownloadClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerDownloadClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    DocumentItem item = pagerView.getCurrentDocumentItem();
    // The single item is wrapped in a one-element list because startDownload takes a list.
    DocumentsDownloaderService.startDownload(pagerView.getContext(), Lists.newArrayList(item), true, null);
  }
}
