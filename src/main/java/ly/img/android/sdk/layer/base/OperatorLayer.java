/*
 * Canvas layer whose content is a bitmap delivered through setSourceAnswer and drawn by the
 * subclass in drawBitmap; nothing is drawn while no bitmap is held. markDirty flags a change and
 * notifies the layer view, and consumeChanged reports that change once and clears it.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;

import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;

public abstract class OperatorLayer extends CanvasLayer {

  private boolean dirty = false;
  private volatile Bitmap pendingBitmap;

  public OperatorLayer(Context context) {
    super(context);
  }

  @Override
  public final void drawContent(Canvas canvas) {
    // Reads the volatile field once so a bitmap cleared on another thread cannot become null
    // between the check and the draw.
    Bitmap bitmap = pendingBitmap;
    if (bitmap != null) {
      drawBitmap(canvas, bitmap);
    }
  }

  public abstract void drawBitmap(Canvas canvas, Bitmap pendingBitmap);

  @AnyThread
  public void markDirty() {
    dirty = true;
    // Requires the container callback to have set layerView before this is called.
    layerView.notifyLayerChanged();
  }

  @Override
  public abstract Operator createOperator(@NonNull StateHandler stateHandler);

  @Override
  public boolean consumeChanged() {
    // Returns true once per markDirty; a second call returns false until the layer is marked
    // again.
    boolean wasDirty = dirty;
    dirty = false;
    return wasDirty;
  }

  @Override
  public void setSourceAnswer(SourceRequestAnswerI answer) {
    if (answer != null) {
      pendingBitmap = answer.getBitmap();
    } else {
      pendingBitmap = null;
    }
    // Only a delivered bitmap triggers a redraw; a null answer clears the bitmap without
    // redrawing.
    if (pendingBitmap != null) {
      pendingBitmap = answer.getBitmap();
      requestRedraw();
    }
  }

}
