/*
 * Starts deleting the pager's current item. The deletion manager gets the pager's dialog view, the
 * context, a one-element list and the delegate's category group, and the dialog is then shown.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;

class SingleFilePagerDeleteClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerDeleteClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    DocumentItem item = pagerView.getCurrentDocumentItem();
    // The item is wrapped in a one-element list because the deletion call takes a list.
    pagerView.getDeletionManager().confirmDeleteInDialog(
        pagerView.getDialogView(), pagerView.getContext(), Lists.newArrayList(item), pagerView.delegate.getCategoryGroup());
    pagerView.getDialogView().show();
  }
}
