/*
 * Horizontal bar of copy and delete buttons, inflated into itself over a dark rounded background.
 * setActions always wires the copy button. The delete button and its listener appear only for a
 * comment whose isInitiator() is true.
 */
package com.valvavan.skydroid.comments.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.ui.UpTextView;

public class CommentActionsPopoverView extends LinearLayout {

  private final UpTextView copyButton;
  private final UpTextView deleteButton;

  public CommentActionsPopoverView(Context context) {
    this(context, null);
  }

  public CommentActionsPopoverView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CommentActionsPopoverView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Inflation attaches the layout to this view, so it must come before the findViewById lookups
    // below, which would otherwise return null.
    inflate(this.getContext(), R.layout.view_comment_actions_view, this);

    this.copyButton = (UpTextView) findViewById(R.id.copyButton);
    this.deleteButton = (UpTextView) findViewById(R.id.deleteButton);
    setBackground(getResources().getDrawable(R.drawable.rounded_corners_dark));
    setOrientation(HORIZONTAL);
  }

  public void setActions(
      Comment comment, View.OnClickListener copyListener, View.OnClickListener deleteListener) {
    copyButton.setOnClickListener(copyListener);
    if (comment.isInitiator()) {
      deleteButton.setVisibility(VISIBLE);
      deleteButton.setOnClickListener(deleteListener);
    } else {
      // GONE removes the delete button from the row. Its listener is also cleared, so a view
      // rebound after showing an initiator comment keeps no stale handler.
      deleteButton.setVisibility(GONE);
      deleteButton.setOnClickListener(null);
    }
  }

}
