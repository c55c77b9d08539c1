/*
 * Pager button listener that runs the base class's shared click handling and then shows the
 * coming_soon string as a short toast.
 */
package com.valvavan.skydroid.preview;

import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.R;

class SingleFilePagerUnhideClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerUnhideClickListener(SingleFilePagerView pagerView) {
    // The qualified super call binds this inner-class instance to the given pager, so a null pager
    // throws here.
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View view) {
    super.onClick(view);
    // This action only shows a short toast.
    Toast.makeText(pagerView.getContext(), R.string.coming_soon, Toast.LENGTH_SHORT).show();
  }
}
