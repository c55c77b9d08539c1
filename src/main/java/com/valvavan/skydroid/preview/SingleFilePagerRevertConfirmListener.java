/*
 * Handles the confirm tap for reverting to the original. If the pager still holds an original
 * item, it passes the pager's activity, the item and a SingleFilePagerRevertAction to the owner
 * checker. Otherwise it logs a warning and shows an error toast.
 */
package com.valvavan.skydroid.preview;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

class SingleFilePagerRevertConfirmListener implements View.OnClickListener {
  final SingleFilePagerRevertClickListener parent;
  final Context context;

  SingleFilePagerRevertConfirmListener(SingleFilePagerRevertClickListener  parent,
                              Context context) {
    this.parent = parent;
    this.context = context;
  }

  @Override
  public void onClick(View v) {
    UpLog.debug(SingleFilePagerView.LOG_TAG, "on click revert to original");
    // originalItem is an optional, so the get call is only reached after isPresent has been
    // checked.
    if (parent.pagerView.originalItem.isPresent()) {
      DocumentItem item = parent.pagerView.originalItem.get();
      // The cast requires the pager's context to be a FragmentActivity.
      SingleFilePagerView.OwnerChecker.checkOwner((FragmentActivity) parent.pagerView.getContext(), item,
          new SingleFilePagerRevertAction(this, item), null);
    } else {
      UpLog.warn(SingleFilePagerView.LOG_TAG, "abnormal state, seems document has been removed");
      Toast.makeText(context, R.string.single_file_plaintext_error_text, Toast.LENGTH_SHORT).show();
    }
  }
}
