package com.valvavan.skydroid.pin;

import android.content.Context;

import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.util.SignOutHelper;
import com.venmo.android.pin.PinFragment;
import com.venmo.android.pin.PinFragmentConfiguration;
import com.venmo.android.pin.TryDepletionListener;
import com.venmo.android.pin.util.PinHelper;

/**
 * Supports PIN code features.
 */
public class UpPinHelper extends PinHelper {

    /** The maximum allowed attempts at authentication. */
    private static final int MAX_TRY_COUNT = 5;

    /**
     * Checks whether PIN code enablement is turned on.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise.
     */
    public static boolean isPinEnabled() {
        // Both the stored setting and hasDefaultPinSaved(...) on the application must be true; either one false
        // reports PIN as disabled.
        return SkydroidSettings.getInstance().isPinLockEnabled() &&
                hasDefaultPinSaved(SkydroidApplication.getInstance());
    }

    /**
     * @param pinEnabled <code>true</code> if PIN should be enabled, <code>false</code> otherwise.
     */
    public static void setPinEnabled(boolean pinEnabled) {

        // Store the enablement value.
        SkydroidSettings.getInstance().setPinLockEnabled(pinEnabled);

        // If shutting off PIN, remove the PIN value.
        if (!pinEnabled) {
            // The saved PIN is reset only when disabling; enabling writes only the setting.
            resetDefaultSavedPin(SkydroidApplication.getInstance());
        }
    }

    /**
     * Construct a PIN fragment that prompts verification from the settings screen.
     *
     * @param context The context to use for the operation.
     *
     * @return A new PIN fragment.
     */
    public static PinFragment createPinFragment(final Context context,
                                                PinFragment.Listener pinListener) {

        // This wrapper always passes fromSettings as true.
        return buildPinFragment( context, pinListener, true );
    }

    public static PinFragment buildPinFragment(final Context context,
                                               PinFragment.Listener pinListener,
                                               boolean fromSettings) {
        PinFragmentConfiguration configuration = new PinFragmentConfiguration(context).useDefaultPinStore(true);
        if (SkydroidSettings.getInstance().isPasscodeTryLimited()) {
            // The limit of MAX_TRY_COUNT (5) applies only when isPasscodeTryLimited() is true;
            // otherwise the configuration has no limit and no sign-out listener.
            configuration = configuration.withTryLimit(MAX_TRY_COUNT, new TryDepletionListener() {
                @Override
                public void onTryFailed(int tries) {
                    // No-op.
                }

                @Override
                public void onTriesDepleted() {
                    // The depletion callback signs the user out, while the per-try onTryFailed(int) does
                    // nothing.
                    SignOutHelper.signOut(context, true);
                }
            });
        }
        return UpPinFragment.newVerifyInstance(configuration, pinListener, fromSettings);
    }

    /**
     * Construct a PIN fragment that prompts verification.
     *
     * @param context The context to use for the operation.
     *
     * @return A new PIN fragment.
     */
    public static PinFragment createPinVerifyFragment(final Context context,
                                                      PinFragment.Listener pinListener) {

        return buildPinFragment(context, pinListener, false);
    }

    /**
     * Construct a PIN fragment that prompts creation.
     *
     * @param context The context to use for the operation.
     *
     * @return A new PIN fragment.
     */
    public static PinFragment createPinCreateFragment(final Context context,
                                                      PinFragment.Listener pinListener) {

        // Creation never gets the try limit or sign-out listener, whatever isPasscodeTryLimited()
        // says.
        return UpPinFragment.newCreateInstance(new PinFragmentConfiguration(context).useDefaultPinStore(true), pinListener);
    }
}
