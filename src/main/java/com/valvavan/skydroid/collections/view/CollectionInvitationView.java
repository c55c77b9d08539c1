package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.sharing.view.ShareCollectionTokenizedTextView;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * The view for inviting people to a collection.
 */
public class CollectionInvitationView extends CollectionCreationView {

  private final TextView toTextView;

  public CollectionInvitationView(Context context) {
    // Defaults to the true-background theme.
    this(context, true);
  }

  public CollectionInvitationView(Context context, boolean trueBackground) {
    this(context, null);
    // The chained constructor already called applyTheme(true). This second call runs last, so the
    // trueBackground argument is the one that takes effect.
    applyTheme(trueBackground);
  }

  /**
   * Constructs a new CollectionInvitationView
   *
   * @param context the context
   * @param attr    the attributes used to construct the view
   */
  public CollectionInvitationView(Context context, AttributeSet attr) {
    this(context, attr, 0);
  }

  /**
   * Constructs a new CollectionInvitationView.
   *
   * @param context  the context
   * @param attr     the attributes used to construct the view
   * @param defStyle the style used to construct the view
   */
  public CollectionInvitationView(Context context, AttributeSet attr, int defStyle) {
    super(context, attr, defStyle);

    toTextView = (TextView) findViewById(R.id.toText);
    applyTheme(true);
  }

  public TextView getToText() {
    return toTextView;
  }

  @Override
  public void applyTheme(boolean isTrueBackground) {
    super.applyTheme(isTrueBackground);

    // A false flag means a light background, so the text takes the light-background secondary
    // color; true takes the dark-background one.
    if (!isTrueBackground) {
      toTextView.setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
    } else {
      toTextView.setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
    }
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.view_collection_invite_to_collection;
  }

  @Override
  public ShareCollectionTokenizedTextView getInviteInputField() {
    // Returns null when the input field from the layout is not a ShareCollectionTokenizedTextView,
    // so callers must check for null.
    if (getNewCollectionInputField() instanceof ShareCollectionTokenizedTextView) {
      return (ShareCollectionTokenizedTextView) getNewCollectionInputField();
    }
    return null;
  }

  @Override
  public void initialize(SelectionHelper.OnClusteredItemSelectedListener itemSelectedListener,
                                 ShareCollectionTokenizedTextView.TokenChangedListener tokenChangedListener,
                                 AbsListView scrollView, boolean trueBackGround) {
    // With any other field type the listeners are dropped without notice.
    if (getNewCollectionInputField() instanceof ShareCollectionTokenizedTextView) {
      ((ShareCollectionTokenizedTextView) getNewCollectionInputField())
          .initialize(itemSelectedListener, tokenChangedListener, scrollView, trueBackGround);
    }
  }
}
