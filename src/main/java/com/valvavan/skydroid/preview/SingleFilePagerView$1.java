package com.valvavan.skydroid.preview;

import android.view.View;

/**
 * Closes the pager view when the view this listener is attached to is tapped.
 */
class SingleFilePagerView$1 implements View.OnClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerView$1(SingleFilePagerView pagerView) {
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    pagerView.close();
  }
}
