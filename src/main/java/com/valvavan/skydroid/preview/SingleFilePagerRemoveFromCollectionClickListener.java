/*
 * Removes the current item from the pager's cluster. With no cluster, or a HOME view, it logs and
 * shows an error toast. A shared cluster gets a confirm dialog whose button text depends on
 * whether the user owns the item, and the confirm listener does the removal. Any other cluster is
 * changed at once through the operations manager, followed by the removal animation.
 */
package com.valvavan.skydroid.preview;

import android.view.View;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.util.UpLog;

import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewType;

class SingleFilePagerRemoveFromCollectionClickListener extends SingleFilePagerView.OnSFVButtonClickListener {
  final SingleFilePagerView pagerView;

  SingleFilePagerRemoveFromCollectionClickListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onClick(View v) {
    super.onClick(v);
    DocumentItem item = pagerView.getCurrentDocumentItem();
    ViewCluster context = pagerView.delegate.getCluster();
    // A missing cluster and the HOME view type both stop here, before any dialog or removal.
    if (context == null || context.getType() == ViewType.HOME) {
      UpLog.warn(SingleFilePagerView.LOG_TAG, "Remove Collection clicked with null CollectionContext - this should not be possible!");
      Toast.makeText(pagerView.context, R.string.error, Toast.LENGTH_SHORT).show();
      return;
    }
    if (context.isShared()) {
      // The plural form is picked for a count of 1, with 1 and the collection name as format
      // arguments.
      String title = pagerView.getResources().getQuantityString(
          R.plurals.dialog_remove_from_collection_title, 1, 1, context.getName());
      String msg = pagerView.getContext().getString(R.string.dialog_remove_from_collection_message);
      // A null result from doWithSession counts below the same as false and selects the shorter
      // remove label.
      Boolean isCurrentUser = SkydroidValvavan.doWithSession(
          (valvavan, ignore) -> valvavan.getUserId().equals(item.getOwnerId()));
      String okButton = (isCurrentUser != null && isCurrentUser) ?
          pagerView.getResources().getString(R.string.dialog_remove_from_shared_collection_confirm) :
          pagerView.getResources().getString(R.string.menu_remove_from_collection_short);
      View.OnClickListener confirmListener = new SingleFilePagerRemoveFromCollectionConfirmListener(this, context, item);
      pagerView.getDialogView().setConfirmContent(title, msg, okButton, confirmListener);
      pagerView.getDialogView().show();
    } else {
      SkydroidValvavan.doWithSession(
          (valvavan, ignore) -> {
            ActivityContext activityContext = valvavan.getActivityContextFactory().createContext(ActivityContext.FileCategory.FILE);
            valvavan.getOperationsManager().removeDocumentsFromView(context, Lists.newArrayList(item), activityContext);
            pagerView.animateRemoval();
            return null;
          });
    }
  }
}
