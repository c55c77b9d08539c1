/*
 * Hosts a CommentSheetView for a document in a bottom-sheet dialog that opens fully expanded.
 * newInstance creates the sheet view before the dialog exists. setupDialog installs it, stretches
 * its container to full height and attaches the behaviour, show and back-key listeners. Header
 * taps, back-key release and drags all end in the hidden or collapsed state; there the callback
 * notifies the delegate, then dismisses, or asks for confirmation if text was typed. The first
 * expansion starts the sheet view once.
 */
package com.valvavan.skydroid.comments.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.UpDialogFragment;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;

import valvavan.views.ViewId;

public class CommentBottomSheet extends BottomSheetDialogFragment {

  public static CommentBottomSheet newInstance(
      Context context,
      ViewId viewId,
      DocumentItem documentItem,
      CategoryGroup categoryGroup,
      Delegate delegate,
      boolean focusOnOpen) {

    // Fields are set directly on the new instance. setupDialog and the state callback rely on
    // sheetView having been set here.
    CommentBottomSheet bottomSheet = new CommentBottomSheet();
    bottomSheet.sheetView = CommentSheetView.newInstance(
        context, viewId, documentItem, categoryGroup, focusOnOpen);

    bottomSheet.delegate = delegate;
    bottomSheet.focusOnOpen = focusOnOpen;
    return bottomSheet;
  }

  public interface Delegate {
    void onDismiss();
  }

  private CommentSheetView sheetView;
  private BottomSheetBehavior<View> behavior;
  private boolean focusOnOpen;
  private Delegate delegate;
  /**
   * Cleared on the first STATE_EXPANDED, so sheetView.start() runs at most once per fragment, even
   * when the sheet is re-expanded later.
   */
  private boolean pendingFirstExpand = true;

  @Override
  public void setupDialog(Dialog dialog, int style) {
    super.setupDialog(dialog, style);
    dialog.setContentView(sheetView);

    // The parent is the dialog's bottom-sheet container, which BottomSheetBehavior.from needs.
    // Forcing its height to MATCH_PARENT lets the expanded sheet fill the window.
    View internalSheet = (View)sheetView.getParent();
    internalSheet.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

    sheetView.setOnHeaderClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideSheet();
      }
    });

    behavior = BottomSheetBehavior.from(internalSheet);

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        sheetView.onShow();
      }
    });

    behavior.setBottomSheetCallback(behaviorCallback);
    // With a peek height of zero the collapsed sheet is not visible. That is why the callback
    // treats COLLAPSED the same as HIDDEN, and why the show listener expands the sheet explicitly.
    behavior.setPeekHeight(0);

    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
      @Override
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
         // Both halves of a back press are consumed, so the dialog's default back handling never
         // runs. Only the non-down event hides the sheet, giving one hideSheet call per press.
         if (keyCode == KeyEvent.KEYCODE_BACK) {
           if (event.getAction() != KeyEvent.ACTION_DOWN) {
             hideSheet();
             return true;
           } else {
             return true;
           }
         }
        return false;
      }
    });
  }

  private BottomSheetBehavior.BottomSheetCallback behaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {
    @Override
    public void onStateChanged(@NonNull View bottomSheet, int newState) {
      if (newState == BottomSheetBehavior.STATE_HIDDEN ||
          newState == BottomSheetBehavior.STATE_COLLAPSED) {
        // The delegate hears onDismiss before the input check. It is notified even if the user
        // then picks the back button in the confirmation dialog and the sheet re-expands.
        if (delegate != null) {
          delegate.onDismiss();
        }

        if (sheetView.isInputEmpty()) {
          hideKeyboardAndDismiss();
        } else {
          showInProgressDialog();
        }


      } else if (newState == BottomSheetBehavior.STATE_EXPANDED && pendingFirstExpand) {
        pendingFirstExpand = false;
        sheetView.start();
      }
    }

    @Override
    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
      // do nothing
    }
  };

  private void hideKeyboardAndDismiss() {
    KeyboardHelper.hideKeyboard(sheetView);
    dismiss();
  }

  private void showInProgressDialog() {
    final UpDialogFragment inProgressDialog = UpDialogFragment.newInstance(
        getString(R.string.dialog_comment_in_progress_title),
        getString(R.string.dialog_comment_in_progress_msg)
    );
    // Not cancelable, so the user must pick one of the two buttons to leave the dialog.
    inProgressDialog.setCancelable(false);
    inProgressDialog.setPositiveButton(getString(R.string.dialog_comment_in_progress_btn_back), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inProgressDialog.dismiss();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
      }
    });

    inProgressDialog.setNegativeButton(getString(R.string.dialog_comment_in_progress_btn_confirm), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        inProgressDialog.dismiss();
        hideKeyboardAndDismiss();
      }
    });

    inProgressDialog.show(getActivity().getSupportFragmentManager(), null);
  }

  public void hideSheet() {
    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
  }
}
