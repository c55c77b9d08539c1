/*
 * Contract for layers that need processing: renderRegion draws a source region into a target
 * rectangle on a worker thread, and computeRect derives a rectangle for a target ratio.
 */
package ly.img.android.sdk.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.annotation.WorkerThread;

import ly.img.android.sdk.models.chunk.Transformation;

public interface ProcessableLayerI extends LayerI {
  boolean needsProcessing();

  @WorkerThread
  void renderRegion(Canvas canvas, Rect targetRect, Rect sourceRect, Transformation transform);

  @WorkerThread
  Rect computeRect(Rect canvasRect, float targetRatio);
}
