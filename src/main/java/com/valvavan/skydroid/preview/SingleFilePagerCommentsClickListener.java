/*
 * Opens the pager's comment sheet, passing true, once the shared base click handling has run.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

class SingleFilePagerCommentsClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerCommentsClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    pagerView.showCommentSheet(true);
  }
}
