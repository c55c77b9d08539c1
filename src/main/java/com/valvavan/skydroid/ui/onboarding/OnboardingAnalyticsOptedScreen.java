/*
 * A full-screen scrolling modal where the signed-in user picks analytics and marketing consent,
 * which is then sent to the user service. The constructor reads the current opt-in flags from the
 * session's user data and seeds both toggles with them. Each toggle then keeps its boolean field
 * in step with what the user picks. show() attaches the view to a parent and slides it up from the
 * bottom. Pressing continue sends both flags in an Rx request. On success the view slides down and
 * the delegate's onHidden is called; on failure a toast appears and the button is enabled again.
 * Padding follows the system bars and is recomputed on configuration and orientation changes while
 * the view is attached.
 */
package com.valvavan.skydroid.ui.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.Toast;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidIdleController;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.onboarding.analytics.OptedAnalytics;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import valvavan.UserData;

public class OnboardingAnalyticsOptedScreen extends ScrollView
{
    private static final String LOG_TAG = "OnboardingAnalyticsOptedScreen";

    /**
     * The values sent on submit. The constructor seeds them from user data, and each toggle change
     * overwrites them, so they always match the toggles as last changed.
     */
    private boolean analyticsOpted = false;
    private boolean marketingOpted = false;
    /**
     * Set to the screen itself, so the padding from updatePadding applies to this ScrollView
     * around its inflated content.
     */
    private final ViewGroup contentContainer;

    private final SettingsToggleRowView analyticsToggle;
    private final SettingsToggleRowView marketingToggle;

    private UpTextView continueButton;
    /**
     * The privacy-settings request in flight. At most one is kept, because updatePrivacySettings
     * disposes the old one before starting another and detaching disposes it too.
     */
    private Disposable subscription;

    private Delegate delegate;

    /**
     * Host callbacks: onShowStarted fires when the slide-in animation begins, and onHidden fires
     * after the slide-out ends. The screen never removes itself from its parent.
     */
    public interface Delegate
    {
        void onShowStarted();

        void onHidden(final OnboardingAnalyticsOptedScreen screen);
    }

    /**
     * Registered only while the view is attached, so each rotation re-runs updatePadding for the
     * new navigation bar position.
     */
    private SkydroidOrientationListener.OrientationListener orientationListener =
        new SkydroidOrientationListener.OrientationListener()
        {
            @Override
            public void onOrientationChanged(int orientation)
            {
                updatePadding();
            }
        };

    public OnboardingAnalyticsOptedScreen(final Context context)
    {
        this(context, null);
    }

    public OnboardingAnalyticsOptedScreen(final Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OnboardingAnalyticsOptedScreen(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        // Inflating with this view as root attaches the layout as its child before the lookups
        // below.
        inflate(context, R.layout.view_modal_analytics_opted_screen, this);
        contentContainer = this;

        analyticsToggle = findViewById(R.id.analytics_setting);
        // When this yields null user data, both flags stay false and both toggles start unchecked.
        final UserData userData = SkydroidValvavan.doWithSession((valvavan, args) -> valvavan.getUserData());

        analyticsOpted = (userData != null) ? userData.isOptedIntoAnalytics() : false;
        marketingOpted = (userData != null) ? userData.isOptedIntoMarketing() : false;

        analyticsToggle.setChecked(analyticsOpted);
        analyticsToggle.setOnToggleListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                analyticsOpted = isChecked;
            }
        });

        marketingToggle = findViewById(R.id.marketing_setting);
        marketingToggle.setChecked(marketingOpted);
        marketingToggle.setOnToggleListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                marketingOpted = isChecked;
            }
        });

        // The continue control is the emailSignInButton text view inside the included
        // button_continue layout, relabelled here with the continue text.
        continueButton = (UpTextView) findViewById(R.id.button_continue).findViewById(R.id.emailSignInButton);

        continueButton.setText(R.string.continue_text);
        continueButton.setOnClickListener((View v) -> {
            submitPrivacySettings();
        });

        // A clickable full-screen view takes the touches, so they do not reach the views beneath
        // the modal.
        this.setClickable(true);

        setBackgroundColor(getResources().getColor(R.color.white));

        updatePadding();
    }

    public void setDelegate(final Delegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Adds the view at match-parent size to the given parent and animates translationY from the
     * screen height to 0 over 500 ms. For example, on a screen 1920 pixels tall it starts fully
     * below the visible area at 1920 and ends at 0.
     */
    public void show(ViewGroup contentView)
    {
        UpLog.debug(LOG_TAG, "show");

        // The tracking flag is true when the account was not just created.
        OptedAnalytics.trackViewCaptureScreen((!SkydroidSettings.getInstance().isAccountJustCreated()));

        contentView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup
            .LayoutParams.MATCH_PARENT));

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, new float[] {
            DisplayHelper.getInstance().getScreenSize(this.getContext()).y, 0});
        animator.setInterpolator(new EaseInOutInterpolator());
        animator.setDuration(500);
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
                if (delegate != null)
                {
                    delegate.onShowStarted();
                }
            }
        });
        animator.start();
    }

    /**
     * Called only from the request's success path. It logs completion and slides the view back
     * down over 350 ms before notifying the delegate.
     */
    private void hide()
    {
        UpLog.debug(LOG_TAG, "hide");

        OptedAnalytics.trackCompleteCaptureScreen((!SkydroidSettings.getInstance().isAccountJustCreated()));

        ObjectAnimator animator = ObjectAnimator.ofFloat(this, View.TRANSLATION_Y, new float[] {0, DisplayHelper
            .getInstance().getScreenSize(this.getContext()).y});
        animator.setInterpolator(new EaseInOutInterpolator());
        animator.setDuration(350);
        animator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                if (delegate != null)
                {
                    delegate.onHidden(OnboardingAnalyticsOptedScreen.this);
                }
            }
        });
        animator.start();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updatePadding();
    }

    /**
     * The sides get three_fourth_up padding and the top always clears the status bar. The
     * navigation bar's thickness is added on whichever side it sits. For example, with 36 px side
     * padding and a 48 px bar on the right, the right padding becomes 84. Any other location
     * leaves the padding unchanged.
     */
    private void updatePadding()
    {
        final int paddingSides = getResources().getDimensionPixelSize(R.dimen.three_fourth_up);
        final int statusBarHeight = DisplayHelper.getInstance().getStatusBarHeight(getContext());

        switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext()))
        {
            case NONE:
                contentContainer.setPadding(paddingSides, statusBarHeight,
                    paddingSides, 0);
                break;

            case BOTTOM:
                contentContainer.setPadding(paddingSides, statusBarHeight,
                    paddingSides, DisplayHelper.getInstance().getNavigationBarHeight(getContext()));
                break;

            case LEFT:
                contentContainer.setPadding(paddingSides + DisplayHelper.getInstance().getNavigationBarWidth
                    (getContext()),
                    statusBarHeight, paddingSides, 0);
                break;

            case RIGHT:
                contentContainer.setPadding(paddingSides,
                    statusBarHeight, paddingSides + DisplayHelper.getInstance().getNavigationBarWidth(getContext()), 0);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    /**
     * Disposing here stops the request's callbacks from running on a detached view. Re-enabling
     * continue leaves the button usable if the view is attached again.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
        disposeSubscription();
        setContinueEnabled(true);
    }

    /**
     * The helper passes the session object to updatePrivacySettings. The null returned only
     * satisfies the lambda's return type.
     */
    private void submitPrivacySettings()
    {
        SkydroidValvavan.doWithSession((valvavan, args) -> {
            updatePrivacySettings(valvavan);
            return null;
        });
    }

    private void updatePrivacySettings(final SkydroidValvavan valvavan)
    {
        // Disabling continue first blocks repeat taps while the request is in flight.
        setContinueEnabled(false);
        disposeSubscription();
        // The work runs on the background executor and the results are delivered on the main
        // thread, which the toast and button calls need. The idle controller is marked busy on
        // subscribe and idle again on success, error or dispose.
        subscription = valvavan.getSession().getUserService().setUserAccountPrivacySettings(analyticsOpted, marketingOpted)
                                                    .doOnSubscribe(disposable -> {
                                                        SkydroidIdleController.getInstance().setUserServiceBusy();
                                                    })
                                                    .doOnEvent((data, throwable) -> {
                                                        SkydroidIdleController.getInstance().setUserServiceIdle();
                                                    })
                                                    // A request disposed on detach never completes, so it is marked idle here.
                                                    .doOnDispose(() -> SkydroidIdleController.getInstance().setUserServiceIdle())
                                                    .subscribeOn(Schedulers.from(SkydroidExecutors.getBackgroundExecutor()))
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(data -> {
                                                        UpLog.debug(LOG_TAG, "updateUserPrivacySetting :: success ["
                                                        + data + "]");

                                                        // Continue stays disabled after success, so the
                                                        // settings cannot be sent again while the screen
                                                        // slides away.
                                                        setContinueEnabled(false);
                                                        disposeSubscription();
                                                        hide();
                                                    }, throwable -> {
                                                        // On failure the current toggle values are kept, so
                                                        // pressing continue again resends the same choices.
                                                        UpLog.warn(LOG_TAG, "updateUserPrivacySetting :: failed",
                                                            throwable);
                                                        Toast.makeText(getContext(),
                                                            getContext().getString(R.string.error_try_again),
                                                            Toast.LENGTH_SHORT).show();
                                                        setContinueEnabled(true);

                                                        disposeSubscription();
                                                    });
    }

    /**
     * Handles a null or already-disposed subscription, so it can be called from success, failure,
     * resubmit and detach alike.
     */
    private void disposeSubscription()
    {
        if (subscription != null && !subscription.isDisposed())
        {
            subscription.dispose();
        }
    }

    private void setContinueEnabled(final boolean enabled)
    {
        continueButton.setEnabled(enabled);
    }
}
