package com.valvavan.skydroid.sharing.fragment;

import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * Decides whether the activity feed shows the referral prompt: it is shown until the user picks
 * one of its options, whose number is kept in the settings (clearing it there shows it again).
 */
public final class ReferralPromptDisplayHelper {

    private static final ReferralPromptDisplayHelper instance = new ReferralPromptDisplayHelper();

    private ReferralPromptDisplayHelper() {
    }

    public static ReferralPromptDisplayHelper getInstance() {
        return instance;
    }

    public boolean shouldShowPrompt() {
        return SkydroidSettings.getInstance().getReferralInteractionState() == null;
    }

    public void recordOption(int option) {
        SkydroidSettings.getInstance().setReferralInteractionState(String.valueOf(option));
    }
}
