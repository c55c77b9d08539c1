package com.valvavan.skydroid.mosaic.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.adapter.UploadProgressPresenter;
import com.valvavan.skydroid.activityfeed.adapter.UploadProgressPresenter.UploadProgressView;
import com.valvavan.skydroid.activityfeed.adapter.UploadProgressPresenter.UploadState;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.util.SelectionHelper;

/**
 * Condensed activity row that shows upload progress. The arrow is hidden while an upload runs, and
 * clicks are passed on only when no upload is running.
 */
public class CondensedProgressClusterView extends CondensedClusterView implements UploadProgressView {


    private static final String TAG = "CondensedProgressClusterView";

    private UploadState uploadState = UploadState.UNKNOWN;
    private ActivityCluster currentCluster;
    private View.OnClickListener expansionListener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clicks are dropped while an upload runs, or when no expansion listener is set.
            if (isNotRunning() && expansionListener != null) {
                expansionListener.onClick(view);
            }
        }
    };

    public CondensedProgressClusterView(Context context, SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup) {
        this(context, null, listener, categoryGroup, false);
    }

    public CondensedProgressClusterView(Context context, AttributeSet attrs, int defStyleAttr, SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup) {
        this(context, attrs, defStyleAttr, listener, categoryGroup, false);
    }

    public CondensedProgressClusterView(Context context, AttributeSet attrs, SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup, boolean isReadOnly) {
        this(context, attrs, 0, listener, categoryGroup, isReadOnly);
    }

    public CondensedProgressClusterView(Context context, AttributeSet attrs, int defStyleAttr, SelectionHelper.OnClusteredItemSelectedListener listener, CategoryGroup categoryGroup, boolean isReadOnly) {
        super(context, attrs, defStyleAttr, listener, categoryGroup, isReadOnly);

        // The title colour is set once here, and later binds change it only through the base
        // class.
        getCollectionTitle().setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));
        // Display subtitle even when idle
        getSubtitleView().setVisibility(View.VISIBLE);

        setOnClickListener(clickListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUploadState(UploadState state) {
        // A repeated state is ignored. States that arrive before a collection is set are dropped
        // and not stored, so uploadState keeps its old value.
        if (uploadState == state || currentCluster == null) {
            return;
        }

        switch (state) {
            case RUNNING:
                hideArrow();
                break;
            // Every state other than RUNNING shows the arrow.
            default:
                applyIdleState(state);
                break;
        }

        // The state is stored only after the views are updated, so the repeat check and
        // isNotRunning match what is shown.
        uploadState = state;
    }

    /**
     * Applies the idle state by showing the right arrow.
     *
     * @param state Does not do anything at the moment.
     */
    private void applyIdleState(UploadState state) {
        showArrow();
    }

    /**
     * Hides the loading spinner and shows the right arrow and the photo container.
     */
    private void showArrow() {
        getLoaderView().setVisibility(GONE);
        getActivityArrowView().setVisibility(VISIBLE);
        getPhotoContainer().setVisibility(VISIBLE);
    }

    /**
     * Hides the loading spinner and the arrow and shows the photo container.
     */
    private void hideArrow() {
        getLoaderView().setVisibility(GONE);
        getActivityArrowView().setVisibility(GONE);
        getPhotoContainer().setVisibility(VISIBLE);
    }

    /**
     * Refresh the progress view. Should be called when the child data is updated.
     */
    @Override
    public void refresh() {
        // The tag check skips the refresh once the tag no longer holds this collection, for
        // example after clearView set it to null.
        if (currentCluster != null && currentCluster.equals(getTag())) {
            bindChildren(currentCluster);
        }
    }

    /**
     * Set the collection title for the progress view.
     *
     * @param title The title of the collection
     */
    @Override
    public void setCollectionTitle(String title) {
        getCollectionTitle().setText(title);
    }

    /**
     * Set the collection subtitle for the progress view.
     *
     * @param cluster The activity collection that we will display.
     */
    @Override
    public void setCollectionSubTitle(ActivityCluster cluster) {
        RecentActivityUtils.applySubtitle(getContext(), getSubtitleView(), cluster);
    }

    /**
     * Register the listener for clicks while no upload is running.
     *
     * @param listener The listener to register.
     */
    public void setOnExpansionListener(OnClickListener listener) {
        expansionListener = listener;
    }

    /**
     * Set the {@link ActivityCluster}.
     *
     * @param collection The activity collection that we will display.
     */
    public void setCurrentCollection(ActivityCluster collection) {
        currentCluster = collection;
        // The tag mirrors the collection so that refresh can tell whether this view still shows
        // it.
        setTag(currentCluster);
    }

    /**
     * @return The current collection this widget points to.
     */
    @Override
    public ActivityCluster getCurrentCollection() {
        return currentCluster;
    }

    /**
     * @return true if the state is not {@link com.valvavan.skydroid.activityfeed.adapter.UploadProgressPresenter.UploadState#RUNNING}.
     */
    private boolean isNotRunning() {
        return uploadState != UploadProgressPresenter.UploadState.RUNNING;
    }

    /**
     * Reset the view to its default state.
     * The right arrow icon is visible.
     */
    private void resetView() {
        setTag(null);
        getCollectionTitle().setText("");
        getSubtitleView().setText("");
        clearPhotoContainer();
        showArrow();
        // Resetting to UNKNOWN means the next setUploadState call is applied even if it repeats
        // the state from before the reset.
        uploadState = UploadState.UNKNOWN;
    }

    @Override
    public void clearView() {
        // The listener and collection are dropped before resetView, so no click or refresh acts on
        // the old collection.
        unbind();
        this.expansionListener = null;
        this.currentCluster = null;
        resetView();
    }
}
