package ly.img.android.sdk.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;

/*
 * Stand-in for the photo-editor SDK's LayerView (the SDK core is not served).
 * The editor's preview: it shows the view of every layer of LayerListSettings in list order with
 * the UIOverlay on top, keeps them at the image rect and transformation of EditorShowState (its
 * event accessor calls it) and hands touches to the layers from the top down.
 */
public class LayerView extends ImgLyUIFrameContainer {

    /** The preview's place on screen, passed on to EditorShowState. */
    public class PreviewState {
        private boolean attached = false;

        /** This view is the editor's preview: it takes the touches. */
        public void attachPreview() {
            attached = true;
        }

        public boolean isAttached() {
            return attached;
        }

        public void setPreviewRect(int left, int top, int width, int height) {
            editorShowState.setViewBounds(left, top, width, height);
        }

        /** The size is known: the layers get the image rect and transformation again. */
        public void notifyPreviewRectChanged() {
            setImageRect(editorShowState);
            updateTransformation();
        }
    }

    protected final PreviewState previewState = new PreviewState();
    private final Map<LayerListSettings.LayerSettings, LayerI> layers = new IdentityHashMap<>();
    private final List<LayerI> layerOrder = new ArrayList<>();
    private final UIOverlay uiOverlay;
    private final TransformedMotionEvent.Checkpoint checkpoint = new TransformedMotionEvent.Checkpoint();

    public LayerView(Context context) {
        this(context, null);
    }

    public LayerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        uiOverlay = new UIOverlay(context);
        addView(uiOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);
        updateLayerList();
    }

    /** Brings the shown layers in line with LayerListSettings (made, ordered, removed). */
    @MainThread
    public void updateLayerList() {
        StateHandler stateHandler = getStateHandler();
        if (stateHandler == null) {
            return;
        }
        List<LayerListSettings.LayerSettings> list = new ArrayList<>(stateHandler.getStateModel(LayerListSettings.class).getLayers());
        List<LayerI> order = new ArrayList<>();
        for (LayerListSettings.LayerSettings settings : list) {
            LayerI layer = layers.get(settings);
            if (layer == null) {
                layer = settings.createLayer(getContext());
                layer.setLayerContainerCallback(this);
                layers.put(settings, layer);
                Rect imageRect = editorShowState.getImageRect();
                if (imageRect != null) {
                    layer.setImageRect(imageRect);
                }
                layer.setTransformation(editorShowState.getTransformation());
            }
            order.add(layer);
        }
        for (Map.Entry<LayerListSettings.LayerSettings, LayerI> entry : new ArrayList<>(layers.entrySet())) {
            if (!list.contains(entry.getKey())) {
                layers.remove(entry.getKey());
            }
        }
        for (LayerI layer : layerOrder) {
            if (!order.contains(layer)) {
                View view = layer.asView(getContext());
                if (view != null && view.getParent() == this) {
                    removeView(view);
                }
            }
        }
        int index = 0;
        for (LayerI layer : order) {
            View view = layer.asView(getContext());
            if (view == null) {
                continue;
            }
            if (view.getParent() != this) {
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                addView(view, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } else if (indexOfChild(view) != index) {
                removeView(view);
                addView(view, index, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            index++;
        }
        layerOrder.clear();
        layerOrder.addAll(order);
        uiOverlay.bringToFront();
    }

    /** Gives every layer the image rect of the show state (once it is known). */
    @MainThread
    public void setImageRect(EditorShowState showState) {
        Rect imageRect = showState.getImageRect();
        if (imageRect == null) {
            return;
        }
        for (LayerI layer : new ArrayList<>(layerOrder)) {
            layer.setImageRect(imageRect);
        }
    }

    /** Gives every layer the show state's transformation (image to screen). */
    @MainThread
    public void updateTransformation() {
        Transformation transformation = editorShowState.getTransformation();
        for (LayerI layer : new ArrayList<>(layerOrder)) {
            layer.setTransformation(transformation);
        }
        uiOverlay.invalidate();
    }

    /** An operator layer has new content: its operator renders it and the layer gets the result. */
    public void notifyLayerChanged() {
        StateHandler stateHandler = getStateHandler();
        for (LayerI layer : new ArrayList<>(layerOrder)) {
            if (layer.consumeChanged() && stateHandler != null) {
                Operator operator = layer.createOperator(stateHandler);
                if (operator != null) {
                    SourceRequestAnswerI answer = null;
                    ly.img.android.sdk.models.chunk.RequestResultI result = operator.render();
                    if (result != null) {
                        answer = result.asSourceAnswer();
                    }
                    layer.setSourceAnswer(answer);
                }
            }
        }
        postInvalidate();
    }

    public List<LayerI> getLayers() {
        return new ArrayList<>(layerOrder);
    }

    /** Touches go to the layers from the top down; the first that takes the event gets it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!previewState.isAttached()) {
            return super.onTouchEvent(event);
        }
        TransformedMotionEvent transformed = new TransformedMotionEvent(event, null, checkpoint);
        for (int i = layerOrder.size() - 1; i >= 0; i--) {
            LayerI layer = layerOrder.get(i);
            if (layer.onTransformedTouch(transformed)) {
                layer.onTouch(transformed);
                return true;
            }
        }
        return true;
    }
}
