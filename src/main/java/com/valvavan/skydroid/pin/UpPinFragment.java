package com.valvavan.skydroid.pin;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.preview.SingleFileHeaderView;
import com.valvavan.skydroid.settings.SkydroidSettingsActivity;
import com.valvavan.skydroid.util.TypeFaces;
import com.venmo.android.pin.BaseViewController;
import com.venmo.android.pin.CreatePinViewController;
import com.venmo.android.pin.PinFragment;
import com.venmo.android.pin.PinFragmentConfiguration;
import com.venmo.android.pin.VerifyPinViewController;

/**
 * A PIN screen for Skydroid.
 */
public class UpPinFragment extends PinFragment {

    /**
     * Set only through newInstance and not stored in the arguments bundle, so an instance rebuilt
     * from its arguments starts with false.
     */
    private boolean fromSettings = false;

    /**
     * Create a verification instance.
     *
     * @param configuration The configuration.
     * @param pinListener The PIN listener.
     *
     * @return An instance that fits the supplied parameters.
     */
    public static UpPinFragment newVerifyInstance(PinFragmentConfiguration configuration,
                                                  PinFragment.Listener pinListener,
                                                  boolean fromSettings) {

        // Verify screens take fromSettings from the caller, which decides whether a settings
        // activity shows the custom header or hides its bar.
        return newInstance(PinDisplayType.VERIFY, configuration, pinListener, fromSettings);
    }

    /**
     * Create a creation instance.
     *
     * @param configuration The configuration.
     * @param pinListener The PIN listener.
     *
     * @return An instance that fits the supplied parameters.
     */
    public static UpPinFragment newCreateInstance(PinFragmentConfiguration configuration,
                                                  PinFragment.Listener pinListener) {

        // Creation screens always count as coming from settings, so in a settings activity they
        // get the custom header.
        return newInstance(PinDisplayType.CREATE, configuration, pinListener, true);
    }


    /**
     * Create an instance with the given display type and configuration.
     *
     * @param displayType  The type.
     * @param configuration The configuration.
     *
     * @return An instance that fits the supplied parameters.
     */
    private static UpPinFragment newInstance(PinDisplayType displayType,
                                             PinFragmentConfiguration configuration,
                                             PinFragment.Listener pinListener,
                                             boolean fromSettings) {

        final UpPinFragment upPinFragment = new UpPinFragment();

        Bundle bundle = new Bundle();
        // The display type goes into the arguments bundle under this key, so it survives
        // recreation, unlike fromSettings.
        bundle.putSerializable("com.venmo.input_fragment_view_type", displayType);

        upPinFragment.setArguments(bundle);
        upPinFragment.setConfig(configuration);
        upPinFragment.setListener(pinListener);

        upPinFragment.fromSettings = fromSettings;

        return upPinFragment;
    }


    /**
     * Falls back to the activity's getPinListener() only when getListener() returns null and the activity
     * is not itself a PinFragment.Listener.
     */
    @Override
    public void onAttach(Activity activity) {

        // If there is no listener set, use the SkyDroid fragment-holding one if we can.
        if( getListener() == null &&
            ! (activity instanceof PinFragment.Listener) &&
            activity instanceof AbstractSkydroidActivity ) {

            setListener(((AbstractSkydroidActivity) activity).getPinListener());
        }

        // Hide any action bar we may have.
        if (activity instanceof AbstractSkydroidActivity) {
            ActionBar actionBar = ((AbstractSkydroidActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        // Portrait is forced only after the base attach; onDestroyView() later sets SCREEN_ORIENTATION_USER
        // again.
        super.onAttach(activity);

        // Force portrait mode for this fragment.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle icicle) {

        View view = super.onCreateView(inflater, container, icicle);

        view.setBackgroundColor(getResources().getColor(R.color.white));

        return view;
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Activity parentActivity = getActivity();

        // Inside SkydroidSettingsActivity, fromSettings picks the custom header, otherwise hide() is
        // called on the support bar. Other activities keep their bar unchanged here.
        if (parentActivity instanceof SkydroidSettingsActivity) {
            if( fromSettings ) {
                configureActionBar(fromSettings);
            }
            else {
                // Hide the action bar.
                ((SkydroidSettingsActivity) parentActivity).getSupportActionBar().hide();
            }
        }

        // Move the hero view down, especially on devices with no action bars.
        View view = getView().findViewById(R.id.heroMessage);
        // Padding follows the support action bar handled above: large_padding when it shows,
        // xxlarge_padding otherwise.
        ActionBar supportActionBar = parentActivity instanceof AppCompatActivity ?
                ((AppCompatActivity) parentActivity).getSupportActionBar() : null;
        int pad = supportActionBar != null && supportActionBar.isShowing() ?
                getResources().getDimensionPixelSize(R.dimen.large_padding) :
                getResources().getDimensionPixelSize(R.dimen.xxlarge_padding);
        view.setPadding(view.getPaddingLeft(), pad, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Override
    public void onDestroyView() {

        // Orientation returns to SCREEN_ORIENTATION_USER, undoing the portrait lock set in
        // onAttach.
        super.onDestroyView();

        // Remove the force-portrait mode for this fragment.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // If we have a custom action bar, configure it.
        if( getActivity() instanceof SkydroidSettingsActivity ) {
            // Passing false skips the custom header and sets the four display options to their non-showing
            // values.
            configureActionBar(false);
        }
    }

    @SuppressWarnings({"HardcodedStringLiteral", "StringConcatenation"})
    @Override
    protected void onViewControllerSet(BaseViewController viewController) {

        // The base call runs first; the typeface and header changes then apply to views found
        // under getView().
        super.onViewControllerSet(viewController);

        // Set the type faces to our desired custom ones.
        applyTypefaces();

        // Set the header text.
        String pinHeader = "";
        // Any other controller type leaves the header empty.
        if( viewController instanceof CreatePinViewController ) {
            pinHeader = getString(R.string.passcode_enter_passcode);
        }
        else if (viewController instanceof VerifyPinViewController) {
            pinHeader = getString(R.string.passcode_enter_passcode);
        }
        TextView headerView = (TextView) getView().findViewById(R.id.pin_header_label);
        headerView.setText(pinHeader);
    }

    @Override
    protected void onPinCreationEntered(String pin) {

        // After the base call, the header switches to the confirm prompt and any earlier alternate
        // message is cleared.
        super.onPinCreationEntered(pin);

        TextView pinHeader = (TextView) getView().findViewById(R.id.pin_header_label);
        pinHeader.setText(getString(R.string.passcode_confirm_passcode));

        TextView altTextView = (TextView) getView().findViewById(R.id.pin_alt_text);
        altTextView.setText("");
    }

    @Override
    public void onPinMismatch() {

        // This override does not call super; it only shows the mismatch message.
        TextView altTextView = (TextView) getView().findViewById(R.id.pin_alt_text);
        altTextView.setText(getString(R.string.passcode_confirm_match_fail));
    }

    @Override
    public void onPinRejected(int triesRemaining) {

        // The tries message appears only when triesRemaining is below getConfig().getMaxTries(); an equal value
        // leaves the text unchanged. The count both picks the plural form and fills the number,
        // e.g. 3 gives the "3" form.
        if (triesRemaining < getConfig().getMaxTries()) {
            TextView altTextView = (TextView) getView().findViewById(R.id.pin_alt_text);
            altTextView
                    .setText(getResources().getQuantityString(R.plurals.passcode_tries_remaining, triesRemaining,
                                                   triesRemaining));
        }
    }


    private void applyTypefaces() {

        TextView pinHeader = (TextView) getView().findViewById(R.id.pin_header_label);
        pinHeader.setTypeface(TypeFaces.loadTypeface(getActivity(), "CamphorPro-Regular.ttf"));

        TextView altTextView = (TextView) getView().findViewById(R.id.pin_alt_text);
        altTextView.setTypeface(TypeFaces.loadTypeface(getActivity(), "CamphorPro-Regular.ttf"));
    }

    private void configureActionBar(boolean isShowing) {
        FragmentActivity parentActivity = getActivity();
        if( parentActivity instanceof AbstractSkydroidActivity ) {
            ActionBar actionBar = ((AbstractSkydroidActivity) parentActivity).getSupportActionBar();
            if( actionBar != null ) {
                if( isShowing ) {
                    SingleFileHeaderView customActionBarView =
                            new SingleFileHeaderView(getActivity());
                    customActionBarView.setVisibility(View.VISIBLE);
                    customActionBarView.getInfoButton().setVisibility(View.GONE);
                    // A VERIFY type from getDisplayType() gives the disable-passcode title; every other type
                    // gives the setup title.
                    int titleStringRes = getDisplayType() == PinDisplayType.VERIFY ? R.string.passcode_disable_passcode :
                            R.string.passcode_setup_passcode;
                    customActionBarView.getTitleView().setText(titleStringRes);
                    customActionBarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A tap anywhere on the header acts as the back button.
                            getActivity().onBackPressed();
                        }
                    });
                    actionBar.setCustomView(customActionBarView,
                            new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                // Show-home, home-as-up and show-title take the opposite of isShowing while show-custom takes isShowing itself, so the
                // two modes swap all four.
                actionBar.setDisplayShowHomeEnabled(!isShowing);
                actionBar.setDisplayHomeAsUpEnabled(!isShowing);
                actionBar.setDisplayShowTitleEnabled(!isShowing);
                actionBar.setDisplayShowCustomEnabled(isShowing);
            }
        }
    }
    // --------------------- Template methods ---------------------

    @Override
    protected int getLayoutResId() {

        return R.layout.fragment_pin_view;
    }
}
