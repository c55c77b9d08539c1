/*
 * Redraws a UIOverlay on both overlay-invalid and state-revert events, both of which end in
 * invalidate(). insert registers the overlay and, when stateFlags[7] is set, hands one invalidate
 * to ThreadUtils.runOnMainThread, so a newly inserted overlay draws at once.
 */
package ly.img.android.sdk.views;

import ly.img.android.events.$EventCall_EditorShowState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_UI_OVERLAY_INVALID_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $UIOverlay_EventAccessor extends $EventSet implements
        $EventCall_EditorShowState_STATE_REVERTED_MainThread,
        $EventCall_EditorShowState_UI_OVERLAY_INVALID_MainThread {
    @Override
    public void onUiOverlayInvalidMainThread(Object context) {
        refreshOverlay((UIOverlay) context);
    }

    @Override
    public void onStateRevertedMainThread(Object context) {
        invalidateOverlay((UIOverlay) context);
    }

    @Override
    public synchronized void insert(Object object) {
        // Cast before super.insert, so a non-UIOverlay throws before it is registered.
        final UIOverlay uiOverlay = (UIOverlay) object;

        super.insert(object);

        if (stateFlags[7]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    uiOverlay.invalidate();
                }
            });
        }
    }

    public void invalidateOverlay(UIOverlay overlay) {
        overlay.invalidate();
    }

    public void refreshOverlay(UIOverlay overlay) {
        overlay.invalidate();
    }
}
