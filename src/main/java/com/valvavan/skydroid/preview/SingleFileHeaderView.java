/*
 * Builds a horizontal header row by inflating a layout into itself and keeping references to its
 * icon, title, subtitle, video label and info button. It starts in the light style with no icon.
 * After that, setStyle recolors it, setArrow swaps the info button image, and the getters hand the
 * child views out directly.
 */
package com.valvavan.skydroid.preview;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.ui.UpTextView;

@Deprecated
public class SingleFileHeaderView extends LinearLayout {

  public enum Arrow {
    DOWN, UP, PRESSED, NONE
  }
  
  public enum Style {
    LIGHT, DARK
  }

  /**
   * Only setStyle uses this, to switch its selector background between the light and dark
   * variants.
   */
  private final LinearLayout textContainer;
  private UpTextView titleView;
  private UpTextView videoLabel;
  private UpTextView subtitleView;
  private ImageView iconView;
  private ImageView infoButton;

  public SingleFileHeaderView(Context context) {
    this(context, null);
  }

  public SingleFileHeaderView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SingleFileHeaderView(Context context, AttributeSet attrs, int defStyle) {

    super(context, attrs, defStyle);
    // Inflating with this view as root attaches the layout's children directly to it, so the
    // findViewById calls below search those children.
    inflate(getContext(), R.layout.view_single_file_header, this);
    
    iconView = (ImageView) findViewById(R.id.icon);
    textContainer = (LinearLayout) findViewById(R.id.textContainer);
    titleView = (UpTextView) findViewById(R.id.metadataHeader);
    subtitleView = (UpTextView) findViewById(R.id.secondaryText);
    videoLabel = (UpTextView) findViewById(R.id.videoDuration);
    infoButton = (ImageView) findViewById(R.id.metadataInfoButton);
    
    // This must run after all six lookups because setStyle writes to each of them.
    setStyle(Style.LIGHT);
    setOrientation(LinearLayout.HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    
    // Passing 0 clears any image the layout gave the icon and gives the title its normal left
    // padding, so a new header shows no icon.
    setIcon(0);
  }

  public UpTextView getTitleView() {
    return titleView;
  }

  public UpTextView getSubtitleView() {
    return subtitleView;
  }
  
  public ImageView getInfoButton() {
    return infoButton;
  }
  
  public UpTextView getVideoLabel() {
    return videoLabel;
  }

  /**
   * Modifies the left padding depending on whether an icon is shown or not.
   */
  void setIcon(@DrawableRes int resId) {
    // A value of 0 passes this check, so setIcon(0) clears the image, while a negative id leaves
    // the current image in place.
    if (resId >= 0) {
      iconView.setImageResource(resId);
    }
    
    // Only 0 keeps the title padded; a negative id such as -1 skips the image change above but
    // still drops the padding to zero, as a real drawable id does.
    if (resId == 0) {
      titleView.setPadding(getResources().getDimensionPixelSize(R.dimen.up_padding_normal), 0, 0, 0);
    } else {
      titleView.setPadding(0, 0, 0, 0);
    }
  }

  void setArrow(Arrow state) {
    switch (state) {
      // Any unlisted value shares the NONE branch, where id 0 clears the button image; a null
      // state throws NullPointerException at the switch.
      default:
      case NONE:
        infoButton.setImageResource(0);
        break;
      case DOWN:
        infoButton.setImageResource(R.drawable.singlefile_arrow_down);
        break;
      case UP:
        infoButton.setImageResource(R.drawable.singlefile_arrow_up);
        break;
      case PRESSED:
        infoButton.setImageResource(R.drawable.singlefile_arrow_pressed);
        break;
    }
  }

  public ImageView getIconView() {
    return iconView;
  }
  
  public void setStyle(Style style) {
    // Both branches update the same six views, so switching styles fully replaces the previous
    // look; LIGHT sets a drawable background on this view while DARK sets a plain color.
    switch (style) {
      case LIGHT:
        this.setBackground(getResources().getDrawable(R.drawable.floating_header_bg));
        textContainer.setBackgroundResource(R.drawable.main_selector);
        titleView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        subtitleView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        videoLabel.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        videoLabel.setBackgroundResource(R.drawable.main_selector);
        infoButton.setBackgroundResource(R.drawable.main_selector);
        iconView.setBackgroundResource(R.drawable.main_selector);
        break;
        
      case DARK:
        this.setBackgroundColor(getResources().getColor(R.color.dark_overlay));
        textContainer.setBackgroundResource(R.drawable.main_selector_dark);
        titleView.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
        subtitleView.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
        videoLabel.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
        videoLabel.setBackgroundResource(R.drawable.main_selector_dark);
        infoButton.setBackgroundResource(R.drawable.main_selector_dark);
        iconView.setBackgroundResource(R.drawable.main_selector_dark);
        break;
        
      default:
        break;
    }
  }
}
