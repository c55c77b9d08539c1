package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;

/**
 * Common contract for canvas, container, GL and UI layers.
 */
public interface LayerI {
  @MainThread
  void setImageRect(@NonNull Rect imageRect);

  void setLayerContainerCallback(LayerView layerView);

  @MainThread
  void setTransformation(@NonNull Transformation transform);

  @AnyThread
  void setSourceAnswer(SourceRequestAnswerI answer);

  boolean isReady();

  /**
   * Called for touch events.
   */
  @MainThread
  boolean onTransformedTouch(@NonNull TransformedMotionEvent event);

  /**
   * Reports whether the layer changed since the last call and clears that state. Base classes here
   * return false.
   */
  boolean consumeChanged();

  /**
   * Called for touch events.
   */
  @MainThread
  void onTouch(@NonNull TransformedMotionEvent event);

  /**
   * Creates the layer operator if it needed else returns null
   */
  @Nullable
  Operator createOperator(@NonNull StateHandler stateHandler);

  /**
   * All base classes in this package return the layer itself.
   */
  @Nullable
  View asView(Context context);

  /**
   * A layer drawn over the picture (hidden in the plain preview modes).
   */
  default boolean isOverlayLayer() {
    return true;
  }


}
