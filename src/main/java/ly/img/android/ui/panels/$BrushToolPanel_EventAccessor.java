/*
 * Connects brush and history events to a BrushToolPanel. Redo, undo, history revert and history
 * creation call onHistoryChanged with the current history state, and a brush color change or brush
 * revert calls refreshBrush. The five Object callbacks cast to the panel and forward to a handle
 * method. History creation is typed to the panel through the generic interface and calls it
 * directly. register adds the panel through the parent set, then uses stateFlags to queue the same
 * calls on the main thread.
 */
package ly.img.android.ui.panels;

import ly.img.android.events.$EventCall_BrushLayerSettings_COLOR_MainThread;
import ly.img.android.events.$EventCall_BrushLayerSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_REDO_MainThread;
import ly.img.android.events.$EventCall_HistoryState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_UNDO_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $BrushToolPanel_EventAccessor extends $EventSet implements $EventCall_BrushLayerSettings_COLOR_MainThread, $EventCall_BrushLayerSettings_STATE_REVERTED_MainThread, $EventCall_HistoryState_HISTORY_CREATED_MainThread<BrushToolPanel>, $EventCall_HistoryState_REDO_MainThread, $EventCall_HistoryState_STATE_REVERTED_MainThread, $EventCall_HistoryState_UNDO_MainThread {


    @Override
    public void onBrushColorChanged(final Object obj) {
        handleBrushColor((BrushToolPanel) obj);
    }

    @Override
    public void onBrushStateReverted(final Object obj) {
        handleBrushReverted((BrushToolPanel) obj);
    }

    @Override
    public void onHistoryStateRedoMainThread(final Object obj) {
        handleRedo((BrushToolPanel) obj);
    }

    @Override
    public void onHistoryStateStateRevertedMainThread(final Object obj) {
        handleHistoryReverted((BrushToolPanel) obj);
    }

    @Override
    public void onHistoryStateUndoMainThread(final Object obj) {
        handleUndo((BrushToolPanel) obj);
    }



    @Override
    public synchronized void register(final Object obj) {
        final BrushToolPanel panel = (BrushToolPanel) obj;

        super.register(panel);

        // dispatch the flagged events to the new handler on the main thread
        if (stateFlags[27] || stateFlags[28] || stateFlags[31]) {
            // If any of flags 27, 28 or 31 is set, this queues one onHistoryChanged call.
            // getHistoryState is read when run executes, not when register is called.
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    panel.onHistoryChanged(getHistoryState());
                }
            });
        }
        // Flag 100 replays refreshBrush, which is the reaction both to a brush color change and to
        // a brush revert.
        if (stateFlags[100]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    panel.refreshBrush();
                }
            });
        }

    }

    public void handleHistoryReverted(final BrushToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
    }

    public void handleRedo(final BrushToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
    }



    public void handleBrushReverted(final BrushToolPanel panel) {

        panel.refreshBrush();
    }



    public void handleBrushColor(final BrushToolPanel panel) {

        panel.refreshBrush();
    }

    /**
     * The panel arrives already typed through the generic interface parameter, so no cast and no
     * handle method sit between the event and the panel here.
     */
    @Override
    public void onHistoryStateHistoryCreatedMainThread(final BrushToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
    }

    public void handleUndo(final BrushToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
    }
}
