/*
 * A full-screen onboarding welcome modal that offers to turn on gallery auto-upload, to start an
 * import, or to skip. Its text and skip action depend on the user's trial and shared-content
 * state. The constructor picks one of three setups: trial not active, active trial with shared
 * content, or active trial without it. Each wired button ends in hide(), which resets the
 * welcome-screen setting, slides the view down and then calls the delegate's onHidden. The host
 * can then read isShowSharedStuffFirst(). show() slides the view in from the bottom, and padding
 * follows the system bars on configuration and orientation changes while attached.
 */
package com.valvavan.skydroid.ui.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.OnboardingAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.network.NetworkStateReceiver;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.SkydroidOrientationListener;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.interpolator.EaseInOutInterpolator;
import com.valvavan.skydroid.ui.menu.LaunchImportOnClickListener;
import com.valvavan.skydroid.util.AlertHelper;
import com.valvavan.skydroid.util.DisplayHelper;

import valvavan.UserData;

public class OnboardingModalWelcomeScreen extends ConstraintLayout
{
    private final UpTextView titleText;
    private final UpTextView primaryButton;
    private final UpTextView secondaryButton;
    private final UpTextView skipButton;
    private final UpTextView descriptionText;
    private final UpTextView subText;
    /**
     * The inner container that receives the system-bar padding; the padding is not applied to this
     * layout itself.
     */
    private final View contentContainer;
    private final UpTextView laterTrialText;

    private Delegate delegate;

    /**
     * Becomes true only when the skip button is pressed in the shared-content setup. The host
     * reads it through isShowSharedStuffFirst once onHidden arrives.
     */
    private boolean showSharedStuffFirst = false;

    public interface Delegate
    {
        void onShowStarted();

        void onHidden(final OnboardingModalWelcomeScreen screen);
    }

    private SkydroidOrientationListener.OrientationListener orientationListener =
            new SkydroidOrientationListener.OrientationListener()
    {
        @Override
        public void onOrientationChanged(int orientation)
        {
            updatePadding();
        }
    };

    public OnboardingModalWelcomeScreen(final Context context)
    {
        this(context, null);
    }

    public OnboardingModalWelcomeScreen(final Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OnboardingModalWelcomeScreen(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_modal_welcome_screen, this);
        contentContainer = findViewById(R.id.container);
        titleText = (UpTextView) findViewById(R.id.welcomeText);
        descriptionText = (UpTextView) findViewById(R.id.welcomeDescriptionText);
        subText = (UpTextView) findViewById(R.id.welcomeSubText);
        primaryButton = (UpTextView) findViewById(R.id.primaryButton);
        secondaryButton = (UpTextView) findViewById(R.id.secondaryButton);
        skipButton = (UpTextView) findViewById(R.id.skipButton);
        laterTrialText = (UpTextView) findViewById(R.id.laterTrialText);

        this.setClickable(true);

        // The gallery button is hidden when auto-upload is already on, since its only effect is to
        // turn it on.
        if (SkydroidSettings.getInstance().isAutoUploadPhotosEnabled())
        {
            primaryButton.setVisibility(GONE);
        }
        else
        {
            primaryButton.setText(context.getString(R.string.onboard_gallery_button_text));

            primaryButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // enableGallery runs only once read-storage permission is granted. If the
                    // permission is denied, nothing here reacts and the screen stays open.
                    ForegroundPermissionsChecker.Builder.of(getContext())
                                                        .setGrantedListener(new ForegroundPermissionsChecker
                                                                .PermissionGrantedListener()
                                                        {
                                                            @Override
                                                            public void onPermissionGranted()
                                                            {
                                                                enableGallery();
                                                            }
                                                        })
                                                        .buildAndCheckReadStoragePermission();
                }
            });
        }

        secondaryButton.setText(context.getString(R.string.onboard_import_button_text));

        secondaryButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Runs the app's import click listener with the secondary button as the clicked
                // view. The screen then hides and logs the IMPORT dismissal.
                new LaunchImportOnClickListener(getContext(), null, AbstractAnalyticsEvent.Source.ACTIVITY, null)
                    .onClick(
                        secondaryButton);


                hide();
                OnboardingAnalytics.dismissWelcomeScreen(
                    OnboardingAnalytics.DismissWelcomeScreenEvent.SelectedButton.IMPORT);
            }
        });

        // If no user data comes back, none of the three setups below run. The description keeps
        // its layout text and the skip button gets no click listener.
        final UserData userData = SkydroidValvavan.doWithSession((valvavan, args) -> valvavan.getUserData());

        if (userData != null)
        {
            // A trial end that is not later than the current time counts as no active trial. For
            // example, a trialEnd of 0 is not greater than now, so this first setup is used.
            if (!(userData.getTrialEnd() > System.currentTimeMillis()))
            {
                titleText.setText(R.string.onboard_activity_title);
                descriptionText.setText(R.string.onboard_welcome_default_description);
                skipButton.setText(context.getString(R.string.onboard_welcome_default_skip));
                skipButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        OnboardingAnalytics.dismissWelcomeScreen(
                            OnboardingAnalytics.DismissWelcomeScreenEvent.SelectedButton.LATER);
                        // Set explicitly so that a LATER dismissal always reports false to the
                        // host.
                        showSharedStuffFirst = false;
                        hide();
                    }
                });
            }
            else if (userData != null && userData.hasSharedContent())
            {
                titleText.setText(R.string.onboard_activity_title);
                descriptionText.setText(R.string.onboard_welcome_trial_description_with_shared_loop);
                skipButton.setText(context.getString(R.string.onboard_welcome_shared_loop_skip));
                subText.setVisibility(INVISIBLE);
                skipButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        OnboardingAnalytics.dismissWelcomeScreen(
                            OnboardingAnalytics.DismissWelcomeScreenEvent.SelectedButton.SHOW_SHARED_STUFF_FIRST);
                        showSharedStuffFirst = true;
                        hide();
                    }
                });
            }
            else
            {
                // An active trial with no shared content offers no skip. The later-trial text
                // takes the place of the sub text.
                titleText.setText(R.string.onboard_activity_title);
                descriptionText.setText(R.string.onboard_welcome_trial_description);
                skipButton.setVisibility(GONE);
                subText.setVisibility(INVISIBLE);
                laterTrialText.setVisibility(VISIBLE);
            }
        }

        updatePadding();
    }

    /**
     * Turns auto-upload on, hides the screen and logs the GALLERY dismissal. If there is no
     * network, it also shows an alert using the offline-gallery message. The alert is raised while
     * the slide-out is still running.
     */
    private void enableGallery()
    {
        SkydroidSettings.getInstance().setAutoUploadPhotosEnabled(true);
        hide();
        OnboardingAnalytics.dismissWelcomeScreen(
            OnboardingAnalytics.DismissWelcomeScreenEvent.SelectedButton.GALLERY);

        if (!NetworkStateReceiver.isNetworkConnected(getContext())) {

            AlertHelper.showAlert(getContext(),
                null,
                getContext().getString(R.string.upload_progress_alert_offline_gallery_connect),
                getContext().getString(R.string.upload_progress_alert_button_text));
        }
    }

    public void setDelegate(final Delegate delegate)
    {
        this.delegate = delegate;
    }

    public boolean isShowSharedStuffFirst()
    {
        return showSharedStuffFirst;
    }

    /**
     * Adds the view at match-parent size and animates translationY from the screen height to 0
     * over 500 ms. The delegate's onShowStarted fires when the animation begins.
     */
    public void show(ViewGroup contentView)
    {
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
     * The welcome-screen setting is reset before the 350 ms slide-out starts. onHidden fires when
     * the animation ends, and the view is left in its parent.
     */
    private void hide()
    {
        SkydroidSettings.getInstance().resetWelcomeScreen();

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
                    delegate.onHidden(OnboardingModalWelcomeScreen.this);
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
     * The sides get third_up padding and the top clears the status bar. The navigation bar's
     * height or width is added on the side where it sits, and any other location leaves the
     * padding unchanged.
     */
    private void updatePadding()
    {
        final int paddingSides = getResources().getDimensionPixelSize(R.dimen.third_up);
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

    /**
     * The orientation listener is held only between attach and detach, so a detached screen gets
     * no padding updates.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        SkydroidOrientationListener.getInstance().addListener(orientationListener);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        SkydroidOrientationListener.getInstance().removeListener(orientationListener);
    }
}
