package com.valvavan.skydroid.preview;

import android.view.View;

class SingleFilePagerView$16 extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerView$16(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    // Opens the comment sheet after the shared button click handling runs.
    super.onClick(v);
    pagerView.showCommentSheet(true);
  }
}
