/*
 * Shows a bottom sheet with three actions for one view's public link, found by the view id kept in
 * the fragment arguments. setupDialog builds the options view and wires each button: open the
 * link, open the configured page that lists all links (logged to analytics first), or make the
 * view non-public inside a session. Every button dismisses the sheet after acting. A failure only
 * shows a short retry toast.
 */
package com.valvavan.skydroid.sharing.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;
import android.widget.Toast;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.CollectionAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.sharing.util.SharingHelper;
import com.valvavan.skydroid.sharing.view.SharePublicLinkSheetOptionsView;

import valvavan.views.ViewId;

/**
 * Options for a view's public link: open it, open the page listing all links, or delete it (the
 * view stops being public).
 */
public class SharePublicLinkBottomSheetDialogFragment extends BottomSheetDialogFragment {

    private static final String KEY_VIEW_ID = "view_id";

    public static SharePublicLinkBottomSheetDialogFragment newInstance(Context context, ViewId viewId) {
        SharePublicLinkBottomSheetDialogFragment fragment = new SharePublicLinkBottomSheetDialogFragment();
        Bundle args = new Bundle();
        // The id goes in as its hex string so that it is restored with the arguments when the
        // fragment is recreated.
        args.putString(KEY_VIEW_ID, viewId.getHexString());
        fragment.setArguments(args);
        return fragment;
    }

    private ViewId getViewId() {
        // Parsed again on each call, so click handlers read the id from the arguments at click
        // time.
        return ViewId.fromString(getArguments().getString(KEY_VIEW_ID));
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        SharePublicLinkSheetOptionsView optionsView = new SharePublicLinkSheetOptionsView(getContext());
        optionsView.setTitle(getString(R.string.share_link_confirmation));

        optionsView.setOpenLinkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(SharingHelper.getPublicShareUrl(getViewId()));
                dismiss();
            }
        });

        optionsView.setViewAllLinksButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionAnalytics.logManageLinks();
                openUrl(ServerConfig.getInstance().getUrl(ServerConfig.Key.MANAGE_LINKS_URL));
                dismiss();
            }
        });

        optionsView.setDeleteLinkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ViewId viewId = getViewId();
                // The session block returns false when the view is not in the info cache, since
                // there is then nothing to unpublish.
                Boolean deleted = SkydroidValvavan.doWithSession((valvavan, args) -> {
                    ViewInfoItem viewInfo = valvavan.getViewInfoCache().getViewInfo(viewId);
                    if (viewInfo == null) {
                        return false;
                    }
                    // Unpublishing is how the link is deleted: the cluster built from the cached
                    // info is set non-public.
                    ViewCluster.createFromViewInfo(viewInfo).setPublic(false);
                    return true;
                });
                // A null result is treated like false and also gives the retry toast.
                if (Boolean.TRUE.equals(deleted)) {
                    CollectionAnalytics.logDeleteLink();
                } else {
                    Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                }
                // The sheet is dismissed on success and on failure alike.
                dismiss();
            }
        });

        dialog.setContentView(optionsView);
    }

    private void openUrl(String url) {
        try {
            // With no app to handle the URL, starting the activity throws, and a toast is shown
            // instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
        }
    }
}
