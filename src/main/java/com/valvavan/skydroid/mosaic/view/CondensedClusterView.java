/*
 * A list row that shows a cluster as a photo strip next to a title and subtitle, built on
 * BaseCondensedView, with its sizes and visible parts chosen by the CategoryGroup passed at
 * construction. The constructor looks up child views, sets the photo container width, and hides
 * the subtitle or divider for some groups; onAttachedToWindow reapplies the width if it has
 * drifted. bind fills the title and subtitle according to whether the data is a ViewCluster or an
 * ActivityCluster, and bindChildren fills them again for a ViewCluster once its derived name has
 * finished loading. applyLayoutParams and getPhotoContainerHeight derive the row height and the
 * photo container height from the same per-group base size.
 */
package com.valvavan.skydroid.mosaic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.collections.util.CollectionUtils;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.ui.view.BaseCondensedView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * Condensed row view for a {@link ViewCluster} or an {@link ActivityCluster}.
 */
public class CondensedClusterView extends BaseCondensedView {

    /**
     * Made visible only by showSpacer; this class never hides it again, so its starting visibility
     * comes from the layout.
     */
    private final View spacerView;
    private final View dividerView;
    private final View textContainerView;
    /**
     * The arrow and the loader are not changed here; they are exposed through getters so
     * CondensedProgressClusterView can switch them when its upload state changes.
     */
    private final View activityArrowView;
    private final View loaderView;

    /**
     * Passes null attributes and isReadOnly false; every constructor ends in the six-argument one
     * below.
     */
    public CondensedClusterView(Context context,
                                SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup) {
        this(context, null, listener, categoryGroup, false);
    }

    public CondensedClusterView(Context context, AttributeSet attrs, int defStyleAttr,
                                SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup) {
        this(context, attrs, defStyleAttr, listener, categoryGroup, false);
    }

    public CondensedClusterView(Context context, AttributeSet attrs,
                                SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup, boolean isReadOnly) {
        this(context, attrs, 0, listener, categoryGroup, isReadOnly);
    }

    public CondensedClusterView(Context context, AttributeSet attrs, int defStyleAttr,
                                SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup, boolean isReadOnly) {
        // The child lookups come after the superclass constructor, so they only see the view
        // hierarchy it has built.
        super(context, attrs, defStyleAttr, listener, categoryGroup, isReadOnly);
        this.spacerView = findViewById(R.id.spacer);
        this.dividerView = findViewById(R.id.divider);
        this.textContainerView = findViewById(R.id.textContainer);
        this.activityArrowView = findViewById(R.id.activityFeedArrow);
        this.loaderView = findViewById(R.id.loader);
        // Sets the width once here; onAttachedToWindow checks it again later.
        updatePhotoContainerWidth(categoryGroup);
        if ((categoryGroup == CategoryGroup.COLLECTION) || (categoryGroup == CategoryGroup.ACTIVITY)) {
            // hide the subtitle view but keep its space
            getSubtitleView().setVisibility(INVISIBLE);
        }

        // GONE, unlike INVISIBLE above, also removes the divider's space, so activity rows have no
        // gap where it would be.
        if (categoryGroup == CategoryGroup.ACTIVITY) {
            dividerView.setVisibility(GONE);
        }
    }

    /**
     * Changes the width of the photoContainer based on the {@link CategoryGroup}.
     *
     * @param categoryGroup The category we are in.
     */
    public void updatePhotoContainerWidth(CategoryGroup categoryGroup) {
        // Photos, videos and collections get the variable preview width, music and activity get
        // the fixed small_condensed_width, and any other group keeps the width from the layout.
        if ((categoryGroup == CategoryGroup.PHOTOS_AND_VIDEOS) || (categoryGroup == CategoryGroup.COLLECTION)) {
            // The params object is changed and then set again, because setLayoutParams is what
            // makes the container lay out again with the new width.
            ViewGroup.LayoutParams layoutParams = getPhotoContainer().getLayoutParams();
            layoutParams.width = getVariablePreviewWidth();
            getPhotoContainer().setLayoutParams(layoutParams);
        } else if (categoryGroup == CategoryGroup.MUSIC || (categoryGroup == CategoryGroup.ACTIVITY)) {
            ViewGroup.LayoutParams layoutParams = getPhotoContainer().getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.small_condensed_width);
            getPhotoContainer().setLayoutParams(layoutParams);
        }
    }

    /**
     * getWidth returns 0 until the container has been laid out, so on a first attach the check
     * below usually differs and the width is set again. For ACTIVITY, updatePhotoContainerWidth
     * applies the small fixed width, not the variable one, so that check can keep triggering.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // All cards are the same except for Music
        if (!(getCategoryGroup() == CategoryGroup.MUSIC)) {
            if (getPhotoContainer().getWidth() != getVariablePreviewWidth()) {
                updatePhotoContainerWidth(getCategoryGroup());
            }
        }
    }

    @Override
    public void bind(AbstractDataArray subCluster, int groupType) {
        super.bind(subCluster, groupType);
        // Records whether the loading color was applied, so the reset at the end of bind does not
        // overwrite it.
        boolean isDerivedNameLoading = false;
        if (subCluster instanceof ViewCluster) {
            Context ctx = getContext();
            ViewCluster cluster = (ViewCluster) subCluster;
            CollectionUtils.bindClusterSubtitle(ctx, cluster, getSubtitleView());
            getSubtitleView().setVisibility(VISIBLE);
            // Users are loaded, so the cluster name can be shown.
            if (cluster.hasLoadedUsers()) {
                // If the users are not loaded yet, the title is left as it was.
                getCollectionTitle().setText(subCluster.getName());
            }
            // This runs after the name step, so when both conditions hold the loading text
            // replaces the cluster name.
            if (cluster.isLoadingDerivedName()) {
                isDerivedNameLoading = true;
                getCollectionTitle().setTextColor(getResources().getColor(R.color.helper_text_color_light_bg));
                getCollectionTitle().setText(getContext().getString(R.string.loading));
            }
        } else if (subCluster instanceof ActivityCluster) {
            getCollectionTitle().setText(subCluster.getName());
            RecentActivityUtils.applySubtitle(getContext(), getSubtitleView(), (ActivityCluster) subCluster);
            getSubtitleView().setVisibility(VISIBLE);
        }

        // setTextColor stays on the view, so a view last bound to a loading cluster keeps the
        // helper color until this line runs.
        if (!isDerivedNameLoading) {
            getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        }
    }

    /**
     * Binds the children of the cluster. For a {@link ViewCluster} whose derived name is loaded it
     * also sets the title and subtitle.
     *
     * @param subCluster The cluster to bind.
     */
    @Override
    protected void bindChildren(AbstractDataArray subCluster) {
        // Completes bind: once the derived name is no longer loading, the name, the normal color
        // and the subtitle are applied together.
        super.bindChildren(subCluster);
        if (subCluster instanceof ViewCluster) {
            ViewCluster cluster = (ViewCluster) subCluster;
            if (!cluster.isLoadingDerivedName()) {
                getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
                getCollectionTitle().setText(subCluster.getName());
                CollectionUtils.bindClusterSubtitle(getContext(), cluster, getSubtitleView());
                getSubtitleView().setVisibility(VISIBLE);
            }
        }
    }

    public TextView getSubtitleView() {
        // The view is looked up by id on every call, not cached in a field.
        return (TextView) findViewById(R.id.collectionSubTitle);
    }

    @Override
    protected int getRowLayout() {
        return R.layout.view_condensed_cluster;
    }

    @Override
    protected int getPlaceholderResId() {
        // Music rows use a generic album artwork; every other group uses the plain placeholder
        // background.
        if (getCategoryGroup() == CategoryGroup.MUSIC) {
            return R.drawable.album_artwork_generic;
        } else {
            return R.drawable.placeholder_background;
        }
    }

    public void showSpacer() {
        spacerView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyLayoutParams() {
        int itemHeight;
        // Activity and collection rows use the larger up_and_a_half height and third_up text
        // padding; other groups use the display up size. getPhotoContainerHeight makes the same
        // choice, so the two must stay in step.
        if ((getCategoryGroup() == CategoryGroup.ACTIVITY) || (getCategoryGroup() == CategoryGroup.COLLECTION)) {
            itemHeight = getResources().getDimensionPixelSize(R.dimen.up_and_a_half);
            findViewById(R.id.textContainer).setPadding(getResources().getDimensionPixelSize(R.dimen.third_up), 0, 0, 0);
        } else {
            itemHeight = DisplayHelper.getInstance().getUpSize(getContext());
            findViewById(R.id.textContainer).setPadding(getResources().getDimensionPixelSize(R.dimen.up_padding_normal), 0, 0, 0);
        }
        // The selector and the whole row get the same height; the row uses AbsListView params so
        // it can sit in a list view.
        findViewById(R.id.selector).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
    }

    @Override
    protected int getPhotoContainerHeight() {
        int upSize;
        if ((getCategoryGroup() == CategoryGroup.ACTIVITY) || (getCategoryGroup() == CategoryGroup.COLLECTION)) {
            upSize = getResources().getDimensionPixelSize(R.dimen.up_and_a_half);
        } else {
            upSize = DisplayHelper.getInstance().getUpSize(getContext());
        }
        // The container is the row height less normal_padding; for example, a 96 px row with 8 px
        // padding gives an 88 px container.
        return upSize - getResources().getDimensionPixelSize(R.dimen.normal_padding);
    }

    /**
     * Removes the photos and hides the container; showArrow in CondensedProgressClusterView makes
     * it visible again.
     */
    public void clearPhotoContainer() {
        getPhotoContainer().removeAllViews();
        getPhotoContainer().setVisibility(GONE);
    }

    public View getActivityArrowView() {
        return this.activityArrowView;
    }

    public View getLoaderView() {
        return this.loaderView;
    }
}
