/*
 * Onboarding card that inflates its layout into itself and caches the icon, action button, title,
 * body and footer views. Callers fill these in and attach click handlers after construction.
 */
package com.valvavan.skydroid.activityfeed.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

/**
 * A view that shows an onboarding prompt: icon, title and body text, an 'action' button
 * and a clickable footer text.
 */
public class OnboardingCardView extends FrameLayout {

  private final ImageView iconView;
  private final ImageView actionButton;

  private final UpTextView titleView;
  private final UpTextView bodyView;

  private final UpTextView footerButton;

  public OnboardingCardView(Context context) {
    this(context, null);
  }

  public OnboardingCardView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * The one- and two-argument constructors delegate here, with a null attribute set and a zero
   * default style.
   */
  public OnboardingCardView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    // Inflation must come before the findViewById calls, since all five child views come from this
    // layout.
    inflate(getContext(), R.layout.card_view_onboarding, this);

    iconView = (ImageView) findViewById(R.id.icon);
    actionButton = (ImageView) findViewById(R.id.action_button);
    titleView = (UpTextView) findViewById(R.id.title);
    bodyView = (UpTextView) findViewById(R.id.body);
    footerButton = (UpTextView) findViewById(R.id.footer_button);

    // A divider-colored background and a selectable light foreground drawable give press feedback
    // over the whole card.
    setBackgroundColor(getResources().getColor(R.color.divider_card));
    setForeground(getResources().getDrawable(R.drawable.card_selectable_item_background_light));
  }

  public void setIcon(@DrawableRes int iconResId) {
    iconView.setImageResource(iconResId);
  }

  public void setText(String title, String body) {
    titleView.setText(title);
    bodyView.setText(body);
  }

  /**
   * Only the action button receives this listener; no click listener is set on the card itself
   * here.
   */
  public void setActionClickListener(View.OnClickListener listener) {
    actionButton.setOnClickListener(listener);
  }

  /**
   * Text and listener are set together, so the footer works as a text button.
   */
  public void setFooter(String text, View.OnClickListener clickListener) {
    footerButton.setText(text);
    footerButton.setOnClickListener(clickListener);
  }
}
