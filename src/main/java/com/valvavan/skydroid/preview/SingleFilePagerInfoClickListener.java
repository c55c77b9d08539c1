/*
 * Shows the details view for the pager's current item. The view is kept in the pager's detailsView
 * field, so later clicks reuse the same instance.
 */
package com.valvavan.skydroid.preview;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.preview.md.DocumentDetailsView;

class SingleFilePagerInfoClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerInfoClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The details view is created on the first click and reused afterwards. It fills the parent on
    // both axes.
    if (pagerView.detailsView == null) {
      pagerView.detailsView = new DocumentDetailsView(pagerView.getContext());
      // addView without an index appends the details view after the pager's existing children.
      pagerView.addView(pagerView.detailsView, new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // show runs on every click, so it uses whichever item is current and the delegate's category
    // group at that moment.
    pagerView.detailsView.show(pagerView.getCurrentDocumentItem(), pagerView.delegate.getCategoryGroup());
  }
}
