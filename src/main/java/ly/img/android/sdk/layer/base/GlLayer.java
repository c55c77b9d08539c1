/*
 * Base for layers drawn into a GL texture pipeline instead of by the view itself. drawTexture
 * takes the texture and target size on a worker thread, runs onInit on the first call and
 * onDrawTexture on every call. requestRender marks the preview invalid in editorShowState and is
 * throttled like the other layers: while a posted runnable is queued, further requests only set a
 * pending flag, which the runnable replays once.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.view.MotionEvent;
import android.view.View;

import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUIView;

public abstract class GlLayer extends ImgLyUIView implements LayerI {
  protected LayerView layerView;
  /**
   * setTransformation copies into both objects with set, so these references stay the same across
   * updates.
   */
  protected Transformation layerTransform = new Transformation();
  protected Transformation transformation = new Transformation();
  protected Rect renderRect = new Rect();
  /**
   * Volatile because requestRender may be called from any thread while postRunnable runs on the
   * main thread.
   */
  private volatile boolean idle = true;
  private volatile boolean pendingRequest = false;
  private Runnable postRunnable = new Runnable() {
    @Override
    public void run() {
      idle = true;
      if (pendingRequest) {
        pendingRequest = false;
        requestRender();
      }
    }
  };
  /**
   * Never reset, so onInit runs once per instance, on the first drawTexture call.
   */
  private boolean firstFrame = true;

  public GlLayer(Context context) {
    super(context);
  }


  private void onTransformationChanged() {
  }

  @WorkerThread
  public abstract void onInit();

  @WorkerThread
  public void drawTexture(GlTexture texture, int width, int height) {
    // renderRect follows the size of the drawn texture, not the view size.
    renderRect.set(0, 0, width, height);

    if (firstFrame) {
      onInit();
      firstFrame = false;
    }
    onDrawTexture(texture);
  }

  @WorkerThread
  protected abstract void onDrawTexture(GlTexture texture);

  @Override
  @Deprecated
  public final boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  @Override
  @Deprecated
  public final void invalidate() {
    super.invalidate();
    // Invalidating the view alone would not update the GL output, so the preview is invalidated
    // too.
    requestRender();
  }

  @AnyThread
  public void requestRender() {
    if (idle) {
      idle = false;
      if (willDrawUi) {
        refreshOverlay();
      }
      // The preview is marked invalid once per open gate, not once per call.
      editorShowState.invalidatePreview();
      post(postRunnable);
    } else {
      // Repeated requests while busy collapse into this single flag.
      pendingRequest = true;
    }
  }

  @Override
  @Deprecated
  public final void postInvalidate() {
    super.postInvalidate();
    requestRender();
  }


  @Override
  @Deprecated
  public void setLayerContainerCallback(LayerView layerView) {
    this.layerView = layerView;
  }

  @Override
  @MainThread
  public void setTransformation(@NonNull Transformation newValue) {
    transformation.set(newValue);
    layerTransform.set(newValue);
    onTransformationChanged();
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


  @Override
  public Operator createOperator(@NonNull StateHandler stateHandler) {
    return null;
  }

}
