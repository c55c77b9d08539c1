/*
 * Base for layers whose only visible output is drawUiOverlay, which the subclass must implement.
 * Transformation changes and refreshUi both call refreshOverlay instead of invalidating the view.
 * The processing hooks are fixed no-ops: no operator, the source answer and the container callback
 * are ignored, and no change is ever reported.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;

/**
 * Overlay-only layer: it has no layer type and willNotDraw is set. Its visible content comes only
 * through drawUiOverlay.
 */
public abstract class UILayer extends ImgLyUIView implements LayerI {

  protected Transformation transformation = new Transformation();
  protected Rect renderRect = new Rect();

  public UILayer(Context context) {
    super(context);
    // LAYER_TYPE_NONE gives the view no offscreen buffer, since it draws nothing of its own.
    this.setLayerType(View.LAYER_TYPE_NONE, null);
    this.setWillNotDraw(true);
    // Makes drawUiOverlay the path by which this layer shows content.
    this.setWillDrawUi(true);
  }

  @Override
  public void setTransformation(@NonNull Transformation newTransform) {
    // Stores the given object itself and redraws only the overlay, not the view.
    this.transformation = newTransform;
    refreshOverlay();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Keeps renderRect equal to the full view bounds from the origin.
    renderRect.set(0, 0, w, h);
  }

  @Override
  @Deprecated
  public void postInvalidate() {
    super.postInvalidate();
  }

  @Override
  @Deprecated
  public void invalidate() {
    super.invalidate();
  }

  @Override
  @Deprecated
  public void setLayerContainerCallback(LayerView layerView) {
  }

  @Override
  @Deprecated
  public final boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  @AnyThread
  public void refreshUi() {
    // Annotated for any thread; it only refreshes the overlay and never triggers onDraw.
    refreshOverlay();
  }

  @Override
  @NonNull
  public final View asView(Context context) {
    return this;
  }

  /* ---------------------------------------------------------------------------------------------
   * Default implementations
   * --------------------------------------------------------------------------------------------- */

  @Override
  @Deprecated
  public final void setSourceAnswer(SourceRequestAnswerI answer) {

  }

  @Override
  @MainThread
  public void onTouch(@NonNull TransformedMotionEvent event) {

  }


  @Deprecated
  @Override
  public final boolean consumeChanged() {
    // Always false, so this layer never reports a change through the dirty mechanism.
    return false;
  }


  @Override
  public abstract void drawUiOverlay(Canvas canvas);

  @Override
  @Deprecated
  public final Operator createOperator(@NonNull StateHandler stateHandler) {
    return null;
  }

}
