/*
 * One tile of the share chooser grid: an icon above a label inside a padded vertical layout.
 * setData copies the icon, title and click listener from a ShareChooserAdapter.ShareTarget, so
 * tapping anywhere on the tile runs that target's action. Subclasses get the icon's FrameLayout so
 * they can overlay extra views on the icon.
 */
package com.valvavan.skydroid.sharing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.sharing.adapter.ShareChooserAdapter;
import com.valvavan.skydroid.ui.UpTextView;

public class ShareTargetView extends LinearLayout {
  private final ImageView iconView;
  private final UpTextView iconLabel;
  private final FrameLayout iconFrame;

  public ShareTargetView(Context context) {
    this(context, null);
  }

  public ShareTargetView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ShareTargetView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    inflate(context, R.layout.view_share_target_view, this);

    iconView = (ImageView) findViewById(R.id.iconView);
    iconLabel = (UpTextView) findViewById(R.id.iconLabel);
    iconFrame = (FrameLayout) findViewById(R.id.iconFrame);

    setBackground(getResources().getDrawable(R.drawable.main_selector));
    setOrientation(VERTICAL);
    int pad = getResources().getDimensionPixelSize(R.dimen.up_padding_normal);
    setPadding(pad, pad, pad, pad);
  }

  public void setData(ShareChooserAdapter.ShareTarget target) {
    iconView.setImageDrawable(target.getIcon());
    iconLabel.setText(target.getTitle());
    // The listener goes on the whole tile, not just the icon, and replaces the one from any
    // earlier bind.
    setOnClickListener(target.getClickListener());
  }

  /**
   * Exposed so ShareTargetWithCountView can add its badge on top of the icon.
   */
  protected FrameLayout getIconFrame() {
    return iconFrame;
  }
}
