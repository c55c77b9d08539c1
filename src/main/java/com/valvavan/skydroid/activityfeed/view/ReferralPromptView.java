/*
 * Shows a referral prompt card with two choices and reacts to them in place. The primary choice
 * opens the referral screen, records option 1 and an analytics dismissal, then asks the feed to
 * hide the prompt. The secondary choice records option 2 and swaps the title and both buttons for
 * a settings note and a confirm button. Only tapping confirm then logs the dismissal and requests
 * hiding. Hiding works by publishing ActivityFeedFragment's hide event on the shared event bus.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ReferralActivity;
import com.valvavan.skydroid.activityfeed.fragment.ActivityFeedFragment;
import com.valvavan.skydroid.analytics.ReferralAnalytics;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.sharing.fragment.ReferralPromptDisplayHelper;
import com.valvavan.skydroid.ui.UpTextView;

public class ReferralPromptView extends LinearLayout {

    private final UpTextView titleText;
    private final UpTextView settingsInfoText;
    private final UpTextView secondaryButton;
    private final UpTextView primaryButton;
    private final UpTextView confirmButton;

    public ReferralPromptView(Context context) {
        this(context, null);
    }

    public ReferralPromptView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReferralPromptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_referral_prompt, this);

        titleText = (UpTextView) findViewById(R.id.titleText);
        settingsInfoText = (UpTextView) findViewById(R.id.settingsInfoText);
        secondaryButton = (UpTextView) findViewById(R.id.secondaryButton);
        primaryButton = (UpTextView) findViewById(R.id.primaryButton);
        confirmButton = (UpTextView) findViewById(R.id.confirmButton);

        int padding = getResources().getDimensionPixelSize(R.dimen.third_up);
        setPadding(padding, padding, padding, padding);
        setBackground(getResources().getDrawable((R.drawable.gradient_indigo_to_coral)));
        setOrientation(LinearLayout.VERTICAL);
        // The layout transition animates the visibility swaps made by the secondary choice.
        setLayoutTransition(new LayoutTransition());

        bindClickListeners();
    }

    private void bindClickListeners() {
        secondaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The secondary button is hidden by this same click, so this handler runs at most
                // once while the view is shown.
                ReferralPromptDisplayHelper.getInstance().recordOption(2);

                secondaryButton.setVisibility(GONE);
                primaryButton.setVisibility(GONE);
                titleText.setVisibility(GONE);

                settingsInfoText.setVisibility(VISIBLE);

                confirmButton.setVisibility(VISIBLE);
                // Confirm gets its listener only here, so it has no handler until the secondary
                // choice has been made.
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ReferralAnalytics.dismissReferralFlowCard(ReferralAnalytics.DismissReferralFlowCardEvent.ButtonPressed.LATER);
                        postHideReferralPrompt();
                    }
                });  
            }
        });

        primaryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The referral screen is started before the option and the dismissal are recorded.
                // The hide request is published asynchronously, so the prompt is removed later
                // rather than within this click.
                startReferralActivity();

                ReferralPromptDisplayHelper.getInstance().recordOption(1);
                ReferralAnalytics.dismissReferralFlowCard(ReferralAnalytics.DismissReferralFlowCardEvent.ButtonPressed.REFER);
                postHideReferralPrompt();
            }
        });
    }
    
    private void postHideReferralPrompt() {
        SkydroidEventBus.getInstance().publishAsync(new ActivityFeedFragment.HideReferralPromptEvent());
    }
    
    private void startReferralActivity() {
        // The referral screen view is logged with the flow source before the explicit intent to
        // ReferralActivity is started.
        ReferralAnalytics.viewReferralScreen(ReferralAnalytics.Source.FLOW);

        Intent referralIntent = new Intent(getContext(), ReferralActivity.class);
        getContext().startActivity(referralIntent);
    }
}
