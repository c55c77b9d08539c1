/*
 * Relays overlay-settings events to a BackdropViewHolder on the main thread. Both the intensity
 * event and the state-reverted event refresh the holder's intensity text from the current overlay
 * settings. init must receive a BackdropViewHolder, because it casts the object before passing it
 * to the inherited init.
 */
package ly.img.android.ui.viewholder;

import ly.img.android.events.$EventCall_OverlaySettings_INTENSITY_MainThread;
import ly.img.android.events.$EventCall_OverlaySettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

/**
 * EventAccessor of {@link BackdropViewHolder}
 */
@Deprecated
public class $BackdropViewHolder_EventAccessor extends $EventSet implements $EventCall_OverlaySettings_INTENSITY_MainThread<BackdropViewHolder>, $EventCall_OverlaySettings_STATE_REVERTED_MainThread<BackdropViewHolder> {

    @Override
    public void handleOverlayIntensityOnMainThread(BackdropViewHolder target) {
        target.updateIntensityText(getOverlaySettings());
    }

    @Override
    public void handleOverlayStateRevertedOnMainThread(BackdropViewHolder target) {
        target.updateIntensityText(getOverlaySettings());
    }

    /**
     * The holder is registered through the base init first. The inherited stateFlags entry at
     * index 116 then decides whether one refresh is posted to the main thread right away, the same
     * way the event handlers refresh it.
     */
    @Override
    synchronized public void init(Object object) {
        final BackdropViewHolder backdropViewHolder = (BackdropViewHolder) object;
        super.init(backdropViewHolder);
        // Run the initial update when the event flag is already set.
        if (stateFlags[116]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    backdropViewHolder.updateIntensityText(getOverlaySettings());
                }
            });
        }
    }

}
