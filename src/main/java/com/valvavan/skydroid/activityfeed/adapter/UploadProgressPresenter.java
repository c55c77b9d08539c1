/*
 * Keeps an upload-progress view in step with an activity cluster by merging two sources: a query
 * stream of upload progress results for the cluster, and the device-wide local upload progress
 * state, throttled to one update per 300 ms. Both sources funnel into updateView, which works out
 * a RUNNING, COMPLETE or UNKNOWN state and sets the view's state, subtitle and title, while also
 * recording the cluster as completed or not completed in SkydroidSettings. The constructor
 * subscribes, starts the query and draws once. release tears everything down and nulls cluster and
 * view, which the posted UI-thread callbacks check before touching anything.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.common.base.Optional;
import com.valvavan.data.QueryNotSuppliedException;
import com.valvavan.data.QueryStreamManager;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.model.UploadProgressInfo;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.activityfeed.util.UtilFunctions;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.SimpleOnDataChangedListener;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.LocalUploadProgressInfoState;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.util.UpLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.List;
import java.util.concurrent.TimeUnit;

import valvavan.upload.UploadProgressQueryResult;

public class UploadProgressPresenter {
    private static final String TAG = "UploadProgressPresenter";
    private final Context context;
    private LocalUploadProgressInfoState progressState;
    private QueryStreamManager<UploadProgressQueryResult> queryManager;
    private Disposable querySubscription;
    private UploadProgressView view;
    private ActivityCluster cluster;
    /**
     * Disposed in release; it feeds local state changes into updateView on the main thread.
     */
    private final io.reactivex.disposables.Disposable progressSubscription;

    /**
     * Attached to the cluster in startQuery and removed in release; any change to the cluster's
     * data only asks the view to refresh.
     */
    private OnDataChangedListener dataListener = new SimpleOnDataChangedListener() {
        @Override
        public void onDataChanged() {
            view.refresh();
        }
    };

    private final DisposableSubscriber<List<UploadProgressQueryResult>> queryResultSubscriber = new DisposableSubscriber<List<UploadProgressQueryResult>>() {
        @Override
        public void onError(Throwable t) {
            // A query that cannot be supplied marks the cluster completed in settings straight
            // away, before the progress is cleared below.
            if(t instanceof QueryNotSuppliedException) {
                SkydroidSettings.getInstance().addCompletedActivityCluster(String.valueOf(cluster.getActivityId().getValue()));
            }
            UiThreadHelper.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    // The check runs when the post executes, so a released presenter (cluster
                    // null) or a view now showing a different collection is left alone.
                    if (cluster != null && cluster.equals(view.getCurrentCollection())) {
                        cluster.setUploadProgress((UploadProgressInfo) null);
                        UploadProgressPresenter.this.updateView(cluster);
                    }
                }
            });
        }

        @Override
        public void onComplete() {

        }

        @Override
        public void onNext(List<UploadProgressQueryResult> results) {
            handleResults(results);
        }

        public void handleResults(final List<UploadProgressQueryResult> results) {
            // An empty batch is ignored, leaving the previous progress info in place.
            if (results.size() > 0) {
                UiThreadHelper.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        if (cluster != null && cluster.equals(view.getCurrentCollection())) {
                            // Only the first result is used; any further results in the same batch
                            // are dropped.
                            UploadProgressQueryResult result = results.get(0);
                            UploadProgressInfo uploadProgressInfo = new UploadProgressInfo(result);
                            cluster.setUploadProgress(uploadProgressInfo);
                            updateView(cluster);
                        }
                    }
                });
            }
        }
    };

    /**
     * UNKNOWN is never returned by computeUploadState; updateView treats it like the default case.
     */
    public enum UploadState {RUNNING, UNKNOWN, COMPLETE}

    public interface UploadProgressView {
        void refresh();
        void setUploadState(UploadState state);
        void clearView();
        ActivityCluster getCurrentCollection();
        void setCollectionSubTitle(ActivityCluster cluster);
        void setCollectionTitle(String title);
    }

    public UploadProgressPresenter(Context context, @NonNull UploadProgressView view, final ActivityCluster cluster) {
        this.context = context;
        this.view = view;
        this.cluster = cluster;
        this.progressState = LocalUploadProgressInfoState.getInstance();
        // throttleLast emits only the latest state in each 300 ms window, so a burst of progress
        // ticks causes at most one redraw per window, delivered on the main thread.
        this.progressSubscription = progressState.getProgressFlow()
                .throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber<LocalUploadProgressInfoState>() {
                    @Override
                    public void onNext(LocalUploadProgressInfoState localUploadProgressInfoState) {
                        onStateChanged(localUploadProgressInfoState);
                    }

                    public void onStateChanged(LocalUploadProgressInfoState state) {
                        // The newest state replaces the stored one before updateView, since
                        // computeUploadState reads the field.
                        progressState = state;
                        UploadProgressPresenter.this.updateView(cluster);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
        // Order matters: the progress subscription must exist before startQuery, and updateView
        // draws the initial state before the first refresh.
        startQuery(cluster);
        updateView(cluster);
        view.refresh();
    }


    private void startQuery(final ActivityCluster cluster) {
        // The query manager is created within a session and holds the cluster's upload progress
        // query.
        queryManager = SkydroidValvavan.doWithSession(
                (session, options) -> new QueryStreamManager<>(
                        session.getSession(), cluster.getUploadProgressQuery()));

        // Initial results and later inserted or updated items arrive in the same subscriber, so
        // both go through handleResults.
        querySubscription = queryManager.getResultsProcessor()
                .mergeWith(queryManager.observeMutations().map(UtilFunctions.insertedOrUpdatedItems()))
                .subscribeWith(queryResultSubscriber);

        queryManager.loadBatch();
        // A cluster with no children loaded yet gets its default limit and a subscription that
        // triggers loading; an already loaded cluster only needs the listener.
        if (!cluster.hasLoadedChildren()) {
            cluster.setDefaultLimit();
            cluster.subscribe(dataListener);
        } else {
            cluster.addOnDataChangedListener(dataListener);
        }
    }

    private void updateView(final ActivityCluster cluster) {
        // State is derived from the cluster's progress info together with the latest local
        // progress state held by this presenter.
        UploadState uploadState = computeUploadState(cluster, progressState);
        view.setUploadState(uploadState);
        view.setCollectionSubTitle(cluster);

        switch (uploadState) {
            case RUNNING: {
                SkydroidSettings.getInstance().removeCompletedActivityCluster(String.valueOf(cluster.getActivityId().getValue()));
                Optional<UploadProgressInfo> uploadProgressInfo = cluster.getUploadProgress();
                // computeUploadState only returns RUNNING when progress info is present, so this
                // guard holds as an invariant check.
                if (!uploadProgressInfo.isPresent()) {
                    UpLog.error(TAG, "Upload in paused state has no progress info");
                    throw new IllegalStateException("Upload in paused state has no progress info");
                }
                UploadProgressInfo info = uploadProgressInfo.get();
                // The title counts files using the progress info's total number of documents.
                final String title = buildTitle(context, cluster, info.getTotalDocumentCount());
                view.setCollectionTitle(title);
                break;
            }
            case COMPLETE: {
                // Each redraw in COMPLETE re-adds the cluster id, and a RUNNING redraw removes it,
                // so the stored set follows the latest computed state.
                SkydroidSettings.getInstance().addCompletedActivityCluster(String.valueOf(cluster.getActivityId().getValue()));
                final String title = RecentActivityUtils.describeActivity(context, cluster);
                view.setCollectionTitle(title);
                break;
            }
            case UNKNOWN:
            default: {
                view.setCollectionTitle(RecentActivityUtils.describeActivity(context, cluster));
                break;
            }
        }
    }

    private static UploadState computeUploadState(ActivityCluster cluster, LocalUploadProgressInfoState progressState) {
        // Only uploads from this device are checked against the local upload progress state
        if( cluster.isFromThisDevice() ) {
            return computeRunningState(cluster, progressState);
        } else {
            return computeCompletedState(cluster);
        }
    }

    /**
     * RUNNING needs all three: progress info, the local state holding its upload group id, and a
     * local state of RUNNING. Anything else, including missing info, is COMPLETE.
     */
    private static UploadState computeRunningState(ActivityCluster cluster, LocalUploadProgressInfoState progressState) {
        Optional<UploadProgressInfo> uploadProgressInfo = cluster.getUploadProgress();
        if (uploadProgressInfo.isPresent() &&
                progressState.containsGroup(uploadProgressInfo.get().getUploadGroupId()) &&
                progressState.getState() == LocalUploadProgressInfoState.UploadProgressState.RUNNING) {
            return UploadState.RUNNING;
        } else {
            return UploadState.COMPLETE;
        }
    }

    private static UploadState computeCompletedState(ActivityCluster cluster) {
        Optional<UploadProgressInfo> uploadProgressInfo = cluster.getUploadProgress();
        // For clusters from other devices only the progress info counts: info present and not
        // complete gives RUNNING, while complete info or no info gives COMPLETE.
        if( uploadProgressInfo.isPresent() ) {
            if( uploadProgressInfo.get().isComplete() ) {
                return UploadState.COMPLETE;
            } else {
                return UploadState.RUNNING;
            }
        } else {
            return UploadState.COMPLETE;
        }
    }

    public void release() {
        // The query subscription is disposed before the manager is reset, so no results arrive
        // from a manager being torn down.
        if (querySubscription != null && !querySubscription.isDisposed())
            querySubscription.dispose();
        querySubscription = null;
        if (queryManager != null) {
            queryManager.reset();
            queryManager = null;
        }
        // Nulling cluster makes any runnable already posted by the query subscriber skip its
        // update.
        if (cluster != null) {
            cluster.removeOnDataChangedListener(dataListener);
            cluster = null;
        }

        if(progressSubscription != null && !progressSubscription.isDisposed()) {
            progressSubscription.dispose();
        }

        // The view is cleared last and then dropped, so getView returns null after release.
        if (view != null){
            view.clearView();
            view = null;
        }
    }

    @NonNull
    private static String buildTitle(Context context, ActivityCluster cluster, long totalFiles) {
        // The file count is narrowed from long to int before it is formatted into the "adding"
        // title.
        return context.getResources().getString(R.string.upload_progress_title_adding,
                RecentActivityUtils.describeFileCount(context, cluster.getTypeCategory(), (int) totalFiles, cluster.isUnknownTypeCategory()));
    }

    public UploadProgressView getView() {
        return view;
    }

}
