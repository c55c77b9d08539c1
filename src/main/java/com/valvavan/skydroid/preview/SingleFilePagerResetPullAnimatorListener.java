/*
 * When an animation ends, runs the base adapter's end handling and then resets the pager's pull
 * state, in that order.
 */
package com.valvavan.skydroid.preview;

import android.animation.Animator;

class SingleFilePagerResetPullAnimatorListener extends SingleFilePagerView.LockingAnimatorListenerAdapter {
  final SingleFilePagerView pagerView;

  SingleFilePagerResetPullAnimatorListener(SingleFilePagerView pagerView) {
    pagerView.super();
    this.pagerView = pagerView;
  }

  @Override
  public void onAnimationEnd(final Animator animation) {
    super.onAnimationEnd(animation);
    pagerView.resetPullState();
  }
}
