/*
 * Handles the revert-to-original button. In an AbstractSkydroidActivity with an original item
 * present, it shows a confirmation dialog whose confirm listener later runs the revert. Without an
 * original, it logs a warning and shows an error toast. The confirm listener receives this
 * instance and reaches the pager through it.
 */
package com.valvavan.skydroid.preview;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.util.UpLog;

class SingleFilePagerRevertClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerRevertClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    // The context is read once and used for both the activity check and the error toast.
    Context context = pagerView.getContext();
    // Outside an AbstractSkydroidActivity the click does nothing at all.
    if (context instanceof AbstractSkydroidActivity) {
      AbstractSkydroidActivity activity = (AbstractSkydroidActivity) context;
      // The confirmation dialog is offered only when an original exists. Otherwise a warning is
      // logged and an error toast is shown.
      if (pagerView.originalItem.isPresent()) {
        Resources res = activity.getResources();
        // Nothing is reverted here. Only the confirm listener does that, and it checks
        // originalItem again when tapped.
        AlertHelper.showConfirmation(activity, res.getString(R.string.revert_to_original_title),
            res.getString(R.string.revert_to_original_description),
            res.getString(R.string.menu_revert_to_original),
            new SingleFilePagerRevertConfirmListener(this, context));
      } else {
        UpLog.warn(SingleFilePagerView.LOG_TAG, "abnormal state, it is not possible to click on that menu if originalDocumentToRevert is not exist");
        Toast.makeText(context, R.string.single_file_plaintext_error_text, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
