package com.valvavan.skydroid.sharing.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.sharing.view.ShareBottomSheetChooserView;

import java.util.List;

/**
 * The share chooser as a dialog sheet, for screens without a sheet of their own (the preview
 * pager). The delegate hears when the sheet shows and hides, and when the invite target is picked.
 */
public class ShareBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private ShareBottomSheetChooserView chooserView;

    /**
     * Fields are set here rather than through fragment arguments, as in CommentBottomSheet, so
     * setupDialog closes an instance that the system recreates without them.
     *
     * @param includeValvavanSharing whether the invite and public link targets are listed besides
     *                               the external apps
     * @param searching              whether the items come from a search result
     */
    public static ShareBottomSheetDialogFragment newInstance(Context context,
                                                             boolean includeValvavanSharing,
                                                             List<DocumentItem> items,
                                                             CategoryGroup categoryGroup,
                                                             boolean searching) {
        ShareBottomSheetDialogFragment fragment = new ShareBottomSheetDialogFragment();
        fragment.chooserView = new ShareBottomSheetChooserView(context);
        fragment.chooserView.setCategoryGroup(categoryGroup);
        fragment.chooserView.setConsumingSearchResult(searching);
        // Read when the targets are listed, so it is set before the documents are bound.
        fragment.chooserView.setIncludeValvavanSharing(includeValvavanSharing);
        fragment.chooserView.bindDocuments(items);
        return fragment;
    }

    public void setDelegate(ShareBottomSheetChooserView.Delegate delegate) {
        chooserView.setDelegate(delegate);
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        if (chooserView == null) {
            // Recreated by the system: the chooser and its delegate belonged to the screen that
            // built it, so the sheet closes.
            dismiss();
            return;
        }
        dialog.setContentView(chooserView);

        // The container the dialog wrapped the chooser in is the sheet; the chooser drives it, so
        // hiding it (a swipe, or a picked target) reaches the delegate's onHidden.
        chooserView.attachBottomSheet((View) chooserView.getParent());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                chooserView.show();
            }
        });
    }
}
