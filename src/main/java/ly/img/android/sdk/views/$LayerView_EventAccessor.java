/*
 * Passes editor-show-state and layer-list events, which arrive on the main thread with the view as
 * an Object context, to a LayerView by casting it and calling its update methods. insert registers
 * a view with the inherited event set and then checks four entries of stateFlags; for each one
 * that is set it hands the matching view call to ThreadUtils.runOnMainThread, so a view inserted
 * while a flag is set is brought up to date without waiting for the next event. Each event has one
 * handle method that holds the view calls for it.
 */
package ly.img.android.sdk.views;

import ly.img.android.events.$EventCall_EditorShowState_IMAGE_RECT_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_TRANSFORMATION_MainThread;
import ly.img.android.events.$EventCall_EditorShowState_UI_OVERLAY_INVALID_MainThread;
import ly.img.android.events.$EventCall_LayerListSettings_LAYER_LIST_MainThread;
import ly.img.android.events.$EventCall_LayerListSettings_STATE_REVERTED_MainThread;
import ly.img.android.events.$EventSet;
import ly.img.android.sdk.utils.ThreadUtils;

@Deprecated
public class $LayerView_EventAccessor extends $EventSet implements
        $EventCall_EditorShowState_IMAGE_RECT_MainThread,
        $EventCall_EditorShowState_STATE_REVERTED_MainThread,
        $EventCall_EditorShowState_TRANSFORMATION_MainThread,
        $EventCall_EditorShowState_UI_OVERLAY_INVALID_MainThread,
        $EventCall_LayerListSettings_LAYER_LIST_MainThread,
        $EventCall_LayerListSettings_STATE_REVERTED_MainThread {

    @Override
    public void onImageRectMainThread(Object context) {
        // The context must be a LayerView; any other object fails here with a ClassCastException.
        handleImageRect((LayerView) context);
    }

    @Override
    public void onTransformationMainThread(Object context) {
        handleTransformation((LayerView) context);
    }

    @Override
    public void onUiOverlayInvalidMainThread(Object context) {
        handleUiOverlayInvalid((LayerView) context);
    }

    @Override
    public void onStateRevertedMainThread(Object context) {
        // A state revert maps to the broadest refresh: transformation, image rect and a redraw.
        handleStateReverted((LayerView) context);
    }

    @Override
    public void handleLayerListLayerListOnMainThread(Object context) {
        handleLayerList((LayerView) context);
    }

    @Override
    public void handleLayerListStateRevertedOnMainThread(Object context) {
        handleLayerListReverted((LayerView) context);
    }

    /**
     * Synchronized, so the registration and the flag checks below run as one step against other
     * synchronized calls on this set.
     */
    @Override
    public synchronized void insert(Object object) {
        // The cast comes before super.insert, so an object that is not a LayerView throws before
        // it is registered.
        final LayerView layerView = (LayerView) object;

        super.insert(object);

        // The four checks are independent; with several flags set, the view gets several calls,
        // handed over in this order.
        if (stateFlags[6]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    layerView.updateTransformation();
                }
            });
        }
        if (stateFlags[1]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    // The editor show state is read when the runnable runs, not when insert is
                    // called.
                    layerView.setImageRect(getEditorShowState());
                }
            });
        }
        if (stateFlags[122]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    layerView.updateLayerList();
                }
            });
        }
        if (stateFlags[7]) {
            ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                @Override
                public void run() {
                    layerView.invalidate();
                }
            });
        }
    }

    public void handleStateReverted(LayerView layerView) {
        // Transformation is updated before the image rect is set, and the redraw comes last so it
        // draws both.
        layerView.updateTransformation();
        layerView.setImageRect(getEditorShowState());
        layerView.invalidate();
    }

    public void handleImageRect(LayerView layerView) {
        layerView.setImageRect(getEditorShowState());
    }

    public void handleLayerList(LayerView layerView) {
        layerView.updateLayerList();
    }

    public void handleLayerListReverted(LayerView layerView) {
        // A layer-list revert does the same as a layer-list change.
        layerView.updateLayerList();
    }

    public void handleUiOverlayInvalid(LayerView layerView) {
        layerView.invalidate();
    }

    public void handleTransformation(LayerView layerView) {
        layerView.updateTransformation();
    }
}
