/*
 * Onboarding card that inflates its layout once in the constructor and exposes the icon, title,
 * description and action views through getters. All content is left to callers. The final fields
 * come only from findViewById, so each is null if the layout lacks its id.
 */
package com.valvavan.skydroid.floating.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Onboarding card with an icon, a title, a description and an action text.
 */
public class UpShotOnboardingCardView extends FrameLayout {

    private final ImageView iconView;
    private final UpTextView titleView;
    private final UpTextView descriptionView;
    private final UpTextView actionView;

    public UpShotOnboardingCardView(Context context) {
        this(context, null);
    }

    public UpShotOnboardingCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpShotOnboardingCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation must come before the lookups below, because the ids belong to the inflated
        // layout.
        inflate(context, R.layout.view_onboarding_card, this);
        this.iconView = (ImageView) findViewById(R.id.onboarding_icon);
        this.titleView = (UpTextView) findViewById(R.id.onboarding_title);
        this.descriptionView = (UpTextView) findViewById(R.id.onboarding_description);
        this.actionView = (UpTextView) findViewById(R.id.onboarding_action);
    }

    public ImageView getIconView() {
        return this.iconView;
    }

    public UpTextView getTitleView() {
        return this.titleView;
    }

    public UpTextView getDescriptionView() {
        return this.descriptionView;
    }

    public UpTextView getActionView() {
        return this.actionView;
    }
}
