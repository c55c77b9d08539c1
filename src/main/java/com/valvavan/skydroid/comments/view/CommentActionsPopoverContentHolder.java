/*
 * Builds the popover shown through HintCase that offers copy and delete actions for one comment.
 * getView applies the triangle colour, triangle size and margins from resources, then hands off to
 * the superclass. createContentView supplies a CommentActionsPopoverView wired with the stored
 * comment and listeners, laid out at full width and wrapped height.
 */
package com.valvavan.skydroid.comments.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.joanfuentes.hintcase.HintCase;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.ui.onboarding.AbstractCustomHintContentHolder;

public class CommentActionsPopoverContentHolder extends AbstractCustomHintContentHolder {

  private final Comment comment;
  private final View.OnClickListener copyListener;
  private final View.OnClickListener deleteListener;

  /**
   * Both listeners are marked non-null. The comment is only used later in setActions, so a null
   * comment fails when the content view is created, not here.
   */
  public CommentActionsPopoverContentHolder(
      Comment comment,
      @NonNull View.OnClickListener copyListener,
      @NonNull View.OnClickListener deleteListener) {
    this.comment = comment;
    this.copyListener = copyListener;
    this.deleteListener = deleteListener;
  }

  @Override
  public View getView(
      Context context, HintCase hc, ViewGroup customViewContainer) {
    // These setters run before super.getView, so the values are already in place when the base
    // class builds the view.
    setTriangleColor(context.getResources().getColor(R.color.darker_gray));
    setTriangleSize(context.getResources().getDimensionPixelSize(R.dimen.up_padding_normal));
    setMargins(context.getResources().getDimensionPixelSize(R.dimen.up_padding_normal));

    return super.getView(context, hc, customViewContainer);
  }

  @Override
  protected ViewGroup createContentView(Context context) {
    CommentActionsPopoverView popover = new CommentActionsPopoverView(context);
    popover.setActions(comment, copyListener, deleteListener);
    return popover;
  }

  @Override
  protected int getContentWidth() {
    return ViewGroup.LayoutParams.MATCH_PARENT;
  }

  @Override
  protected int getContentHeight() {
    return ViewGroup.LayoutParams.WRAP_CONTENT;
  }

  @Override
  protected boolean hasExtraRule() {
    return true;
  }
}
