/*
 * Onboarding overlay that inflates its layout once and exposes its backdrop, title, subtitle and
 * content layout. createFadeSequence builds, but does not start, an animation that fades the title
 * and subtitle out together, then back in. The given title and subtitle are handed to a
 * FadeEndListener attached to the fade-in.
 */
package com.valvavan.skydroid.floating.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class UpShotOnboardingOverlayView extends FrameLayout {

    private final View backdrop;
    private final UpTextView titleView;
    private final UpTextView subtitleView;
    private final LinearLayout contentLayout;

    public UpShotOnboardingOverlayView(Context context) {
        this(context, null);
    }

    public UpShotOnboardingOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpShotOnboardingOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_onboarding_overlay, this);

        this.backdrop = findViewById(R.id.layout_backdrop);
        this.titleView = (UpTextView) findViewById(R.id.title);
        this.subtitleView = (UpTextView) findViewById(R.id.subtitle);
        this.contentLayout = (LinearLayout) findViewById(R.id.content_layout);
    }


    // Public Interface

    public View getBackdrop() {
        return this.backdrop;
    }

    public UpTextView getTitleView() {
        return this.titleView;
    }

    public UpTextView getSubtitleView() {
        return this.subtitleView;
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    /**
     * Returns an unstarted Animator that the caller must start. No durations are set here, so the
     * AnimatorSet defaults apply. A null listener is accepted and simply not attached.
     */
    public Animator createFadeSequence(final String title, final String subtitle, AnimatorListenerAdapter listener) {
        AnimatorSet sequence = new AnimatorSet();
        AnimatorSet fadeOut = new AnimatorSet();
        AnimatorSet fadeIn = new AnimatorSet();

        // Both animators give an explicit start value of 1, so the views jump to full opacity when
        // the fade-out begins, whatever their alpha was.
        fadeOut.playTogether(
                ObjectAnimator.ofFloat(getTitleView(), View.ALPHA, 1f, 0f),
                ObjectAnimator.ofFloat(getSubtitleView(), View.ALPHA, 1f, 0f)
        );

        fadeIn.playTogether(
                ObjectAnimator.ofFloat(getTitleView(), View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(getSubtitleView(), View.ALPHA, 0f, 1f)
        );

        // Attached to the fade-in set rather than the whole sequence, and given the title and
        // subtitle strings.
        fadeIn.addListener(new FadeEndListener(this, title, subtitle));

        sequence.playSequentially(fadeOut, fadeIn);

        // The caller's listener goes on the outer sequence, so its callbacks span both fades.
        if (listener != null) {
            sequence.addListener(listener);
        }

        return sequence;
    }
}
