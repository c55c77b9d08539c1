/*
 * A vertical card that inflates its layout, pads itself evenly, and uses the onboarding background
 * colour both for its own background and for the action button's text. Callers fill in the image,
 * the text and the click handling through the three getters.
 */
package com.valvavan.skydroid.ui.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * Reusable onboarding view with a background image, body text and an action button.
 */
public class OnboardingView extends LinearLayout
{
    private final ImageView backgroundImage;
    private final UpTextView bodyText;
    private final UpTextView actionButton;

    public OnboardingView(final Context context)
    {
        this(context, null);
    }

    public OnboardingView(final Context context, final AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public OnboardingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);

        inflate(context, R.layout.view_onboarding_view, this);
        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        bodyText = (UpTextView) findViewById(R.id.bodyText);
        actionButton = (UpTextView) findViewById(R.id.actionButton);

        this.setOrientation(LinearLayout.VERTICAL);

        // One colour is read once and used twice, so the view background and the button text
        // always match.
        final int backgroundColor = getResources().getColor(R.color.onboarding_background_color);

        this.setBackgroundColor(backgroundColor);
        actionButton.setTextColor(backgroundColor);

        // The same half_up size is applied on all four sides.
        final int padding = getResources().getDimensionPixelSize(R.dimen.half_up);

        this.setPadding(padding, padding, padding, padding);
    }

    /**
     * Returns the view found at construction. Callers set the image on it; this class never does.
     */
    public ImageView getBackgroundImage()
    {
        return backgroundImage;
    }

    public UpTextView getBodyText()
    {
        return bodyText;
    }

    /**
     * Returns the button found at construction. No click listener is set here, so callers must
     * attach one.
     */
    public UpTextView getActionButton()
    {
        return actionButton;
    }
}
