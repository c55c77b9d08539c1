package com.valvavan.skydroid.collections.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.mosaic.view.CondensedClusterView;
import com.valvavan.skydroid.util.SelectionHelper;

import valvavan.views.ViewType;

/**
 * The View for selecting a Collection.
 */
public class CollectionSelectionView extends CondensedClusterView {

  private LinearLayout selectorView;
  private final View dividerView;

  public CollectionSelectionView(Context context,
                                 SelectionHelper.OnClusteredItemSelectedListener listener, boolean isTrueBackground) {
    this(context, null, listener, isTrueBackground);
  }

  public CollectionSelectionView(Context context, AttributeSet attrs,
                                 SelectionHelper.OnClusteredItemSelectedListener listener, boolean isTrueBackground) {
    this(context, attrs, 0, listener, isTrueBackground);
  }

  /**
   * Constructs a new CollectionSelectionView.
   *
   * @param context  the context
   * @param attrs    the attributes used to construct the view
   * @param defStyle the style used to construct the view
   */
  public CollectionSelectionView(Context context, AttributeSet attrs, int defStyle,
                                 SelectionHelper.OnClusteredItemSelectedListener listener, boolean isTrueBackground) {
    super(context, attrs, defStyle, listener, CategoryGroup.COLLECTION,
        isTrueBackground);
    // applyTheme dereferences both views, so the layout must contain R.id.selector and
    // R.id.divider.
    selectorView = (LinearLayout) findViewById(R.id.selector);
    dividerView = findViewById(R.id.divider);
  }

  /**
   * Binds the view to the data.
   *
   * @param array the array containing the data to bind
   * @param index the index within the array to bind the data from
   */
  @Override
  public void bind(final AbstractDataArray array, final int index) {
    super.bind(array, index);

    // The home view shows the current user's first name as its title
    if (array instanceof ViewCluster && ((ViewCluster) array).getType() == ViewType.HOME) {
      String firstName = AddToCollectionSheet.getCurrentUserFirstName(getContext());
      getCollectionTitle().setText(firstName);
      getSubtitleView().setText(getResources().getString(R.string.sharing_home_view_subtitle));
    }
    // Always applies the false theme here, whatever isTrueBackground was passed to the
    // constructor, so the row ends up with a transparent background.
    applyTheme(false);

    // With no listener, no click handler is set, and any handler from an earlier bind stays on the
    // view.
    if (getSelectionListener() != null) {
      setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          // Reports the index captured at bind time, not a value read at click time.
          getSelectionListener()
              .onItemSelectedInArray(CollectionSelectionView.this, index, 0, null, null);
        }
      });
    }
  }

  /**
   * Apply the theme for this view.
   *
   * @param isTrueBackground if true, a background color is set as well
   */
  protected void applyTheme(@Deprecated boolean isTrueBackground) {
    // Drawables and text colors depend only on isCompact(): compact rows get the dark variants,
    // others the light ones. The flag only chooses the background color.
    if (isTrueBackground) {
      if (isCompact()) {
        dividerView
            .setBackground(getResources().getDrawable(R.drawable.list_divider_large_padding_dark));
        selectorView
            .setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
        // With the flag set, compact rows get transparent white and non-compact rows light gray.
        // Without it, both are transparent.
        setBackgroundColor(getResources().getColor(R.color.transparent_white));
        getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
        getSubtitleView().setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
      } else {
        dividerView
            .setBackground(getResources().getDrawable(R.drawable.list_divider_large_padding));
        selectorView.setBackground(getResources().getDrawable(R.drawable.main_selector));
        setBackgroundColor(getResources().getColor(R.color.light_gray));
        getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        getSubtitleView().setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
      }
    } else {
      setBackgroundColor(getResources().getColor(R.color.transparent));
      if (isCompact()) {
        dividerView
            .setBackground(getResources().getDrawable(R.drawable.list_divider_large_padding_dark));
        selectorView.setBackground(getResources().getDrawable(R.drawable.main_selector_dark));
        getCollectionTitle()
            .setTextColor(getResources().getColor(R.color.normal_text_color_dark_bg));
        getSubtitleView().setTextColor(getResources().getColor(R.color.secondary_text_color_dark_bg));
      } else {
        dividerView.setBackground(getResources().getDrawable(R.drawable.list_divider_large_padding));
        selectorView.setBackground(getResources().getDrawable(R.drawable.main_selector));
        getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        getSubtitleView().setTextColor(getResources().getColor(R.color.secondary_text_color_light_bg));
      }
    }
  }

  @Override
  protected void bindChildren(AbstractDataArray subclusters) {
    super.bindChildren(subclusters);
    // Reapplies the false theme after the children are bound, so it is the last styling applied to
    // the view.
    applyTheme(false);
  }

  /**
   * Returns the placeholder drawable resource ID used when the data is not available.
   */
  @Override
  protected int getPlaceholderResId() {
    // Matches applyTheme: the dark placeholder for compact rows, the light one otherwise.
    if (isCompact()) {
      return R.drawable.placeholder_background_dark;
    } else {
      return R.drawable.placeholder_background;
    }
  }

}
