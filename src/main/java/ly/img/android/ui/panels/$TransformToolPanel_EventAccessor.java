/*
 * Connects transform-setting events to a TransformToolPanel. A horizontal flip calls
 * syncSliderValue, an aspect change calls syncAspectSelection, and a state revert calls both,
 * slider first. register adds the panel through the parent set, then queues the matching sync call
 * on the main thread for flags 24 and 19. This class handles no history events.
 */
package ly.img.android.ui.panels;

import ly.img.android.events.$EventCall_TransformSettings_ASPECT_MainThread;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread;
import ly.img.android.events.$EventCall_TransformSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $TransformToolPanel_EventAccessor extends $EventSet implements $EventCall_TransformSettings_ASPECT_MainThread<TransformToolPanel>, $EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread<Object>, $EventCall_TransformSettings_STATE_REVERTED_MainThread<Object> {


    /**
     * The flip and revert callbacks take Object and cast it to the panel. The aspect callback
     * receives the panel typed through its generic parameter.
     */
    @Override
    public void onHorizontalFlipMainThread(final Object obj) {
        handleHorizontalFlip((TransformToolPanel) obj);
    }

    @Override
    public void onStateRevertedMainThread(final Object obj) {
        handleStateReverted((TransformToolPanel) obj);
    }



  @Override
  public synchronized void register(final Object obj) {
      final TransformToolPanel panel = (TransformToolPanel) obj;

    super.register(panel);

    // dispatch the flagged events to the new handler on the main thread
    if (stateFlags[24]) {
        // This replays syncSliderValue, the call made for a horizontal flip.
        ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
            @Override
            public void run() {
                panel.syncSliderValue();
            }
        });
    }
      // This replays syncAspectSelection, the call made for an aspect change.
      if (stateFlags[19]) {
          ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
              @Override
              public void run() {
                  panel.syncAspectSelection();
              }
          });
      }
      }

  public void handleHorizontalFlip(final TransformToolPanel panel) {

        panel.syncSliderValue();
  }

  /**
   * A revert covers both reactions that a flip and an aspect change trigger separately, so the
   * slider and the aspect selection are both synced.
   */
  public void handleStateReverted(final TransformToolPanel panel) {

        panel.syncSliderValue();
        panel.syncAspectSelection();
  }

  /**
   * The panel is typed through the generic interface parameter, so this calls syncAspectSelection
   * without a cast or a handle method.
   */
  @Override
  public void onAspectMainThread(final TransformToolPanel panel) {

        panel.syncAspectSelection();
  }
}
