package ly.img.android.sdk.models.state;

import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

/*
 * Stand-in for the event accessor the photo-editor SDK's annotation processor generated for
 * TransformSettings (not in the tree; same shape as the present $..._EventAccessor files): once the
 * image rect of the preview is known (IMAGE_RECT), the transform settings take it and their
 * initial state (initFromState).
 */
@Deprecated
public class $TransformSettings_EventAccessor extends $EventSet implements
        $EventCall_EditorShowState_IMAGE_RECT_MainThread<TransformSettings> {

    @Override
    public void onImageRectMainThread(TransformSettings settings) {
        settings.initFromState(getEditorShowState(), getEditorLoadSettings());
    }

    @Override
    public synchronized void register(final Object object) {
        final TransformSettings settings = (TransformSettings) object;
        super.register(settings);
        if (stateFlags[1]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    onImageRectMainThread(settings);
                }
            });
        }
    }
}
