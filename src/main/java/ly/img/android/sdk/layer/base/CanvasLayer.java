/*
 * Base for layers drawn with the Android Canvas into a hardware-layered view. Redraw requests from
 * any thread are throttled: requestRedraw posts one main-thread runnable, and requests that arrive
 * while it is queued only raise a pending flag, which the runnable turns into a single follow-up
 * pass. onDraw clips to an optional region, lets the subclass draw its content, adds the overlay
 * only when the clear-empty-region flag is set, and then reports the frame to editorShowState. The
 * framework invalidate methods are final, so subclasses go through requestRedraw.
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
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;

public abstract class CanvasLayer extends ImgLyUIView implements LayerI {
  protected LayerView layerView;
  protected Transformation transformation = new Transformation();
  protected Rect renderRect = new Rect();
  private boolean clearEmptyRegion = false;

  public CanvasLayer(Context context) {
    super(context);
    // Renders into a hardware layer, and clearing willNotDraw makes sure the framework calls
    // onDraw for this view.
    setLayerType(View.LAYER_TYPE_HARDWARE, null);
    setWillNotDraw(false);
  }

  public void setWillClearEmptyRegion(boolean value) {
    clearEmptyRegion = value;
  }

  @Override
  @MainThread
  public void setTransformation(@NonNull Transformation newValue) {
    transformation = newValue;
    scheduleRedraw();
  }

  private void scheduleRedraw() {
    requestRedraw();
  }


  /**
   * Shared between callers on any thread and the main-thread runnable, so both flags are volatile;
   * ready is true while no redraw is queued.
   */
  private volatile boolean ready = true;
  private volatile boolean pendingInvalidate = false;

  @AnyThread
  public void requestRedraw() {
    // Collapses requests made while a pass is queued: for example, three calls before the runnable
    // runs give one queued pass plus one follow-up, not three passes.
    pendingInvalidate |= !ready;
    if (ready) {
      ready = false;
      if (willDrawUi) {
        refreshOverlay();
      }
      post(mainThreadRunnable);
    }
  }

  @Override
  @Deprecated
  public final boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // renderRect always spans the whole view from the origin, e.g. (0,0,800,600) after the view is
    // resized to 800x600.
    renderRect.set(0, 0, w, h);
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

  @Override
  protected final void onDraw(Canvas canvas) {
    // A subclass returning a non-null region limits drawing to it; the default null leaves the
    // canvas unclipped.
    RectF limitedRect = getLimitedRenderRegion();
    if (limitedRect != null) {
      canvas.clipRect(limitedRect);
    } else if (clearEmptyRegion) {
    }

    super.onDraw(canvas);
    drawContent(canvas);

    if (clearEmptyRegion) {
      drawOverlay(canvas);
    }

    // Runs after every draw, including frames where the subclass drew nothing.
    editorShowState.onLayerDrawn();
  }

  abstract public void drawContent(Canvas canvas);

  protected void drawOverlay(Canvas canvas) {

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
  public final void setLayerPaint(Paint paint) {
    super.setLayerPaint(paint);
  }

  @Override
  @Deprecated
  public void setLayerContainerCallback(LayerView layerView) {
    this.layerView = layerView;
  }

  @Override
  @NonNull
  public final View asView(Context context) {
    return this;
  }


  /* ---------------------------------------------------------------------------------------------
   * Default implementations
   * --------------------------------------------------------------------------------------------- */

  private final ThreadUtils.MainThreadRunnable mainThreadRunnable = new ThreadUtils.MainThreadRunnable() {
    @Override
    @MainThread
    public void run() {
      // The gate is reopened before invalidating, so a request made during the coming draw queues
      // a new pass instead of being lost.
      ready = true;

      // Calls the framework method directly, because this class's invalidate is final and
      // deprecated for subclasses.
      CanvasLayer.super.invalidate();

      // Replays at most one request that arrived while this runnable was queued.
      if (pendingInvalidate) {
        pendingInvalidate = false;
        requestRedraw();
      }
    }
  };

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
