/*
 * Full-screen dialog made of a tappable dim overlay and a panel with an optional title, message,
 * custom content and up to three buttons. The constructor hides the view and every button, so
 * callers fill it through the setters or one of the confirm/info presets and then call show. Every
 * change to a button's visibility recomputes the dividers between the buttons. show and hide run
 * 350 ms slide and fade animations. hide can also be triggered by tapping the overlay or by the
 * preset buttons; it ends with the view gone and then runs the stored hidden callback.
 */
package com.valvavan.skydroid.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * A Dialog View with one, two or three buttons
 */
public class UpDialogView extends FrameLayout {

    private final LinearLayout dialogMainLayout;
    private final View overlayView;
    private final LinearLayout contentView;
    private final UpTextView messageView;
    private final UpTextView titleView;
    private final UpTextView negativeButton;
    private final UpTextView neutralButton;
    private final UpTextView positiveButton;
    private final View topDividerView;
    private final View leftDividerView;
    private final View rightDividerView;

    /**
     * Run at the end of every hide animation while set; it is not cleared after running.
     */
    private Runnable onHiddenCallback;
    /**
     * show and hide flip this when their animation starts, not when it ends.
     */
    private boolean showing = false;

    public UpDialogView(Context context) {
        this(context, null);
    }

    public UpDialogView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpDialogView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_dialog_view, this);

        overlayView = findViewById(R.id.overlay);
        dialogMainLayout = (LinearLayout) findViewById(R.id.dialog_main_layout);
        contentView = (LinearLayout) findViewById(R.id.contentView);
        titleView = (UpTextView) findViewById(R.id.title);
        messageView = (UpTextView) findViewById(R.id.text_container);
        topDividerView = findViewById(R.id.button_divider_top);
        leftDividerView = findViewById(R.id.button_divider_left);
        rightDividerView = findViewById(R.id.button_divider_right);
        negativeButton = (UpTextView) findViewById(R.id.button_negative);
        neutralButton = (UpTextView) findViewById(R.id.button_neutral);
        positiveButton = (UpTextView) findViewById(R.id.button_positive);

        negativeButton.setVisibility(GONE);
        neutralButton.setVisibility(GONE);
        positiveButton.setVisibility(GONE);

        // INVISIBLE still takes part in layout, so the panel is measured before show first
        // animates it.
        setVisibility(View.INVISIBLE);

        // Tapping outside the panel dismisses the dialog the same way the preset buttons do.
        overlayView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setTitle(String title) {
        // A null title hides both the title and its divider, which is looked up by id on each
        // call.
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
            findViewById(R.id.title_divider).setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
            findViewById(R.id.title_divider).setVisibility(GONE);
        }
    }

    public void setMessage(String message) {
        // A null message hides the message view and leaves its old text in place.
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(VISIBLE);
        } else {
            messageView.setVisibility(GONE);
        }
    }

    /**
     * Resets existing content view and sets a new one
     */
    public void setCustomView(View view) {
        // Clears every child already in contentView before adding the new view, whereas
        // addContentView only appends.
        contentView.removeAllViews();
        addContentView(view);
    }

    /**
     * Adds a new content view to the existing
     */
    public void addContentView(View view) {
        contentView.addView(view);
    }

    public void setPositiveButton(String buttonText, OnClickListener listener) {
        configureButton(positiveButton, buttonText, listener);
    }

    public void setNegativeButton(String buttonText, OnClickListener listener) {
        configureButton(negativeButton, buttonText, listener);
    }

    public void setNeutralButton(String buttonText, OnClickListener listener) {
        configureButton(neutralButton, buttonText, listener);
    }

    /**
     * A null text hides the button and leaves its old text and listener in place. Otherwise the
     * listener is installed as given, with no automatic hide. The dividers are recomputed in both
     * cases.
     */
    private void configureButton(UpTextView button, String buttonText, OnClickListener listener) {
        if (buttonText != null) {
            button.setText(buttonText);
            button.setOnClickListener(listener);
            button.setVisibility(VISIBLE);
        } else {
            button.setVisibility(GONE);
        }
        updateDividers();
    }

    private void setPositiveVisible(boolean visible) {
        positiveButton.setVisibility(visible ? VISIBLE : GONE);
        updateDividers();
    }

    private void setNegativeVisible(boolean visible) {
        negativeButton.setVisibility(visible ? VISIBLE : GONE);
        updateDividers();
    }

    private void setNeutralVisible(boolean visible) {
        neutralButton.setVisibility(visible ? VISIBLE : GONE);
        updateDividers();
    }

    /**
     * Two visible buttons get one divider: the left one for negative with neutral or negative with
     * positive, and the right one for neutral with positive. Three visible buttons get both
     * dividers, and one or none get neither.
     */
    private void updateDividers() {
        boolean negativeVisible = negativeButton != null && negativeButton.getVisibility() == View.VISIBLE;
        boolean neutralVisible = neutralButton != null && neutralButton.getVisibility() == View.VISIBLE;
        boolean positiveVisible = positiveButton != null && positiveButton.getVisibility() == View.VISIBLE;

        if (negativeVisible && neutralVisible && positiveVisible) {
            leftDividerView.setVisibility(View.VISIBLE);
            rightDividerView.setVisibility(View.VISIBLE);
        }
        // two visible
        else if (negativeVisible && neutralVisible) {
            leftDividerView.setVisibility(View.VISIBLE);
            rightDividerView.setVisibility(View.GONE);
        }
        else if (neutralVisible && positiveVisible) {
            leftDividerView.setVisibility(View.GONE);
            rightDividerView.setVisibility(View.VISIBLE);
        }
        else if (negativeVisible && positiveVisible) {
            leftDividerView.setVisibility(View.VISIBLE);
            rightDividerView.setVisibility(View.GONE);
        }

        else {
            leftDividerView.setVisibility(View.GONE);
            rightDividerView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new dialog that is still hidden; the caller must add it to a layout and call show.
     */
    public static UpDialogView createConfirmDialog(Context context, String title, String text,
                                                   String confirmText, OnClickListener listener) {
        UpDialogView dialog = new UpDialogView(context);
        dialog.setConfirmContent(title, text, confirmText, listener);
        return dialog;
    }

    /**
     * Hides the neutral button. Visibility of positive and negative is handled in
     * {@link #setPositiveButton(String, OnClickListener)} and {@link #setNegativeButton(String, OnClickListener)}.
     */
    public void setConfirmContent(String title, String message, String confirmText, final OnClickListener listener) {
        setTitle(title);
        setMessage(message);
        // Positive and negative are configured below, and pressing either one ends in hide.
        setNeutralVisible(false);
        // The caller's listener, if not null, runs before the dialog hides; with a null listener
        // the button only closes the dialog.
        setPositiveButton(confirmText, new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                hide();
            }
        });
        // The negative button always shows the cancel string and only closes the dialog.
        setNegativeButton(getContext().getString(R.string.cancel), new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Hides the positive and negative buttons.
     * Visibility of neutral is handled in {@link #setNeutralButton(String, OnClickListener)}.
     */
    public void setInfoContent(String title, String message, String buttonTextNeutral) {
        setTitle(title);
        setMessage(message);
        setNegativeVisible(false);
        setPositiveVisible(false);
        // The only visible button closes the dialog; a null text leaves the dialog with no
        // buttons, so only the overlay can close it.
        setNeutralButton(buttonTextNeutral, new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Hides the positive and negative buttons.
     * Visibility of neutral is handled in {@link #setNeutralButton(String, OnClickListener)}.
     */
    public void setInfoContentWithCallback(String title, String message, String buttonTextNeutral, Runnable callback) {
        setTitle(title);
        setMessage(message);
        setNegativeVisible(false);
        setPositiveVisible(false);
        // The callback runs after the hide animation ends, whether hide came from the neutral
        // button or from the overlay, and it stays set for later hides too.
        setOnHiddenCallback(callback);
        setNeutralButton(buttonTextNeutral, new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setOnHiddenCallback(Runnable callback) {
        onHiddenCallback = callback;
    }

    public void show() {
        Point screenSize = DisplayHelper.getInstance().getScreenSize(getContext());
        // main content animation
        AnimatorSet slideUpAnimator = new AnimatorSet();
        Animator slideUpOverlay = ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0f, 1f);
        // The panel starts half a screen height below its resting place and rises to zero. On a
        // 1920 px tall screen it starts 960 px down, and the overshoot interpolator lets it pass
        // slightly above before settling.
        Animator slideUpMain = ObjectAnimator.ofFloat(dialogMainLayout, View.TRANSLATION_Y, screenSize.y / 2, 0f);
        slideUpAnimator.playTogether(slideUpOverlay, slideUpMain);
        slideUpAnimator.setInterpolator(new OvershootInterpolator());
        slideUpAnimator.setDuration(350L);
        slideUpAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Made visible only when the animation starts, since the constructor left the view
                // invisible.
                setVisibility(View.VISIBLE);
            }
        });
        slideUpAnimator.start();
        showing = true;
    }

    public void hide() {
        Point screenSize = DisplayHelper.getInstance().getScreenSize(getContext());
        AnimatorSet slideDownAnimator = new AnimatorSet();
        Animator slideDownOverlay = ObjectAnimator.ofFloat(overlayView, View.ALPHA, 0f);
        // Unlike show, these animators give only end values, so they start from the current
        // values: a hide during show continues from wherever the panel and overlay are, down a
        // full screen height.
        Animator slideDownMain = ObjectAnimator.ofFloat(dialogMainLayout, View.TRANSLATION_Y, screenSize.y);
        slideDownAnimator.playTogether(slideDownOverlay, slideDownMain);
        slideDownAnimator.setInterpolator(new DecelerateInterpolator());
        slideDownAnimator.setDuration(350L);
        slideDownAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // GONE rather than INVISIBLE, so the hidden dialog no longer takes layout space;
                // the callback runs after this.
                setVisibility(View.GONE);
                if (onHiddenCallback != null) {
                    onHiddenCallback.run();
                }
            }
        });
        slideDownAnimator.start();
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }
}
