/*
 * Builds a bottom sheet menu from the pager's menu click delegate and its button bar's supported
 * overflow operation mask. The menu is stored in the pager's bottomMenu field and then shown.
 */
package com.valvavan.skydroid.preview;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.valvavan.skydroid.ui.menu.UpBottomSheetMenu;

class SingleFilePagerOverflowClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerOverflowClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    pagerView.bottomMenu = UpBottomSheetMenu.create(pagerView.getContext(), pagerView.menuClickDelegate, pagerView.buttonBar.getSupportedOverflowOperationMask());
    // The cast requires the pager's context to be an AppCompatActivity, whose support fragment
    // manager hosts the sheet; any other context throws ClassCastException.
    pagerView.bottomMenu.show(((AppCompatActivity) pagerView.getContext()).getSupportFragmentManager(), null);
  }
}
