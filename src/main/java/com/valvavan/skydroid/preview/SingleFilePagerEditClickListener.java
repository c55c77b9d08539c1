/*
 * Starts an edit session built with true, but only while the pager has none open. A click during
 * an open session only logs a warning.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.util.UpLog;

class SingleFilePagerEditClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerEditClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The pager's editSession field must be null before a new session starts, so two sessions
    // never overlap.
    if (pagerView.editSession == null) {
      pagerView.editSession = pagerView.new EditSession(true).startEdit();
    } else {
      UpLog.warn(SingleFilePagerView.LOG_TAG, "onEditPhotoClickListener, not able to proceed with editing, because previous one is not finished yet");
    }
  }
}
