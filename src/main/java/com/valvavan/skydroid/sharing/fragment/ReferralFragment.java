/*
 * Shows the referral screen. Once a session is available it reads the user's referral code, lets
 * the user copy that code to the clipboard, and opens a share chooser with an invite URL built
 * from a server-configured base and the code. onActivityCreated turns the host's action-bar button
 * into a details button that shows an explanatory alert. Both buttons log a referral analytics
 * event before acting.
 */
package com.valvavan.skydroid.sharing.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.valvavan.skydroid.AbstractSkydroidFragment;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.analytics.ReferralAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.config.ServerConfig;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.util.AlertHelper;

public class ReferralFragment extends AbstractSkydroidFragment {

    private UpTextView shareButton, copyLinkButton;

    public static ReferralFragment newInstance() {
        ReferralFragment fragment = new ReferralFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout is stored as the root view before being returned, so later code can
        // reach it through getRootView.
        setRootView(inflater.inflate(R.layout.fragment_referral_layout, container, false));
        return getRootView();
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shareButton = (UpTextView) view.findViewById(R.id.shareButton);
        copyLinkButton = (UpTextView) view.findViewById(R.id.copyLink);

        // Text and click listeners for both buttons are set only inside this session callback; no
        // extra arguments are passed to it.
        SkydroidValvavan.doWithSession((valvavan, args) -> {
            final String referralCode = valvavan.getUpFs().getUser(valvavan.getUserId(), valvavan.getHomeViewId()).getReferralCode();
            // The invite URL is the configured base, a slash and the code: a base ending in
            // /invite with code ABC12 gives a URL ending in /invite/ABC12.
            final String inviteUrl = ServerConfig.getInstance().getUrl(ServerConfig.Key.INVITE_URL) +
                    "/" + referralCode;

            String copyCodeText = getResources().getString(R.string.referral_copy_my_code, referralCode);
            copyLinkButton.setText(copyCodeText);
            copyLinkButton.setOnClickListener(v -> {
                ReferralAnalytics.referralAction(ReferralAnalytics.ReferralActionEvent.ButtonPressed.COPY_CODE);
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Only the bare code is copied, under the label Invite Code, not the invite URL.
                clipboard.setPrimaryClip(ClipData.newPlainText("Invite Code", referralCode));
                Toast.makeText(getContext(), getResources().getString(R.string.toast_copied_to_clipboard), Toast.LENGTH_SHORT).show();
            });

            shareButton.setOnClickListener(v -> {
                ReferralAnalytics.referralAction(ReferralAnalytics.ReferralActionEvent.ButtonPressed.SHARE_CODE);
                // The share message embeds the full invite URL and goes out as plain text through
                // a system chooser with its own title.
                ShareCompat.IntentBuilder.from(getSkydroidActivity())
                        .setText(getString(R.string.referral_share_message_text, inviteUrl))
                        .setSubject(getString(R.string.referral_share_message_subject))
                        .setType("text/plain")
                        .setChooserTitle(getString(R.string.referral_share_chooser_title))
                        .startChooser();
            });

            // The callback must return a value; null is returned since nothing is produced.
            return null;
        }, new Object[0]);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The casts assume the host is ReferralActivity and its custom action-bar view is an
        // UpActionBarCustomView; any other host throws ClassCastException here.
        final UpActionBarCustomView upActionBarCustomView =
                (UpActionBarCustomView) ((ReferralActivity) getActivity()).getSupportActionBar().getCustomView();
        upActionBarCustomView.setActionButtonText(getResources().getString(R.string.menu_details));
        upActionBarCustomView.setOnActionButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.showAlert(getActivity(), getString(R.string.referral_description_detail_title),
                        getResources().getString(R.string.referral_description_detail_message),
                        getResources().getString(R.string.got_it));
            }
        });
        // The action button is made visible only after its text and listener are set.
        upActionBarCustomView.getActionButton().setVisibility(View.VISIBLE);
    }
}
