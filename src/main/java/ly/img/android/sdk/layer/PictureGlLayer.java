/*
 * Renders the base picture by running a GlOperator over a fixed set of preview operations: load,
 * filter, clarity, adjust, focus and layer. initScene builds the operator and must run before
 * drawScene or captureBitmap. A changed image rect or operator sets a pending flag and requests a
 * redraw. The next drawScene then tells editorShowState once that a preview was rendered.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.sdk.layer.base.GlGround;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.state.layer.PictureLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.preview.GlAdjustOperation;
import ly.img.android.sdk.operator.preview.GlClarityOperation;
import ly.img.android.sdk.operator.preview.GlFilterOperation;
import ly.img.android.sdk.operator.preview.GlFocusOperation;
import ly.img.android.sdk.operator.preview.GlLayerOperation;
import ly.img.android.sdk.operator.preview.GlLoadOperation;
import ly.img.android.sdk.operator.preview.GlOperator;

public class PictureGlLayer extends GlGround implements GlOperator.Callback {
    /**
     * Null until initScene runs.
     */
    public GlOperator operator;
    /**
     * Volatile because it is set from any thread and cleared in drawScene.
     */
    private volatile boolean updatePending = false;


    public PictureGlLayer(Context context, PictureLayerSettings pictureLayerSettings) {
        super(context);
    }

    @Override
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);
    }

    @AnyThread
    protected void requestPictureRedraw() {
        requestRedraw();
    }

    /**
     * Same effect as requestPictureRedraw; both only call requestRedraw.
     */
    @AnyThread
    protected void scheduleRedraw() {
        requestRedraw();
    }

    @Override
    public void setImageRect(@NonNull Rect imageRect) {
        updatePending = true;
        requestRedraw();
    }

    @Override
    public void initScene() {
        // The operator is sized to the render rect at scene creation.
        operator = new GlOperator(getStateHandler(), renderRect.width(), renderRect.height());

        operator.setOperations(
                GlLoadOperation.class,
                GlFilterOperation.class,
                GlClarityOperation.class,
                GlAdjustOperation.class,
                GlFocusOperation.class,
                GlLayerOperation.class
        );
        // Registers this layer so that operator changes arrive in onOperatorChanged.
        operator.setCallback(this);
    }

    @Override
    public void drawScene() {
        // Runs the full chain on every draw; the pending check then fires onPreviewRendered only
        // for the first render after a change.
        operator.applyOperations(null, true);
        if (updatePending) {
            updatePending = false;
            editorShowState.onPreviewRendered();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    @WorkerThread
    public Bitmap captureBitmap()
    {
        // Passes false, unlike drawScene. The cast throws ClassCastException if the final output
        // is not a frame buffer texture.
        GlFrameBufferTexture outputTexture = (GlFrameBufferTexture) operator.applyOperations(null, false);

        MultiRect captureRect = MultiRect.obtain();

        // The image rect under the current transformation, rounded to whole pixels; captureRect is
        // recycled right after it is read.
        Rect rect = editorShowState.computeImageRect(transformation, captureRect).obtainRoundedRect();
        captureRect.recycle();

        // Coordinates are copied out before the rect goes back to the recycler, since it may be
        // reused afterwards.
        int x = rect.left;
        int y = rect.top;
        int w = rect.width();
        int h = rect.height();
        RectRecycler.recycle(rect);

        return outputTexture.readBitmapRegion(x,y,w,h);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances of exactly this class are equal, whatever their operator or state.
        return obj != null && getClass() == obj.getClass();
    }

    @AnyThread
    @Override
    public void onOperatorChanged() {
        // The flag is set before the redraw request, so the next drawScene sees it.
        updatePending = true;
        requestRedraw();
    }

    @Override
    public boolean isReady() {
        // Always reports not ready.
        return false;
    }
}
