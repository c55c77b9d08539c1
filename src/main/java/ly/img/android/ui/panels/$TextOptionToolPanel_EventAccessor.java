/*
 * Connects menu-state, show-state and history events to a TextOptionToolPanel. All eight callbacks
 * take Object, cast it to the panel and forward it to a handle method. History events give the
 * panel the current history state. A layer double tap or show-state revert calls onEditSticker. A
 * menu revert or tool stack change schedules the panel on a TimeOutObject whose callback passes
 * getEditorMenuState to onMenuStateChanged. register adds the panel through the parent set and
 * queues history and menu replays from stateFlags; show-state events get no replay there.
 */
package ly.img.android.ui.panels;

import ly.img.android.events.$EventCall_EditorMenuState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_LAYER_DOUBLE_TAPPED_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_REDO_MainThread;
import ly.img.android.events.$EventCall_HistoryState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_UNDO_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TimeOutObject;

@Deprecated
public class $TextOptionToolPanel_EventAccessor extends $EventSet implements $EventCall_EditorMenuState_STATE_REVERTED_MainThread, $EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread, $EventCall_EditorShowState_LAYER_DOUBLE_TAPPED_MainThread, $EventCall_EditorShowState_STATE_REVERTED_MainThread, $EventCall_HistoryState_HISTORY_CREATED_MainThread, $EventCall_HistoryState_REDO_MainThread, $EventCall_HistoryState_STATE_REVERTED_MainThread, $EventCall_HistoryState_UNDO_MainThread {


    @Override
    public void onLayerDoubleTappedMainThread(final Object obj) {
        // The cast to TextOptionToolPanel throws ClassCastException for any other object, here and
        // in each callback below.
        handleLayerDoubleTapped((TextOptionToolPanel) obj);
    }

    @Override
    public void onToolStackChanged(final Object obj) {
        handleToolStackChanged((TextOptionToolPanel) obj);
    }

    /**
     * Two interfaces supply a state-reverted callback. onStateRevertedMainThread here serves the
     * show state and calls onEditSticker, while onStateReverted below serves the menu state and
     * goes through the timeout.
     */
    @Override
    public void onStateRevertedMainThread(final Object obj) {
        handleShowStateReverted((TextOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateHistoryCreatedMainThread(final Object obj) {
        handleHistoryCreated((TextOptionToolPanel) obj);
    }

    @Override
    public void onStateReverted(final Object obj) {
        handleMenuReverted((TextOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateRedoMainThread(final Object obj) {
        handleRedo((TextOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateStateRevertedMainThread(final Object obj) {
        handleHistoryReverted((TextOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateUndoMainThread(final Object obj) {
        handleUndo((TextOptionToolPanel) obj);
    }



  @Override
  public synchronized void register(final Object obj) {
      final TextOptionToolPanel panel = (TextOptionToolPanel) obj;

    super.register(panel);

    // dispatch the flagged events to the new handler on the main thread
    if (stateFlags[27] || stateFlags[28] || stateFlags[31]) {
        // Any of flags 27, 28 or 31 queues one onHistoryChanged call, with getHistoryState read
        // when run executes.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.onHistoryChanged(getHistoryState());
            }
        });
    }
      // Flag 65 replays the menu reaction by scheduling on timeOut, not by calling
      // onMenuStateChanged directly, so it arrives only when the timeout fires.
      if (stateFlags[65]) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
              @Override
              public void run() {
                  timeOut.schedule(30, panel);
              }
          });
      }
  }

  /**
   * The callback reads getEditorMenuState when it fires, so the panel receives the menu state
   * current at that moment rather than at scheduling time.
   */
  private TimeOutObject<TextOptionToolPanel> timeOut = new TimeOutObject<TextOptionToolPanel>().setCallback(new TimeOutObject.Callback<TextOptionToolPanel>() {
      @Override
      public void onTimeOut(TextOptionToolPanel obj) {
          obj.onMenuStateChanged(getEditorMenuState());
      }
  });


  public void handleHistoryReverted(final TextOptionToolPanel panel) {
  
        panel.onHistoryChanged(getHistoryState());
  }

  /**
   * handleShowStateReverted makes the same onEditSticker call for a show-state revert.
   */
  public void handleLayerDoubleTapped(final TextOptionToolPanel panel) {

        panel.onEditSticker();
  }

  public void handleRedo(final TextOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  /**
   * This uses the same schedule as handleMenuReverted, so a tool stack change and a menu revert
   * both end in onMenuStateChanged after the timeout.
   */
  public void handleToolStackChanged(final TextOptionToolPanel panel) {

    

        timeOut.schedule(30, panel);
  }

  public void handleMenuReverted(final TextOptionToolPanel panel) {

    

        timeOut.schedule(30, panel);
  }

  public void handleShowStateReverted(final TextOptionToolPanel panel) {

        panel.onEditSticker();
  }

  /**
   * History creation passes the current history state, exactly as redo, undo and revert do.
   */
  public void handleHistoryCreated(final TextOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  public void handleUndo(final TextOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }
}
