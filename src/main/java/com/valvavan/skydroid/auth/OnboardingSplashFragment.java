/*
 * Shows the first login screen: a four-page pager of onboarding pages over a wide background
 * image, plus sign-up, sign-in and gateway buttons. The background scrolls more slowly than the
 * pages. A layout listener recomputes the scroll ratio on each layout, and the page listener
 * multiplies the pager's offset by that ratio to move the background. The current page's analytics
 * property is tracked so view and click events report the page the user was on. A successful login
 * completes with the account id and no password, and a failure is only logged.
 */
package com.valvavan.skydroid.auth;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.rd.PageIndicatorView;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.analytics.LoginAnalytics;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.ValvavanSession;
import valvavan.core.UpException;

/**
 * Initial login screen that prompts the user to sign in / sign up with
 * different options.
 */
public class OnboardingSplashFragment extends AbstractLoginFragment {

  private static final String TAG = "OnboardingSplashFragment";

  private HorizontalScrollView scrollView;
  private ImageView backgroundView;
  private ViewPager viewPager;
  private PageIndicatorView pageIndicator;
  private UpTextView signUpButton;
  private UpTextView signInButton;
  private UpTextView gatewayButton;

  /**
   * Starts as the first page's property and is replaced on every page selection.
   */
  private String currentPageProperty = "WS1";
  private final List<PageData> pages =
      Lists.newArrayList(
          PageData.ONE_HOME,
          PageData.STORE_YOUR_STUFF,
          PageData.FIND_IT_EASILY,
          PageData.SHARE_IT_ANYTIME);

  private float scrollRatio;

  /**
   * Recomputed on every global layout, so a size change gets a fresh ratio before the next scroll.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
      () -> scrollRatio = computeScrollRatio();

  public static OnboardingSplashFragment newInstance() {
    return new OnboardingSplashFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LoginAnalytics.viewWelcomeScreen(currentPageProperty);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.onboarding_splash_screen, null);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    scrollView = (HorizontalScrollView) view.findViewById(R.id.scroll_view);
    backgroundView = (ImageView) view.findViewById(R.id.background);
    pageIndicator = (PageIndicatorView) view.findViewById(R.id.indicator);

    viewPager = (ViewPager) view.findViewById(R.id.view_pager);
    // Pager state is not saved, so a recreated screen starts again on the first page.
    viewPager.setSaveEnabled(false);
    viewPager.setAdapter(new SignInPageAdapter(getContext(), pages));
    viewPager.setPageTransformer(true, new PageTransformer());
    viewPager.addOnPageChangeListener(
        new ViewPager.OnPageChangeListener() {
          @Override
          public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Example: with a 1000 px pager and ratio 0.2, halfway between pages 1 and 2 the pager
            // has moved 1000 + 500 = 1500 px and the background 300 px.
            int scroll =
                (int)
                    ((viewPager.getWidth() * position + positionOffsetPixels)
                        * scrollRatio);
            scrollView.scrollTo(scroll, 0);
          }

          @Override
          public void onPageSelected(int position) {
            currentPageProperty = pages.get(position).getAnalyticProperty();
            LoginAnalytics.viewWelcomeScreen(currentPageProperty);
          }

          @Override
          public void onPageScrollStateChanged(int state) {}
        });
    pageIndicator.setViewPager(viewPager);

    // The sign-up button sits inside the signup_textView container and is looked up through it.
    signUpButton = (UpTextView) view.findViewById(R.id.signup_textView).findViewById(R.id.emailSignInButton);
    signUpButton.setText(R.string.onboarding_sign_up);
    signInButton = (UpTextView) view.findViewById(R.id.signin_textView);

    signUpButton.setOnClickListener(
        v -> {
          LoginAnalytics.clickSignUp(currentPageProperty);
          getLoginActivity().restartSignUp();
        });
    signInButton.setOnClickListener(
        v -> {
          LoginAnalytics.clickSignIn(currentPageProperty);
          getLoginActivity().showFragment(WelcomeBackFragment.newInstance(), true);
        });
    gatewayButton = (UpTextView) view.findViewById(R.id.setGatewayButton);
    setupGatewayPicker(gatewayButton);

    view.getViewTreeObserver()
        .addOnGlobalLayoutListener(layoutListener);
  }

  @Override
  public void onDestroyView() {
    View view = getView();
    if (view != null) {
      // Removed before super.onDestroyView, while getView still returns the view, so the listener
      // does not outlive the views it measures.
      view.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
    }
    super.onDestroyView();
  }

  private float computeScrollRatio() {
    // Maps the pager's total travel onto the background's extra width. Example: background 1600
    // px, pager 1000 px, four pages gives 600 / (1000 × 3) = 0.2. On the last page the pager has
    // moved 3000 px and the background 600 px, so their right edges line up.
    return (float) (backgroundView.getWidth() - viewPager.getWidth())
        / (viewPager.getWidth() * (viewPager.getAdapter().getCount() - 1));
  }

  @Override
  public void onLoginSuccess(SkydroidValvavan valvavan, ValvavanSession.IdentityProvider provider, String accountId) {
    // The account id goes in as the identifier, with a null password.
    completeLogin(provider, accountId, null);
  }

  @Override
  public void onLoginFailure(UpException exception) {
    UpLog.debug(TAG, "failure : " + exception);
  }

  @Override
  public void setUIState(UIState uiState) {
    // no-op
  }

  enum PageData {
    ONE_HOME(R.string.onboarding_one_home_title, 0, R.drawable.ws1, "WS1"),
    STORE_YOUR_STUFF(
        R.string.onboarding_store_it_title,
        R.string.onboarding_store_it_descr,
        R.drawable.ws2,
        "WS2"),
    FIND_IT_EASILY(
        R.string.onboarding_find_it_title,
        R.string.onboarding_find_it_descr,
        R.drawable.ws3,
        "WS3"),
    SHARE_IT_ANYTIME(
        R.string.onboarding_share_it_title, R.string.onboarding_share_it_descr, R.drawable.ws4, "WS4");

    /**
     * Marks a page with no message; bind then leaves the message view unchanged.
     */
    public static final int UNDEFINED = 0;

    @StringRes private final int titleResId;
    @StringRes private final int messageResId;
    @DrawableRes private final int imageResId;
    private final String analyticProperty;

    PageData(
        @StringRes int titleResId, @StringRes int messageResId, @DrawableRes int imageResId, String analyticProperty) {
      this.titleResId = titleResId;
      this.messageResId = messageResId;
      this.imageResId = imageResId;
      this.analyticProperty = analyticProperty;
    }

    @StringRes
    int getTitleResId() {
      return titleResId;
    }

    @StringRes
    int getMessageResId() {
      return messageResId;
    }

    @DrawableRes
    int getImageResId() {
      return imageResId;
    }

    String getAnalyticProperty() {
      return analyticProperty;
    }
  }

  private static class SignInPageAdapter extends PagerAdapter {
    private final Context context;
    private final List<PageData> pageData;

    SignInPageAdapter(Context context, List<PageData> pageData) {
      this.context = context;
      this.pageData = pageData;
    }

    @Override
    public int getCount() {
      // A null list counts as no pages.
      return pageData == null ? 0 : pageData.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      OnboardingPageView pageView = new OnboardingPageView(context);
      // Passing the position lets bind make page 0's image opaque from the start.
      pageView.bind(pageData.get(position), position);
      container.addView(pageView);
      return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Pages are matched by identity because instantiateItem returns the view itself as its key.
      return view != null && view == object;
    }
  }

  private static class PageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
      if (page instanceof OnboardingPageView) {
        OnboardingPageView onboardingPageView = (OnboardingPageView) page;
        // Exact comparisons: position 0 only when the page sits fully in view, ±1 only when it is
        // exactly one page away. Positions in between leave the image as it is.
        if (position == 0) {
          // fade in when the page fills full screen
          onboardingPageView.fadeIn();
        } else if (position == 1 || position == -1) {
          // hide the image when the page is off-screen
          onboardingPageView.resetImage();
        }
      }
    }
  }
}
