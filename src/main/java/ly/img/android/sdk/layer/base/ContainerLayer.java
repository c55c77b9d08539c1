/*
 * Base for layers that hold child views in a frame container. Unlike the canvas layer,
 * requestRedraw posts an invalidation straight to the framework without throttling. dispatchDraw
 * is final: it clips to an optional region, draws the children through drawChildren, and then the
 * overlay only when the clear-empty-region flag is set, so subclasses customise drawing by
 * overriding drawChildren and drawOverlay.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIFrameContainer;

public abstract class ContainerLayer extends ImgLyUIFrameContainer implements LayerI {
  private LayerView layerView;
  protected Transformation transformation = new Transformation();
  protected Rect renderRect = new Rect();
  private boolean clearEmptyRegion = false;

  public ContainerLayer(Context context) {
    super(context);
  }

  public void setWillClearEmptyRegion(boolean value) {
    clearEmptyRegion = value;
  }

  @Override
  @Deprecated
  public final void setLayerPaint(Paint paint) {
    super.setLayerPaint(paint);
  }

  public void setRenderPaint(Paint paint) {
    // The paint is applied through the hardware layer type, so setting it also switches the view
    // to a hardware layer.
    setLayerType(View.LAYER_TYPE_HARDWARE, paint);
  }

  @Override
  public void setTransformation(@NonNull Transformation newValue) {
    transformation = newValue;
    requestRedraw();
  }

  @Override
  @Deprecated
  protected final void dispatchDraw(Canvas canvas) {
    RectF limitedRect = getLimitedRenderRegion();
    if (limitedRect != null) {
      // Children and overlay are both drawn inside this clip when a subclass supplies a region.
      canvas.clipRect(limitedRect);
    } else if (clearEmptyRegion) {
    }

    drawChildren(canvas);

    if (clearEmptyRegion) {
      drawOverlay(canvas);
    }
  }

  protected void drawChildren(Canvas canvas) {
    // An override that does not call this drops the child views from the frame.
    super.dispatchDraw(canvas);
  }

  protected void drawOverlay(Canvas canvas) {

  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Keeps renderRect equal to the full view bounds from the origin.
    renderRect.set(0, 0, w, h);
  }

  @Override
  @Deprecated
  public final boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  @Override
  @Deprecated
  public final void invalidate() {
    super.invalidate();
  }

  @Override
  @Deprecated
  public final void postInvalidate() {
    super.postInvalidate();
  }


  @AnyThread
  public void requestRedraw() {
    // Uses postInvalidate so the request is valid from any thread, as the annotation allows; every
    // call causes its own invalidation.
    super.postInvalidate();
  }

  public RectF getLimitedRenderRegion() {
    return null;
  }

  @Override
  public Operator createOperator(@NonNull StateHandler stateHandler) {
    return null;
  }

  @Override
  @Deprecated
  public void setLayerContainerCallback(LayerView layerView) {
    this.layerView = layerView;
  }

  @Override
  @Nullable
  public final View asView(Context context) {
    return this;
  }

  /* ---------------------------------------------------------------------------------------------
   * Default implementations
   * --------------------------------------------------------------------------------------------- */
  @Override
  public void setSourceAnswer(SourceRequestAnswerI answer) {

  }

  @Override
  public boolean onTransformedTouch(@NonNull TransformedMotionEvent event) {
    return false;
  }

  @Override
  @MainThread
  public void onTouch(@NonNull TransformedMotionEvent event) {

  }


  @Override
  public boolean consumeChanged() {
    return false;
  }
}
