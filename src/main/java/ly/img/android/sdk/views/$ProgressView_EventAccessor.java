/*
 * Passes progress-state export events to a ProgressView, which arrives as an Object context and is
 * cast, except in the revert handler, which gets it already typed through the generic interface.
 * Export start and finish both refresh the export state, and export progress refreshes the
 * progress. insert registers the view and then, from stateFlags, hands catch-up calls to
 * ThreadUtils.runOnMainThread.
 */
package ly.img.android.sdk.views;

import ly.img.android.events.$EventCall_ProgressState_EXPORT_FINISH_MainThread;
import ly.img.android.events.$EventCall_ProgressState_EXPORT_PROGRESS_MainThread;
import ly.img.android.events.$EventCall_ProgressState_EXPORT_START_MainThread;
import ly.img.android.events.$EventCall_ProgressState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $ProgressView_EventAccessor extends $EventSet implements
        $EventCall_ProgressState_EXPORT_FINISH_MainThread,
        $EventCall_ProgressState_EXPORT_PROGRESS_MainThread,
        $EventCall_ProgressState_EXPORT_START_MainThread,
        $EventCall_ProgressState_STATE_REVERTED_MainThread<ProgressView> {
    @Override
    public void onExportFinishMainThread(Object context) {
        handleExportFinish((ProgressView) context);
    }

    @Override
    public void onExportProgressMainThread(Object context) {
        handleExportProgress((ProgressView) context);
    }

    @Override
    public void onExportStartMainThread(Object context) {
        handleExportStart((ProgressView) context);
    }

    @Override
    public synchronized void insert(Object object) {
        // Cast before registration, so a wrong type throws before super.insert is reached.
        final ProgressView progressView = (ProgressView) object;

        super.insert(object);

        // Either flag leads to the same single updateExportState call, because start and finish
        // map to the same view method.
        if (stateFlags[76] || stateFlags[77]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // getProgressState() is read when the runnable runs, not when insert is
                    // called.
                    progressView.updateExportState(getProgressState());
                }
            });
        }
        if (stateFlags[78]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    progressView.updateExportProgress(getProgressState());
                }
            });
        }
    }

    public void handleExportProgress(ProgressView progressView) {
        progressView.updateExportProgress(getProgressState());
    }

    public void handleExportStart(ProgressView progressView) {
        progressView.updateExportState(getProgressState());
    }

    public void handleExportFinish(ProgressView progressView) {
        progressView.updateExportState(getProgressState());
    }

    /**
     * The ProgressView type parameter on the interface gives this method a typed argument, so no
     * cast is needed.
     */
    @Override
    public void onStateRevertedMainThread(ProgressView progressView) {
        // A revert restores both the state and the progress, the two calls insert may make
        // separately.
        progressView.updateExportState(getProgressState());
        progressView.updateExportProgress(getProgressState());
    }
}
