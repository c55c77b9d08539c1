/*
 * Turns the app-wide local upload progress state into text and progress visibility on an
 * attachable view, and reports when uploading starts or stops. The constructor subscribes to the
 * state's progress flow, keeping only the last update in each 300 ms window and handling it on the
 * main thread. Each update replaces the stored state, tells the delegate if the uploading value
 * flipped, and redraws the view if one is attached. setView can attach or detach the view at any
 * time and redraws from the stored state on attach. dispose ends the subscription.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.upload.LocalUploadProgressInfoState;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

import valvavan.fodos.TypeCategory;

/**
 * Handles updating a {@link LocalUploadProgressView} with upload progress info.
 */

public class LocalUploadProgressPresenter {
    private static final String TAG = "LocalUploadProgressPresenter";

    private final Context context;
    /**
     * Handle for the progress subscription; dispose() ends it.
     */
    private final Disposable subscription;

    /**
     * Null while no view is attached, and every view update is skipped in that case.
     */
    private LocalUploadProgressView view;
    /**
     * The latest state: it starts as the shared instance and is replaced on each update, and
     * isUploading and setView read it.
     */
    private LocalUploadProgressInfoState state;

    /**
     * Receives changes in whether uploading is happening, not every progress update.
     */
    public interface ViewDelegate {
        void onUploadingChanged(boolean isUploading);
    }
    public interface LocalUploadProgressView {

        void setTitle(String title);
        void setSubTitle(String subTitle);
        void setProgressVisible(boolean isVisible);
    }

    public LocalUploadProgressPresenter(Context context, final ViewDelegate delegate) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(delegate);

        this.context = context;

        // The state must be assigned before subscribing, because the subscriber seeds wasUploading
        // from isUploading(), which reads it.
        state = LocalUploadProgressInfoState.getInstance();
        // throttleLast emits only the most recent state in each 300 ms window, so rapid progress
        // changes cause at most one redraw per window, on the main thread.
        subscription = state.getProgressFlow()
                .throttleLast(300L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber<LocalUploadProgressInfoState>() {
                    // Last uploading value reported, seeded from the initial state.
                    private boolean wasUploading = isUploading();

                    @Override
                    public void onNext(LocalUploadProgressInfoState progressInfoState) {
                        onStateChanged(progressInfoState);
                    }

                    public void onStateChanged(LocalUploadProgressInfoState progressInfoState) {
                        // The stored state is replaced before the check so isUploading() reflects
                        // this update.
                        state = progressInfoState;

                        // The delegate is told only when the uploading value actually changes,
                        // whether or not a view is attached.
                        boolean isUploadingNow = isUploading();
                        if (isUploadingNow != wasUploading) {
                            wasUploading = isUploadingNow;
                            delegate.onUploadingChanged(isUploadingNow);
                        }

                        // The redraw happens after the delegate call and is skipped when no view
                        // is attached.
                        updateProgress(state);
                    }

                    @Override
                    public void onError(Throwable t) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Passing null detaches the view. Attaching a non-null view redraws it at once from the stored
     * state instead of waiting for the next update.
     */
    void setView(final LocalUploadProgressView view) {
        this.view = view;
        if (view != null && state != null) {
            updateProgress(state);
        }
    }

    /**
     * Any state other than UNKNOWN or COMPLETE counts as uploading: PREPARING, RUNNING or
     * PAUSED_WAITING_FOR_WIFI give true, and a null state gives false.
     */
    public boolean isUploading() {
        boolean isUploading = false;
        if (state != null) {
            LocalUploadProgressInfoState.UploadProgressState progressState = state.getState();
            isUploading = !(progressState == LocalUploadProgressInfoState.UploadProgressState.UNKNOWN
                    || progressState == LocalUploadProgressInfoState.UploadProgressState.COMPLETE);
        }
        return isUploading;
    }

    private boolean hasView() {
        return view != null;
    }

    private void updateProgress(LocalUploadProgressInfoState progressInfo) {
        if (!hasView() || progressInfo == null) {
            return;
        }

        LocalUploadProgressInfoState.UploadProgressState progressState = progressInfo.getState();
        UpLog.info(TAG, "updateProgress, new state [" + progressState + "]");
        // In COMPLETE or UNKNOWN the view is left as it was; nothing is cleared or hidden.
        if (progressState == LocalUploadProgressInfoState.UploadProgressState.COMPLETE
                || progressState == LocalUploadProgressInfoState.UploadProgressState.UNKNOWN) {
            return;
        }

        updateTitle(progressInfo);
        updateSubTitle(progressInfo);
        updateProgressVisibility(progressInfo);
    }

    private void updateTitle(LocalUploadProgressInfoState progressInfo) {
        LocalUploadProgressInfoState.UploadProgressState progressState = progressInfo.getState();

        Resources resources = context.getResources();
        StringBuilder builder = new StringBuilder();
        // PREPARING shows a calculating message. RUNNING and every other state show a saving title
        // built from the remaining document count.
        switch (progressState) {
            case PREPARING:
                builder.append(resources.getString(R.string.upload_progress_items_calculating));
                break;
            case RUNNING:
            default:
                builder.append(resources.getString(R.string.upload_progress_title_saving, RecentActivityUtils.describeFileCount(
                        context,
                        TypeCategory.UNKNOWN,
                        progressInfo.getRemainingDocs(),
                        true)));
                break;
        }

        view.setTitle(builder.toString());
    }

    private void updateSubTitle(LocalUploadProgressInfoState progressInfo) {
        LocalUploadProgressInfoState.UploadProgressState progressState = progressInfo.getState();

        Resources resources = context.getResources();
        StringBuilder builder = new StringBuilder();
        // The paused and offline subtitles join two strings with a spaced dot separator, for
        // example the paused text, a space, the separator, a space, then the waiting-for-wifi
        // text. All other states show the continue-in-background text.
        switch (progressState) {
            case PAUSED_WAITING_FOR_WIFI:
                builder.append(resources.getString(R.string.paused));
                builder.append(" ");
                builder.append(resources.getString(R.string.dot_separator));
                builder.append(" ");
                builder.append(resources.getString(R.string.upload_progress_waiting_for_wifi));
                break;
            case OFFLINE:
                builder.append(resources.getString(R.string.upload_progress_offline));
                builder.append(" ");
                builder.append(resources.getString(R.string.dot_separator));
                builder.append(" ");
                builder.append(resources.getString(R.string.upload_progress_status_not_available));
                break;
            case RUNNING:
            default:
                builder.append(resources.getString(R.string.upload_progress_status_continue_in_background));
                break;
        }

        view.setSubTitle(builder.toString());
    }

    private void updateProgressVisibility(LocalUploadProgressInfoState progressInfo) {
        LocalUploadProgressInfoState.UploadProgressState progressState = progressInfo.getState();
        boolean isProgressVisible;
        // The progress indicator is shown only while RUNNING; PREPARING, paused and offline hide
        // it.
        if (progressState == LocalUploadProgressInfoState.UploadProgressState.RUNNING) {
            isProgressVisible = true;
        } else {
            isProgressVisible = false;
        }

        view.setProgressVisible(isProgressVisible);
    }

    /**
     * Disposes the progress subscription.
     */
    public void dispose() {
        // The check avoids disposing twice; afterwards neither the delegate nor the view receives
        // further updates.
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }
}
