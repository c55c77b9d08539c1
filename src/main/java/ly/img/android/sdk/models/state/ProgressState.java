package ly.img.android.sdk.models.state;

import java.util.concurrent.atomic.AtomicBoolean;

import ly.img.android.sdk.models.state.manager.StateObservable;
import ly.img.android.sdk.utils.LevelProgress;
import ly.img.sdk.android.annotations.StateEvents;

/**
 * ProgressState is the heart where the current state of the export and the preview progress gets
 * stored.
 *
 */
public class ProgressState extends StateObservable<ProgressState.Event> {
    /**
     * Type of events to notify if there is any progress
     *
     */
    @StateEvents
    public enum Event {
        /**
         * Preview calculation is busy
         */
        PREVIEW_BUSY,

        /**
         * Preview calculation is not busy anymore
         */
        PREVIEW_IDLE,

        /**
         * Export was started
         */
        EXPORT_START,

        /**
         * Export has finished
         */
        EXPORT_FINISH,

        /**
         * There is a progress change during the export
         */
        EXPORT_PROGRESS,
    }

    /**
     * Constructor
     */
    public ProgressState() {
        super(Event.class);
    }

    private AtomicBoolean exporting = new AtomicBoolean(false);

    private AtomicBoolean previewBusy = new AtomicBoolean(false);

    private LevelProgress progress = new LevelProgress();

    /**
     * This method indicates if the preview calculation is currently busy and triggers the
     * according event if we enter a busy/idle state .
     *
     * @param isBusy true if the preview calculation is busy
     */
    public void setPreviewBusy(boolean isBusy) {
        // Succeeds only on a real transition, so repeated calls with the same value dispatch no
        // further event.
        if (previewBusy.compareAndSet(!isBusy, isBusy)) {
            dispatchEvent(isBusy ? Event.PREVIEW_BUSY : Event.PREVIEW_IDLE);
        }
    }

    /**
     * This method triggers the EXPORT_START Event when export starts
     */
    public void startExport() {
        // Only the first call dispatches; later calls are ignored until finishExport clears the
        // flag.
        if (exporting.compareAndSet(false, true)) {
            dispatchEvent(Event.EXPORT_START);
        }
    }

    /**
     * This method triggers the EXPORT_FINISH Event when export finish
     */
    synchronized public void finishExport() {
        // The progress is reset after EXPORT_FINISH is dispatched, so listeners can still read the
        // final value.
        if (exporting.compareAndSet(true, false)) {
            dispatchEvent(Event.EXPORT_FINISH);
            progress.reset();
        }
    }


    /**
     * @param total The maximum value of the progress
     * @param current The current progress
     * @param state Which process it is
     */
    public void updateExportProgress(int total, int current, int state) {
        // The export flag is not checked, so progress events go out even when no export is
        // running.
        progress.update(total, current, state);
        dispatchEvent(Event.EXPORT_PROGRESS);
    }

    /**
     * This method will indicate by returning true or false if the editor is currently exporting
     *
     * @return True when the editor is currently exporting. When else false.
     */
    public boolean isExporting() {
        return exporting.get();
    }


    /**
     * Returns the progress of the current export.
     *
     * @return progress value
     */
    public float getProgress() {
        return progress.getValue();
    }
}
