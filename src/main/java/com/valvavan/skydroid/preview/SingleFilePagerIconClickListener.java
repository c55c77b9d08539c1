/*
 * Closes the pager on icon click, implementing View.OnClickListener directly instead of the shared
 * button base.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

class SingleFilePagerIconClickListener implements View.OnClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerIconClickListener(SingleFilePagerView pagerView) {
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    pagerView.close();
  }
}
