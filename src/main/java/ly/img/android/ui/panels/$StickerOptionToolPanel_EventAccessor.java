/*
 * Connects menu-state and history events to a StickerOptionToolPanel. Redo, undo and history
 * revert give the panel the current history state and then refresh its options. History creation
 * only passes the history state. A menu revert or tool stack change schedules the panel on a
 * TimeOutObject whose callback hands it getEditorMenuState. register adds the panel through the
 * parent set, then uses stateFlags to queue history, menu and options replays on the main thread,
 * in that order.
 */
package ly.img.android.ui.panels;

import ly.img.android.events.$EventCall_EditorMenuState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_HISTORY_CREATED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_REDO_MainThread;
import ly.img.android.events.$EventCall_HistoryState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_HistoryState_UNDO_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TimeOutObject;

@Deprecated
public class $StickerOptionToolPanel_EventAccessor extends $EventSet implements $EventCall_EditorMenuState_STATE_REVERTED_MainThread, $EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread<StickerOptionToolPanel>, $EventCall_HistoryState_HISTORY_CREATED_MainThread<StickerOptionToolPanel>, $EventCall_HistoryState_REDO_MainThread, $EventCall_HistoryState_STATE_REVERTED_MainThread, $EventCall_HistoryState_UNDO_MainThread {


    @Override
    public void onStateReverted(final Object obj) {
        handleMenuReverted((StickerOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateRedoMainThread(final Object obj) {
        handleRedo((StickerOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateStateRevertedMainThread(final Object obj) {
        handleHistoryReverted((StickerOptionToolPanel) obj);
    }

    @Override
    public void onHistoryStateUndoMainThread(final Object obj) {
        handleUndo((StickerOptionToolPanel) obj);
    }



  @Override
  public synchronized void register(final Object obj) {
      final StickerOptionToolPanel panel = (StickerOptionToolPanel) obj;

    super.register(panel);

    // dispatch the flagged events to the new handler on the main thread
    if (stateFlags[27] || stateFlags[28] || stateFlags[31]) {
        // Flags 27, 28 and 31 share this one onHistoryChanged replay. getHistoryState is read when
        // run executes.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.onHistoryChanged(getHistoryState());
            }
        });
    }
      // Flag 65 replays a menu event by scheduling on timeOut, so onMenuStateChanged reaches the
      // panel only when the timeout callback fires.
      if (stateFlags[65]) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
              @Override
              public void run() {
                  timeOut.schedule(30, panel);
              }
          });
      }
      // Flags 27 and 28 post refreshOptions after the history replay above, the same order
      // handleHistoryReverted uses. Flag 31 alone gets no options refresh.
      if (stateFlags[28] || stateFlags[27]) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
              @Override
              public void run() {
                  panel.refreshOptions();
              }
          });
      }

      }

  /**
   * The callback reads getEditorMenuState at the moment the timeout fires, so a schedule from
   * register and one from a live menu event deliver the same current menu state.
   */
  private TimeOutObject<StickerOptionToolPanel> timeOut = new TimeOutObject<StickerOptionToolPanel>().setCallback(new TimeOutObject.Callback<StickerOptionToolPanel>() {
      @Override
      public void onTimeOut(StickerOptionToolPanel obj) {
          obj.onMenuStateChanged(getEditorMenuState());
      }
  });


  /**
   * The history state is applied first, then the options are refreshed. handleRedo and
   * handleUndo keep the same order.
   */
  public void handleHistoryReverted(final StickerOptionToolPanel panel) {
  
        panel.onHistoryChanged(getHistoryState());
        panel.refreshOptions();
  }

  public void handleRedo(final StickerOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
        panel.refreshOptions();
  }

  /**
   * The panel is typed through the generic interface parameter, so this schedules it on timeOut
   * directly, with no cast.
   */
  @Override
  public void onToolStackChanged(final StickerOptionToolPanel panel) {

    

        timeOut.schedule(30, panel);
  }

  /**
   * A menu revert takes the same timeout path as a tool stack change, scheduled with 30 on the
   * panel.
   */
  public void handleMenuReverted(final StickerOptionToolPanel panel) {

    

        timeOut.schedule(30, panel);
  }

  /**
   * History creation only passes the history state and, unlike redo, undo and revert, makes no
   * refreshOptions call.
   */
  @Override
  public void onHistoryStateHistoryCreatedMainThread(final StickerOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  public void handleUndo(final StickerOptionToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
        panel.refreshOptions();
  }
}
