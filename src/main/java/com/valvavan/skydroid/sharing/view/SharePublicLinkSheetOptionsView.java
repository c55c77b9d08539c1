/*
 * Vertical, evenly padded panel with a title and three text buttons for a public link: open it,
 * view all links, and delete it. It only inflates its layout and offers setters for the title and
 * each button's click listener; the host supplies all behavior.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

public class SharePublicLinkSheetOptionsView extends LinearLayout {
  private final UpTextView titleView;
  private final UpTextView openLinkButton;
  private final UpTextView viewAllLinksButton;
  private final UpTextView deleteLinkButton;

  public SharePublicLinkSheetOptionsView(Context context) {
    this(context, null);
  }

  public SharePublicLinkSheetOptionsView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SharePublicLinkSheetOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Inflates straight into this LinearLayout, so the child ids below are found on this view.
    inflate(context, R.layout.public_link_bottom_sheet_options_view, this);

    titleView = (UpTextView) findViewById(R.id.linkConfirmationTitle);
    openLinkButton = (UpTextView) findViewById(R.id.openLinkButton);
    viewAllLinksButton = (UpTextView) findViewById(R.id.viewAllLinksButton);
    deleteLinkButton = (UpTextView) findViewById(R.id.deleteLinkButton);

    setOrientation(VERTICAL);
    // The same up_padding_normal value is applied on all four sides.
    int pad = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
    setPadding(pad, pad, pad, pad);
  }

  public void setTitle(String title) {
    titleView.setText(title);
  }

  /**
   * Each setter replaces any earlier listener on that button; the panel keeps no other state.
   */
  public void setOpenLinkButtonClickListener(OnClickListener onClickListener) {
    openLinkButton.setOnClickListener(onClickListener);
  }

  public void setViewAllLinksButtonClickListener(OnClickListener onClickListener) {
    viewAllLinksButton.setOnClickListener(onClickListener);
  }

  public void setDeleteLinkButtonClickListener(OnClickListener onClickListener) {
    deleteLinkButton.setOnClickListener(onClickListener);
  }

}
