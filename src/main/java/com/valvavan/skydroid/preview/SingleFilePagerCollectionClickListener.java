package com.valvavan.skydroid.preview;

import android.view.View;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.DocumentItem;

import java.util.ArrayList;

class SingleFilePagerCollectionClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerCollectionClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // show takes a list, so the current item is wrapped in a one-element list.
    ArrayList<DocumentItem> documentItems = Lists.newArrayList(pagerView.getCurrentDocumentItem());
    pagerView.delegate.getCollectionSheet().show(documentItems);
  }
}
