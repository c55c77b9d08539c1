/*
 * Starts an EditSession built with false, using the same editSession guard as the edit button. A
 * click while a session is open logs a warning and starts nothing.
 */
package com.valvavan.skydroid.preview;

import android.view.View;

import com.valvavan.util.UpLog;

class SingleFilePagerEditWithClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerEditWithClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The session returned by startEdit is stored, so later clicks count as busy until the field
    // is null again.
    if (pagerView.editSession == null) {
      pagerView.editSession = pagerView.new EditSession(false).startEdit();
    } else {
      UpLog.warn(SingleFilePagerView.LOG_TAG, "onEditClickListener, not able to proceed with editing, because previous one is not finished yet");
    }
  }
}
