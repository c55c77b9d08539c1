/*
 * Waits for the user to confirm their email by repeatedly signing in with the account held by
 * LoginActivity while the fragment is started. A ticker is subscribed in onStart and disposed in
 * onStop. A resend button asks for another confirmation email and stays disabled until the request
 * answers. On a successful sign-in, the progress view fades into a completed image, and the
 * inherited success handling runs after a further delay.
 */
package com.valvavan.skydroid.auth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.UpLog;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

import valvavan.ValvavanSession;
import valvavan.core.SessionError;

public class AwaitingEmailFragment extends AuthNavigationFragment {
  private static final String TAG = "AwaitingEmailFragment";

  private final ResendConfirmationEmailCallback resendCallback = new ResendConfirmationEmailCallback();

  private ViewGroup progressHolder;
  private ImageView spinner;

  private ImageView completedImage;
  private View resendButton;
  private Disposable subscription;

  /**
   * Returns a new instance of AwaitingEmailFragment.
   */
  public static AwaitingEmailFragment newInstance() {
    AwaitingEmailFragment fragment = new AwaitingEmailFragment();
    return fragment;
  }

  @Override
  public void onStart() {
    super.onStart();

    // create ticker for signin attempts
    subscription = createTicker().subscribeWith(new DisposableSubscriber<Long>() {
      @Override
      public void onComplete() {
      }

      @Override
      public void onError(Throwable t) {
      }

      @Override
      public void onNext(Long aLong) {
        handleTick(aLong);
      }

      public void handleTick(Long tick) {
        // trigger signin with stored account details
        Account account = getLoginActivity().getAccount();
        getLoginActivity().signIn(account.getProvider(), getLoginActivity().getGateway(), account.getEmail(),
            account.getPassword(), account.getProviderId(), null, account.getSignInToken());
      }

    });
  }

  @Override
  public void onStop() {
    super.onStop();

    // cancel ticker
    if (subscription != null && !subscription.isDisposed()) {
      subscription.dispose();
    }
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.signup_awaiting_email, null);  // No root ViewGroup

    progressHolder = (ViewGroup) view.findViewById(R.id.progressViewHolder);
    spinner = (ImageView) view.findViewById(R.id.spinner);
    Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
    spinner.startAnimation(animation);

    resendButton = view.findViewById(R.id.buttonResendEmail);
    resendButton.setOnClickListener((clickedView) -> resendConfirmationEmail());

    completedImage = (ImageView) view.findViewById(R.id.completedImage);

    return view;
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedState) {
    super.onViewCreated(view, savedState);
  }

  /**
   * Initiates a request to resend the confirmation email to the user.
   */
  private void resendConfirmationEmail() {
    // Disabled before the request so that another tap cannot send a second request while one is
    // pending. The callback re-enables the button on either outcome.
    setResendEnabled(false);

    SkydroidValvavan.resendConfirmationEmail(
        getLoginActivity().getGateway(), getLoginActivity().getAccount(), resendCallback);
  }

  private void setResendEnabled(boolean enabled) {
    if (resendButton != null) {
      resendButton.setEnabled(enabled);
    }
  }

  private Flowable<Long> createTicker() {
    // The first tick fires after 1 second and then every 7 seconds, so sign-in is attempted at
    // about 1 s, 8 s, 15 s and so on after onStart. No scheduler is given, so RxJava's default
    // computation scheduler emits the ticks.
    return Flowable.interval(1L, 7L, TimeUnit.SECONDS);
  }


  @Override
  void onLoginSuccess(SkydroidValvavan skydroidValvavan, ValvavanSession.IdentityProvider identityProvider, String username) {
    UpLog.debug(TAG, "onLoginSuccess, identityProvider [" + identityProvider + "], username [" + username + "]");

    // The base handling, which is completeLogin with a null password, is deferred until the fade
    // and the delay have finished.
    fadeThenRun(() -> AwaitingEmailFragment.super.onLoginSuccess(skydroidValvavan, identityProvider, username));
  }

  /**
   * Makes completedImage visible at alpha 0 so its fade starts from transparent. It then
   * cross-fades progressHolder out over 350 ms with deceleration, hides the progress view at the
   * end, and posts the task for 2000 ms later. The task therefore starts about 2.35 s after this
   * call.
   */
  private void fadeThenRun(Runnable task) {
    final View progress = progressHolder;
    final View completed = completedImage;
    completed.setAlpha(0);
    completed.setVisibility(View.VISIBLE);

    AnimatorSet progressToCompleted = new AnimatorSet();
    progressToCompleted.playTogether(Lists.newArrayList(new Animator[]{ObjectAnimator.ofFloat(progress, View.ALPHA, 0),
        ObjectAnimator.ofFloat(completed, View.ALPHA, 1)}));
    progressToCompleted.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        progress.setVisibility(View.INVISIBLE);
        completed.postDelayed(task::run, 2000);
      }
    });
    progressToCompleted.setDuration(350);
    progressToCompleted.setInterpolator(new DecelerateInterpolator());
    progressToCompleted.start();
  }

  private class ResendConfirmationEmailCallback implements ValvavanSession.ResendConfirmationEmailCallback {
    @Override
    public void onSucceeded() {
      UpLog.info(TAG, "onResendConfirmationEmailSucceeded");
      // Both outcomes post to UiThreadHelper before touching the button, so the view change runs
      // through the UI-thread helper rather than on the callback's thread. Re-enabling in both
      // cases lets the user try again.
      UiThreadHelper.getInstance().post(() -> setResendEnabled(true));
    }

    @Override
    public void onFailed(SessionError error) {
      UpLog.warn(TAG, "onResendConfirmationEmailFailed, error [" + error + "]");
      UiThreadHelper.getInstance().post(() -> setResendEnabled(true));
    }
  }
}
