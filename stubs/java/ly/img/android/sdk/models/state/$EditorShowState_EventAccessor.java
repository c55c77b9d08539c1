package ly.img.android.sdk.models.state;

import ly.img.android.events.$EventCall_EditorLoadSettings_SOURCE_PATH;
import ly.img.android.events.$EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_CHANGE_SIZE;
import ly.img.android.events.$EventCall_TransformSettings_ASPECT_MainThread;
import ly.img.android.events.$EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread;
import ly.img.android.events.$EventCall_TransformSettings_ORIENTATION_MainThread;
import ly.img.android.events.$EventCall_TransformSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.ThreadUtils;

/*
 * Stand-in for the event accessor the photo-editor SDK's annotation processor generated for
 * EditorShowState (not in the tree; same shape as the present $..._EventAccessor files). It binds
 * EditorShowState's protected handlers to the events they take: the image rect is worked out once
 * the view size (CHANGE_SIZE) or the image (SOURCE_PATH) changes, the view follows the crop when the
 * transform settings change, and the edit mode follows the open tool.
 */
@Deprecated
public class $EditorShowState_EventAccessor extends $EventSet implements
        $EventCall_EditorShowState_CHANGE_SIZE<EditorShowState>,
        $EventCall_EditorLoadSettings_SOURCE_PATH<EditorShowState>,
        $EventCall_TransformSettings_ASPECT_MainThread<EditorShowState>,
        $EventCall_TransformSettings_ORIENTATION_MainThread<EditorShowState>,
        $EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread<EditorShowState>,
        $EventCall_TransformSettings_STATE_REVERTED_MainThread<EditorShowState>,
        $EventCall_EditorMenuState_TOOL_STACK_CHANGED_MainThread<EditorShowState> {

    @Override
    public void onChangeSize(EditorShowState showState) {
        showState.applyLoadSettings(getEditorLoadSettings());
    }

    @Override
    public void onSourcePath(EditorShowState showState) {
        showState.applyLoadSettings(getEditorLoadSettings());
    }

    @Override
    public void onAspectMainThread(EditorShowState showState) {
        followCrop(showState);
    }

    @Override
    public void onOrientationMainThread(EditorShowState showState) {
        followCrop(showState);
    }

    @Override
    public void onHorizontalFlipMainThread(EditorShowState showState) {
        followCrop(showState);
    }

    @Override
    public void onStateRevertedMainThread(EditorShowState showState) {
        followCrop(showState);
    }

    @Override
    public void onToolStackChanged(EditorShowState showState) {
        if (getEditorMenuState().getCurrentTool() != null) {
            showState.updateEditModeFromTool(getEditorMenuState());
        }
    }

    private void followCrop(EditorShowState showState) {
        if (showState.getImageRect() != null) {
            showState.updateFromSettings(getTransformSettings());
        }
    }

    /** A state model registered after the view size was set gets its image rect at once. */
    @Override
    public synchronized void register(final Object object) {
        final EditorShowState showState = (EditorShowState) object;
        super.register(showState);
        if (stateFlags[0]) {
            showState.applyLoadSettings(getEditorLoadSettings());
        }
        if (stateFlags[65]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    onToolStackChanged(showState);
                }
            });
        }
    }
}
