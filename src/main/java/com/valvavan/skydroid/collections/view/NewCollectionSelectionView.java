package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.text.Html;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * Row offering to create a new collection. It hides the photos and subtitle and never binds data.
 */
public class NewCollectionSelectionView extends CollectionSelectionView {

  public NewCollectionSelectionView(Context context, SelectionHelper.OnClusteredItemSelectedListener listener, boolean isTrueBackground, String collectionName) {
    super(context, listener, isTrueBackground);
    setup(collectionName);
  }

  private void setup(String collectionName) {
    getPhotoContainer().setVisibility(GONE);
    getSubtitleView().setVisibility(GONE);

    // Resolves to the override below, which ignores the flag.
    applyTheme(false);
    setCollectionName(collectionName);
  }

  public void setCollectionName(String collectionName) {
    getCollectionTitle().setText(
        getResources().getString(R.string.collections_create_new_loop,
                                 collectionName));
  }


  /**
   * Shows the invited person's name in the title.
   *
   * @param name the name of the person being invited
   */
  public void setEmailInvitationName(String name) {
    // The font is only changed when the title is an UpTextView.
    if (getCollectionTitle() instanceof UpTextView) {
      ((UpTextView) getCollectionTitle()).setFont("CamphorPro-Regular.ttf");
    }
    getCollectionTitle().setText(Html.fromHtml(getResources().getString(R.string.collections_new_invitation_formatted, name)));
  }

  /**
   * Overriding this so we can't bind data, it's not applicable to the new collection component
   */
  @Override
  public void bind(AbstractDataArray dataArray, int index) {

  }

  /**
   * Overriding this because all children in this view should not be bound.
   */
  @Override
  protected void bindChildren(AbstractDataArray subclusters) {
    // Resets the title to the create-new text with an empty name, replacing any name set earlier.
    setup("");
  }

  @Override
  protected void applyTheme(boolean isTrueBackground) {
    // Ignores the flag: the background is always transparent and only the title color follows
    // isCompact().
    setBackgroundColor(getResources().getColor(R.color.transparent));
    if (isCompact()) {
      getCollectionTitle()
          .setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
    } else {
      getCollectionTitle()
          .setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
    }
  }

}
