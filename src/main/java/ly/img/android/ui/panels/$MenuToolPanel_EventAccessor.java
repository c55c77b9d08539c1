/*
 * Connects menu-state and history events to a MenuToolPanel. History events hand the panel the
 * current history state at once. A menu revert or tool stack change instead schedules the panel on
 * a TimeOutObject with 30, and its callback later passes getEditorMenuState to onMenuStateChanged.
 * register adds the panel through the parent set, then reads stateFlags to replay both reactions
 * on the main thread. The menu replay also goes through the timeout rather than calling the panel
 * directly.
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
public class $MenuToolPanel_EventAccessor extends $EventSet implements $EventCall_EditorMenuState_STATE_REVERTED_MainThread, $EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread<MenuToolPanel>, $EventCall_HistoryState_HISTORY_CREATED_MainThread<MenuToolPanel>, $EventCall_HistoryState_REDO_MainThread, $EventCall_HistoryState_STATE_REVERTED_MainThread, $EventCall_HistoryState_UNDO_MainThread {


    @Override
    public void onStateReverted(final Object obj) {
        handleMenuReverted((MenuToolPanel) obj);
    }

    @Override
    public void onHistoryStateRedoMainThread(final Object obj) {
        handleRedo((MenuToolPanel) obj);
    }

    @Override
    public void onHistoryStateStateRevertedMainThread(final Object obj) {
        handleHistoryReverted((MenuToolPanel) obj);
    }

    @Override
    public void onHistoryStateUndoMainThread(final Object obj) {
        handleUndo((MenuToolPanel) obj);
    }



  @Override
  public synchronized void register(final Object obj) {
      final MenuToolPanel panel = (MenuToolPanel) obj;

    super.register(panel);

      // dispatch the flagged events to the new handler on the main thread
      if (stateFlags[65]) {
          // Flag 65 does not call onMenuStateChanged directly. It schedules through timeOut like
          // the live menu events, so the panel receives the menu state only when the timeout
          // fires.
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
              @Override
              public void run() {
                  timeOut.schedule(30, panel);
              }
          });
      }
    // Any of flags 27, 28 or 31 queues a single onHistoryChanged, with the history state read when
    // run executes.
    if (stateFlags[27] || stateFlags[28] || stateFlags[31]) {
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.onHistoryChanged(getHistoryState());
            }
        });
    }
  }

  /**
   * The callback reads getEditorMenuState when the timeout fires, not when schedule was called, so
   * the panel gets the menu state current at that moment. Every menu path in this class funnels
   * through this one field.
   */
  private TimeOutObject<MenuToolPanel> timeOut = new TimeOutObject<MenuToolPanel>().setCallback(new TimeOutObject.Callback<MenuToolPanel>() {
      @Override
      public void onTimeOut(MenuToolPanel obj) {
          obj.onMenuStateChanged(getEditorMenuState());
      }
  });


  public void handleHistoryReverted(final MenuToolPanel panel) {
  
        panel.onHistoryChanged(getHistoryState());
  
  }

  public void handleRedo(final MenuToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  /**
   * The panel comes typed through the generic interface parameter, so this schedules it without a
   * cast or a handle method.
   */
  @Override
  public void onToolStackChanged(final MenuToolPanel panel) {

    

        // This uses the same delay and target as handleMenuReverted and the register replay.
        timeOut.schedule(30, panel);
  }

  public void handleMenuReverted(final MenuToolPanel panel) {

    

        timeOut.schedule(30, panel);
  }

  /**
   * History creation is typed through the generic interface and passes the current history state,
   * like redo, undo and revert.
   */
  @Override
  public void onHistoryStateHistoryCreatedMainThread(final MenuToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }

  public void handleUndo(final MenuToolPanel panel) {

        panel.onHistoryChanged(getHistoryState());
  }
}
