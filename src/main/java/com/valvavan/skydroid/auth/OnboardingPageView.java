/*
 * Builds one onboarding page from a layout with an image, a title and a message. The image starts
 * fully transparent, and bind fills in the content and makes only the first page's image opaque.
 * The pager then calls fadeIn to animate the image in when a page settles and resetImage to hide
 * it again when the page leaves.
 */
package com.valvavan.skydroid.auth;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class OnboardingPageView extends LinearLayout {
  private static final String TAG = "OnboardingPageView";

  private static final int TRANSPARENT_ALPHA = 0;
  private static final int OPAQUE_ALPHA = 255;

  private final UpTextView titleView;
  private final UpTextView messageView;
  private final ImageView imageView;

  public OnboardingPageView(Context context) {
    this(context, null);
  }

  public OnboardingPageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public OnboardingPageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(getContext(), R.layout.view_onboarding_page_view, this);
    setOrientation(VERTICAL);

    imageView = (ImageView) findViewById(R.id.page_image);
    imageView.setImageAlpha(TRANSPARENT_ALPHA);
    titleView = (UpTextView) findViewById(R.id.page_title);
    messageView = (UpTextView) findViewById(R.id.page_message);
  }

  public void bind(OnboardingSplashFragment.PageData data, int pageIndex) {
    imageView.setImageResource(data.getImageResId());
    titleView.setText(data.getTitleResId());
    // ONE_HOME passes 0 (UNDEFINED) as its message, so its message view keeps whatever the layout
    // holds.
    if (data.getMessageResId() != OnboardingSplashFragment.PageData.UNDEFINED) {
      messageView.setText(data.getMessageResId());
    }
    if (pageIndex == 0) {
      // set image opaque for the first image
      imageView.setImageAlpha(OPAQUE_ALPHA);
    }
  }

  public void fadeIn() {
    // Only a fully transparent image animates, so the already opaque first page and an image that
    // is mid-fade are not restarted.
    if (imageView.getImageAlpha() == TRANSPARENT_ALPHA) {
      ValueAnimator alphaAnimator = ValueAnimator.ofInt(TRANSPARENT_ALPHA, OPAQUE_ALPHA);
      alphaAnimator.setDuration(500);
      alphaAnimator.setInterpolator(new DecelerateInterpolator());
      alphaAnimator.addUpdateListener(
          animation -> imageView.setImageAlpha((Integer) animation.getAnimatedValue()));
      alphaAnimator.start();
    }
  }

  public void resetImage() {
    imageView.setImageAlpha(TRANSPARENT_ALPHA);
  }
}
