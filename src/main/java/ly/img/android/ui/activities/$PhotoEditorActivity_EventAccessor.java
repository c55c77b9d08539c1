/*
 * Routes EditorMenuState main-thread events to a PhotoEditorActivity target. Each event callback
 * casts the generic target to PhotoEditorActivity and calls the matching activity method. When a
 * target registers, any of the inherited stateFlags entries 69 to 72 that are set cause onAccept,
 * onCancel, onClose or onSave respectively to be posted to the main thread.
 */
package ly.img.android.ui.activities;

import ly.img.android.events.$EventCall_EditorMenuState_ACCEPT_CLICKED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_CANCEL_CLICKED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_CLOSE_CLICKED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_SAVE_CLICKED_MainThread;
import ly.img.android.events.$EventCall_EditorMenuState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $PhotoEditorActivity_EventAccessor extends $EventSet implements $EventCall_EditorMenuState_ACCEPT_CLICKED_MainThread, $EventCall_EditorMenuState_CANCEL_CLICKED_MainThread, $EventCall_EditorMenuState_CLOSE_CLICKED_MainThread, $EventCall_EditorMenuState_SAVE_CLICKED_MainThread, $EventCall_EditorMenuState_STATE_REVERTED_MainThread {

    public $PhotoEditorActivity_EventAccessor() {

    }

    /**
     * A target that is not a PhotoEditorActivity fails here with a ClassCastException.
     */
    @Override
    public void onAcceptClicked(Object object) {
        handleAccept((PhotoEditorActivity) object);
    }

    @Override
    public void onCancelClicked(Object object) {
        handleCancel((PhotoEditorActivity) object);
    }

    @Override
    public void onCloseClicked(Object object) {
        handleClose((PhotoEditorActivity) object);
    }

    @Override
    public void onSaveClicked(Object object) {
        handleSave((PhotoEditorActivity) object);
    }

    @Override
    public void onStateReverted(Object object) {
        handleStateReverted((PhotoEditorActivity) object);
    }

    /**
     * Synchronized so registrations do not interleave. The superclass records the target first,
     * then each set flag posts its callback separately to the main thread instead of running it
     * inline.
     */
    @Override
    public synchronized void registerTarget(final Object object) {
        final PhotoEditorActivity activity = (PhotoEditorActivity) object;

        super.registerTarget(activity);

        if (stateFlags[69]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    activity.onAccept();
                }
            });
        }

        if (stateFlags[70]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    activity.onCancel();
                }
            });
        }

        if (stateFlags[71]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    activity.onClose();
                }
            });
        }

        if (stateFlags[72]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    activity.onSave();
                }
            });
        }

    }

    /**
     * A state revert calls all four activity callbacks in this fixed order: accept, cancel, close,
     * save.
     */
    public void handleStateReverted(PhotoEditorActivity activity) {
        activity.onAccept();
        activity.onCancel();
        activity.onClose();
        activity.onSave();
    }

    public void handleAccept(PhotoEditorActivity activity) {
        activity.onAccept();
    }

    public void handleSave(PhotoEditorActivity activity) {
        activity.onSave();
    }

    public void handleCancel(PhotoEditorActivity activity) {
        activity.onCancel();
    }

    public void handleClose(PhotoEditorActivity activity) {
        activity.onClose();
    }

}
