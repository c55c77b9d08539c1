/*
 * Base for the OpenGL ES 2 surface that renders the editor scene. The view is its own renderer in
 * render-when-dirty mode, so frames are produced only by requestRender; requestRedraw throttles
 * these the way the canvas layer does, with a posted main-thread runnable reopening the gate and
 * replaying one pending request. Each frame first hands the EGL context to the GL worker when one
 * was requested, clears to the background colour, updates the fps estimate, and then runs
 * initScene once per surface and drawScene while the view is attached, sized and has an image
 * rect. The event accessor keeps the clear colour in step with LayerListSettings.
 */
package ly.img.android.sdk.layer.base;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Process;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ly.img.android.R;
import ly.img.android.opengl.ConfigChooser;
import ly.img.android.opengl.ContextFactory;
import ly.img.android.opengl.GlWorker;
import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.sdk.models.chunk.SourceRequestAnswerI;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.operator.export.Operator;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.sdk.views.LayerView;
import ly.img.android.sdk.views.abstracts.ImgLyUISurfaceView;

public abstract class GlGround extends ImgLyUISurfaceView implements GLSurfaceView.Renderer,
    LayerI {
  protected LayerView layerView;
  protected Transformation transformation = new Transformation();
  protected Rect renderRect = new Rect();
  /**
   * Volatile because requestRedraw may run on any thread while redrawRunnable runs on the main
   * thread.
   */
  private volatile boolean pendingRedraw = false;
  private volatile boolean readyToRender = true;
  private Runnable redrawRunnable = new Runnable() {
    @Override
    public void run() {
      readyToRender = true;

      if (pendingRedraw) {
        pendingRedraw = false;
        requestRedraw();
      }
    }
  };
  /**
   * Float.MIN_VALUE marks the ratio as not yet set; the first surface size fixes it.
   */
  private float aspectRatio = Float.MIN_VALUE;
  private boolean needsInit = true;
  /**
   * Kept as a field so onDrawFrame can fetch the context it created and share it with the GL
   * worker.
   */
  private ContextFactory contextFactory = new ContextFactory(2);

  public GlGround(Context context) {
    super(context);

    this.setId(R.id.glGroundView);
    this.setEGLConfigChooser(new ConfigChooser(false, 2));
    this.setEGLContextFactory(contextFactory);
    this.setRenderer(this);
    // In this mode the renderer draws only after requestRender, never continuously.
    this.setRenderMode(RENDERMODE_WHEN_DIRTY);
  }

  @Override
  @Deprecated
  public final boolean onTouchEvent(MotionEvent event) {
    return super.onTouchEvent(event);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    renderRect.set(0, 0, w, h);
  }

  @Override
  @Deprecated
  public final void invalidate() {
    super.invalidate();
    // Invalidating a surface view does not redraw its GL content, so a render is requested as
    // well.
    requestRedraw();
  }

  @Override
  @Deprecated
  public final void postInvalidate() {
    super.postInvalidate();
    requestRedraw();
  }

  private long lastFrameTime;
  private float[] clearColor = new float[]{0f, 0f, 0f, 1f};

  @Override
  protected void onStateHandlerAttached(StateHandler newState) {
    super.onStateHandlerAttached(newState);
    // Takes the colour held by the state at attach time; later changes arrive through
    // setBackgroundColor.
    clearColor = getStateHandler().getStateModel(LayerListSettings.class).getBackgroundColor();
  }

  void setBackgroundColor(LayerListSettings settings) {
    clearColor = settings.getBackgroundColor();
  }

  @Override
  @Deprecated
  public void setLayerContainerCallback(LayerView layerView) {
    this.layerView = layerView;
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

  @AnyThread
  public void requestRedraw() {
    // A request while a frame is pending is remembered once and replayed by redrawRunnable.
    pendingRedraw |= !readyToRender;
    if (readyToRender) {
      readyToRender = false;
      requestRender();
      if (willDrawUi) {
        refreshOverlay();
      }
      // View.post runs the runnable on the main thread, which is what reopens the gate.
      post(redrawRunnable);
    }
  }

  @WorkerThread
  public abstract void initScene();

  @WorkerThread
  public abstract void drawScene();


  @Override
  public Operator createOperator(@NonNull StateHandler stateHandler) {
    return null;
  }

  @Override
  @WorkerThread
  public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    // A new surface comes with a fresh GL context, so the scene is initialised again on the next
    // drawn frame.
    needsInit = true;
  }

  @Override
  @WorkerThread
  public void onSurfaceChanged(GL10 gl, final int width, final int height) {
    runOnGlThread(new Runnable() {
      @Override
      public void run() {
        // The viewport always covers the whole surface, e.g. a 1080x1920 surface gets
        // (0,0,1080,1920).
        GlObject.setViewport(0, 0, width, height);
        GLES20.glDisable(GL10.GL_DITHER);
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
      }
    });

    // Only the first size sets the ratio; e.g. 1080x1920 gives 0.5625, and later size changes
    // leave it unchanged.
    aspectRatio = aspectRatio == Float.MIN_VALUE ? (float) width / (float) height : aspectRatio;

  }


  @Override
  @WorkerThread
  public void onDrawFrame(GL10 gl) {
    // The flag is cleared only when a context was available, so a request made before the context
    // exists is retried on later frames.
    if (GlWorker.contextRequested) {
      ContextFactory.GlContext glContext = contextFactory.getGlContext();
      if (glContext != null) {
        GlWorker.contextRequested = false;
        ThreadUtils.getGlWorker().shareGlContext(glContext.egl, glContext.display,
            glContext.surface, glContext.context, glContext.config);
      }
    }

    // Resets blend, cull and depth state each frame so state left by earlier drawing cannot affect
    // the clear or the next scene.
    GLES20.glDisable(GLES20.GL_BLEND);
    GLES20.glDisable(GLES20.GL_CULL_FACE);
    GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    GLES20.glClearColor(clearColor[0],
        clearColor[1],
        clearColor[2],
        clearColor[3]);
    GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);


    // Measure fps
    long oldFrameTime = lastFrameTime;
    // Times are in milliseconds: frames 16 ms apart give 1000/16 = 62 fps in integer division, and
    // Math.max avoids dividing by zero when two frames fall in the same millisecond.
    lastFrameTime = System.nanoTime() / 1000000;
    long time = (lastFrameTime - oldFrameTime);
    editorShowState.setFps(1000 / Math.max(time, 1));

    // Drawing is skipped until the view is attached and has a non-zero size.
    boolean sizeTest = (attached && renderRect.width() > 0 && renderRect.height() > 0);

    if (sizeTest && editorShowState.getImageRect() != null) {

      // Runs on the GL thread, so initScene is called only after a surface and its context exist.
      if (needsInit) {
        initScene();
        needsInit = false;
      }

      drawScene();
    }
    // glFinish blocks until all queued GL commands have completed before the frame returns.
    GLES20.glFinish();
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


}
