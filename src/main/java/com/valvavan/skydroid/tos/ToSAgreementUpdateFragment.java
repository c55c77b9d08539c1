package com.valvavan.skydroid.tos;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.AbstractSkydroidBaseActivity;
import com.valvavan.skydroid.AbstractSkydroidFragment;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.util.UpLog;

/**
 * Simple fragment which asks the user to accept or decline the updated ToS
 */
public class ToSAgreementUpdateFragment extends AbstractSkydroidFragment {
    private static final String logTag = "ToSAgreementUpdateFragment";
    /**
     * Observer which gets notified if the user presses the back button of the device
     */
    private final AbstractSkydroidBaseActivity.OnBackPressedListener backPressedListener =
        new AbstractSkydroidBaseActivity.OnBackPressedListener() {
            @Override
            public boolean handleBackPressed(AbstractSkydroidBaseActivity activity) {
                // The user navigated back via the back button. Assume that the
                // user has not agreed with the new terms.
                handleAgreement(false);
                // Returning true reports the press as handled. handleAgreement has already
                // finished the activity or logged a warning.
                return true;
            }
        };

    /**
     * Creates a new ToSAgreementUpdateFragment Instance
     * @return ToSAgreementUpdateFragment
     */
    public static ToSAgreementUpdateFragment newInstance() {
        return new ToSAgreementUpdateFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setRootView(inflater.inflate(R.layout.legal_agreement_update_layout, container, false));
        return getRootView();
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tappable text sits inside the included button_agree view under its own
        // emailSignInButton id. Both lookups must succeed or this line throws.
        UpTextView agreeButton = (UpTextView) view.findViewById(R.id.button_agree).findViewById(R.id.emailSignInButton);
        agreeButton.setText(R.string.onboarding_agree);
        agreeButton.setOnClickListener(v -> handleAgreement(true));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener added here is removed again in onDestroyView().
        getSkydroidBaseActivity().addOnBackPressedListener(backPressedListener);
    }

    /**
     * Returns null when getActivity() is null. Throws IllegalStateException when getActivity() is not an
     * AbstractSkydroidBaseActivity.
     */
    private AbstractSkydroidBaseActivity getSkydroidBaseActivity() {
        if (getActivity() == null) {
            return null;
        }
        if (!(getActivity() instanceof AbstractSkydroidBaseActivity)) {
            throw new IllegalStateException("AbstractSkydroidFragment has to be used within an AbstractSkydroidBaseActivity");
        }
        return (AbstractSkydroidBaseActivity) getActivity();
    }

    /**
     * Notifies SkydroidValvavan if the user has agreed or declined the updated ToS and finishes the activity.
     *
     * @param agreed true, if the user has agreed to the new ToS, false otherwise
     */
    private void handleAgreement(boolean agreed) {
        // This can run more than once, for example on a back press and then again in onPause. It
        // acts only while SkydroidValvavan reports a pending update; otherwise it only logs a
        // warning.
        if(SkydroidValvavan.isToSUpdatePending()) {
            AbstractSkydroidBaseActivity activity = getSkydroidBaseActivity();
            if(agreed)
                SkydroidValvavan.acceptPendingToSUpdate();
            else
                SkydroidValvavan.declinePendingToSUpdate();

            // Agreeing with stored credentials also returns to the main activity. In every pending
            // case the host activity is finished afterwards.
            if(agreed && SkydroidValvavan.hasStoredCredentials()) {
                activity.returnToMainActivity();
            }
            activity.finish();
        } else {
            UpLog.warn(logTag, "abnormal case");
        }
    }

    @Override
    public void onPause() {
        UpLog.debug(logTag, "onPause");
        super.onPause();
        // Leaving the screen without agreeing counts as declining. This also runs when the agree
        // button finishes the activity, so it goes through the pending check again.
        handleAgreement(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getSkydroidBaseActivity() != null) {
            getSkydroidBaseActivity().removeOnBackPressedListener(backPressedListener);
        }
    }
}
