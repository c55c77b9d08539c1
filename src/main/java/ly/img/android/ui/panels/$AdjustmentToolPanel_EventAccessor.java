/*
 * Routes editor events to an AdjustmentToolPanel. Each of the five callbacks casts the received
 * object to the panel and forwards it to a handle method. History events give the panel the
 * current history state, and a color adjustment revert asks it to refresh its values. register
 * adds the panel through the parent event set, then reads stateFlags from that set to queue the
 * same panel calls on the main thread for the newly registered panel.
 */
package ly.img.android.ui.panels;

import ly.img.android.events.$EventCall_ColorAdjustmentSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_REDO_MainThread;
import ly.img.android.events.$EventCall_HistoryState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_UNDO_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $AdjustmentToolPanel_EventAccessor extends $EventSet implements $EventCall_ColorAdjustmentSettings_STATE_REVERTED_MainThread, $EventCall_HistoryState_HISTORY_CREATED_MainThread, $EventCall_HistoryState_REDO_MainThread, $EventCall_HistoryState_STATE_REVERTED_MainThread, $EventCall_HistoryState_UNDO_MainThread {


    @Override
    public void onColorAdjustmentStateReverted(final Object obj) {
        // The cast assumes the event object is an AdjustmentToolPanel; any other type throws
        // ClassCastException here, and the same holds for each callback below.
        handleColorAdjustmentReverted((AdjustmentToolPanel) obj);
    }

    @Override
    public void onHistoryStateHistoryCreatedMainThread(final Object obj) {
        handleHistoryCreated((AdjustmentToolPanel) obj);
    }

    @Override
    public void onHistoryStateRedoMainThread(final Object obj) {
        handleRedo((AdjustmentToolPanel) obj);
    }

    @Override
    public void onHistoryStateStateRevertedMainThread(final Object obj) {
        handleHistoryReverted((AdjustmentToolPanel) obj);
    }

    @Override
    public void onHistoryStateUndoMainThread(final Object obj) {
        handleUndo((AdjustmentToolPanel) obj);
    }



  @Override
  public synchronized void register(final Object obj) {
      final AdjustmentToolPanel panel = (AdjustmentToolPanel) obj;

    super.register(panel);

    // dispatch the flagged events to the new handler on the main thread
    if (stateFlags[27] || stateFlags[28] || stateFlags[31]) {
        // Flags 27, 28 and 31 together produce at most one onHistoryChanged call, not one per set
        // flag. getHistoryState is read inside run, so the panel gets the state that is current
        // when the runnable executes, not the state at registration.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.onHistoryChanged(getHistoryState());
            }
        });
    }
    // Flag 33 replays refreshValues, the reaction handleColorAdjustmentReverted has to a live
    // revert.
    if (stateFlags[33]) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.refreshValues();
            }
        });
    }

  }

  public void handleHistoryReverted(final AdjustmentToolPanel panel) {
  
        panel.onHistoryChanged(getHistoryState());
  
  }



  public void handleColorAdjustmentReverted(final AdjustmentToolPanel panel) {

        panel.refreshValues();
        panel.refreshValues();
  }

  public void handleRedo(final AdjustmentToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  public void handleHistoryCreated(final AdjustmentToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  public void handleUndo(final AdjustmentToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }
}
