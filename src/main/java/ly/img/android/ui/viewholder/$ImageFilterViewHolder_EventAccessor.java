/*
 * Relays filter-settings events to an ImageFilterViewHolder. The untyped main-thread callbacks
 * cast their target and forward it to typed methods. Both the intensity event and the
 * state-reverted event refresh the holder's intensity text from the current filter settings. A
 * target of any other type fails the cast with a ClassCastException.
 */
package ly.img.android.ui.viewholder;

import ly.img.android.events.$EventCall_FilterSettings_INTENSITY_MainThread;
import ly.img.android.events.$EventCall_FilterSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

/**
 * EventAccessor of {@link ImageFilterViewHolder}
 */
@Deprecated
public class $ImageFilterViewHolder_EventAccessor extends $EventSet implements $EventCall_FilterSettings_INTENSITY_MainThread, $EventCall_FilterSettings_STATE_REVERTED_MainThread {
    @Override
    public void onIntensityMainThread(Object target) {
        onIntensity((ImageFilterViewHolder) target);
    }

    public void onIntensity(ImageFilterViewHolder target) {
        target.updateIntensityText(getFilterSettings());
    }

    @Override
    public void onFilterSettingsStateRevertedMainThread(Object target) {
        onStateReverted((ImageFilterViewHolder) target);
    }

    public void onStateReverted(ImageFilterViewHolder target) {
        target.updateIntensityText(getFilterSettings());
    }

    /**
     * Registers the holder through the base init first, so the event set knows its target. The
     * inherited stateFlags entry at index 105 then decides whether one immediate refresh is posted
     * to the main thread.
     */
    @Override
    synchronized public void init(Object object) {
        final ImageFilterViewHolder imageFilterViewHolder = (ImageFilterViewHolder) object;
        super.init(imageFilterViewHolder);
        // Run the initial update when the event flag is already set.
        if (stateFlags[105]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    imageFilterViewHolder.updateIntensityText(getFilterSettings());
                }
            });
        }
    }
}
