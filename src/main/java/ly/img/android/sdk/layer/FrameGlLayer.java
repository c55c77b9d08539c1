/*
 * Shows a frame bitmap in the GL preview in every edit mode except NONE, lets the user pan, pinch
 * and rotate the crop while the FRAME mode is active, and draws the frame again directly onto a
 * canvas for region rendering. Frame changes go through updateFrame, which either clears the
 * bitmap at once or queues frameLoadRunnable on a worker thread. The worker renders into a
 * BitmapLayer sized to the image's device-space area and sets needsTextureUpdate, and the next
 * onDrawTexture on the GL thread uploads that bitmap. Touch handling and the dim overlay run on
 * the main thread and share isTransforming, which picks the dim color.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import ly.img.android.opengl.canvas.GlRect;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.brush.BitmapLayer;
import ly.img.android.sdk.layer.base.GlLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.interfaces.FrameConfigInterface;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.frame.FrameDrawer;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FrameSettings;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.BitmapFactoryUtils;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;

/**
 * This layer renders the frame bitmap {@link #updateFrame()}  to the gl canvas.
 */
public class FrameGlLayer extends GlLayer implements ProcessableLayerI {

  /**
   * The dim overlay color if the frame is active.
   */
  public static int activeDimColor = 0xcc000000;
  /**
   * The dim overlay color if the frame is idle.
   */
  public static int idleDimColor = 0xff000000;
  private FrameSettings frameSettings;
  private BitmapLayer frameBitmapLayer;
  private GlImageTexture frameTexture;
  private GlRect frameRect;
  private GlProgramShapeDraw shapeDrawProgram;
  /**
   * Copy of the editor image rect, refreshed by setImageRect(EditorShowState).
   */
  private RectF frameBounds = new RectF();
  private TransformSettings transformSettings;
  /**
   * True between a gesture start and its release; move events change the crop only while it is
   * set, and it switches the dim color to activeDimColor.
   */
  boolean isTransforming = false;
  /**
   * Crop rect at gesture start; each move event restarts from it, so scale and offset are applied
   * relative to the start instead of piling up across events.
   */
  private MultiRect cropRectBackup = MultiRect.obtainPermanent();
  /**
   * Config the current bitmap was last rendered for; onFrameConfigChanged compares it by identity
   * and renderRegion draws with it.
   */
  private FrameConfigInterface frameConfig = null;
  private Paint dimPaint = new Paint();
  /**
   * Crop center and rotation at gesture start; with cropRectBackup they form the base for every
   * move event.
   */
  private float dragStartCenterX;
  private float dragStartCenterY;
  private float dragStartRotation;
  /**
   * getCropRect converts this rect through transformSettings into the crop rect used for touch
   * handling and zooming.
   */
  private MultiRect visibleCropRect = MultiRect.obtainPermanent();

  /**
   * Starts disabled, so there is no touch handling or dim overlay until updateEnabledForEditMode
   * finds the FRAME mode.
   */
  public FrameGlLayer(final Context context) {
    super(context);

    setWillNotDraw(false);
    setWillDrawUi(true);

    setEnabled(false);

  }

  @Override
  public void onInit() {
    frameRect = new GlRect();
    frameTexture = new GlImageTexture();
    // Linear filtering with clamped edges keeps the scaled frame smooth and stops the texture
    // wrapping at its borders.
    frameTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    // Gives the texture a bitmap before the worker delivers the first frame.
    frameTexture.setBitmap(BitmapFactoryUtils.EMPTY_BITMAP);

    shapeDrawProgram = new GlProgramShapeDraw();
    // Reads frameSettings, so the state handler must already be attached.
    updateFrame();
  }

  /**
   * Snapshot of transformation taken by renderFrameLayer, so the worker measures with one copy
   * even if the live transformation changes meanwhile.
   */
  private Transformation frameTransformation = new Transformation();

  /**
   * Set by updateFrame and the worker, cleared on the GL thread on upload; volatile so the GL
   * thread sees writes from other threads.
   */
  private volatile boolean needsTextureUpdate;

  @Override
  protected void onDrawTexture(GlTexture texture) {
    // The flag is cleared before the upload, so a request made during the upload is not lost and
    // triggers another upload on the next draw.
    if (needsTextureUpdate && frameBitmapLayer != null) {
      needsTextureUpdate = false;
      frameTexture.setBitmap(frameBitmapLayer.getBitmap());
    }

    if (editorShowState.getEditMode() != EditMode.NONE) {
      MultiRect frameDestination = getFrameDestinationGlSafe();

      // Maps the GL-space destination into the render target size; the pooled rect is recycled
      // after drawing.
      frameRect.setShape(frameDestination, null, renderRect.width(), renderRect.height());
      frameRect.enable(shapeDrawProgram);
      shapeDrawProgram.bindImage(frameTexture);
      frameRect.draw();
      frameRect.disable();
      frameDestination.recycle();
    }
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
  }

  @MainThread
  public void updateEnabledForEditMode() {
    // Zooms to the crop only when the enabled state actually flips, so repeated calls in the same
    // mode don't zoom again.
    boolean enabled = editorShowState.getEditMode() == EditMode.FRAME;
    if (enabled != isEnabled()) {
      editorShowState.zoomToRect(getCropRect(), true);
    }
    setEnabled(enabled);
  }

  /**
   * Converts visibleCropRect to image-relative coordinates; setCropRect writes a crop back the
   * other way.
   */
  protected MultiRect getCropRect() {
    return transformSettings.toRelativeRectInImage(visibleCropRect);
  }

  protected void setCropRect(final MultiRect cropRect) {
    transformSettings.setCropRectFromImage(cropRect);
  }


  /**
   * Apply the user gesture to the crop rect.
   */
  @Override
  @MainThread
  public void onTouch(@NonNull TransformedMotionEvent event) {
    super.onTouch(event);
    if (isEnabled()) {
      // Read fresh on each event, so release and gesture start see the crop as the last move left
      // it.
      MultiRect currentCrop = getCropRect();

      if (event.isRelease()) {
        isTransforming = false;
        editorShowState.zoomToRect(currentCrop, false);
      } else if (event.isGestureStart()) {
        // save the transformation start situation.
        dragStartCenterX = currentCrop.centerX();
        dragStartCenterY = currentCrop.centerY();
        dragStartRotation = transformSettings.getRotation();
        cropRectBackup.copyFrom(currentCrop);
        isTransforming = true;
      } else if (isTransforming) {
        TransformedMotionEvent.TransformDiff diff = event.getTransformDiff();
        // reset to the start situation.
        currentCrop.copyFrom(cropRectBackup);
        // Now transform the start situation to the current dragging state.
        currentCrop.scaleSize(1f / diff.scale);
        // Subtracting the finger offset moves the crop against the drag: from center (100, 100), a
        // drag of 30 right and 10 down puts the center at (70, 90), so the image follows the
        // finger.
        currentCrop.setCenter(dragStartCenterX - diff.xDiff,
          dragStartCenterY - diff.yDiff);

        // The crop is stored first and read back through getCropRect for zooming, so the zoom uses
        // the crop as transformSettings holds it.
        setCropRect(currentCrop);
        diff.recycle();

        // Rotation is absolute as well: the start rotation plus the total gesture angle.
        transformSettings.setRotation(dragStartRotation + diff.angleDiff);
        editorShowState.zoomToRect(getCropRect(), false);
      }
    }
  }

  @Override
  public void drawUiOverlay(final Canvas canvas) {
    super.drawUiOverlay(canvas);
    if (isEnabled()) {
      drawDimmedOutside(canvas, getFrameDestinationUiSafe());
    }
  }

  /**
   * Draw the dim overlay.
   */
  private void drawDimmedOutside(final Canvas canvas, final RectF cropRect) {

    // Opaque while idle; partly transparent while a gesture runs, so the image outside the crop
    // shows through during dragging.
    dimPaint.setColor(isTransforming ? activeDimColor : idleDimColor);
    dimPaint.setStyle(Paint.Style.FILL);

    final int width = canvas.getWidth();
    final int height = canvas.getHeight();

    // Four bands cover everything outside cropRect without overlap: top and bottom span the full
    // width, left and right only the crop's height. Example: a 1000x800 canvas with crop (100,
    // 200, 900, 600) gives (0,0,1000,200), (0,200,100,600), (900,200,1000,600) and
    // (0,600,1000,800).
    canvas.drawRect(0, 0, width, cropRect.top, dimPaint);
    canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
    canvas.drawRect(cropRect.right, cropRect.top, width, cropRect.bottom, dimPaint);
    canvas.drawRect(0, cropRect.bottom, width, height, dimPaint);

  }

  /**
   * Get the view space frame this is to know how to dim the UI
   */
  @MainThread
  protected MultiRect getFrameDestinationUiSafe() {
    // View space uses transformation, GL space below uses layerTransform; both fill a newly
    // obtained pooled rect, which the GL caller recycles after drawing.
    return editorShowState.transformRectWith(transformation, MultiRect.obtain());
  }

  /**
   * Get the gl space frame this is to know where to draw the frame in the GL canvas
   */
  @WorkerThread
  @SuppressWarnings("WeakerAccess")
  protected MultiRect getFrameDestinationGlSafe() {
    return editorShowState.transformRectWith(layerTransform, MultiRect.obtain());
  }

  @Override
  protected void onStateHandlerAttached(final StateHandler stateHandler) {
    super.onStateHandlerAttached(stateHandler);
    // Both models must be present before updateFrame or touch handling runs.
    frameSettings = stateHandler.getStateModel(FrameSettings.class);
    transformSettings = stateHandler.getStateModel(TransformSettings.class);
  }

  /**
   * On any transformation change we have to render again.
   */
  @AnyThread
  protected void onTransformationChanged() {
    requestRender();
  }

  /**
   * You need to update the frame if you change the image rect.
   */
  @AnyThread
  protected void setImageRect(final EditorShowState editorShowState) {
    // The frame is rebuilt because its bitmap size follows the image's device-space size.
    frameBounds.set(editorShowState.getImageRect());
    updateFrame();
    requestRender();
  }

  /**
   * This updates the frame.
   */
  @AnyThread
  protected synchronized void updateFrame() {
    final FrameConfigInterface frameConfig = frameSettings.getFrameConfig();
    // A missing or empty config is handled at once on the calling thread: the bitmap is cleared
    // and flagged for upload, and no worker task is queued.
    if (frameConfig == null || frameConfig.isEmpty()) {
      this.frameConfig = frameConfig;
      final BitmapLayer layer = frameBitmapLayer;
      if (layer != null) {
        layer.clear();
        needsTextureUpdate = true;
      }
      requestRender();
    } else {
      // A non-empty config is rendered by frameLoadRunnable on the worker thread.
      ThreadUtils.getWorker().addTask(frameLoadRunnable);
    }
  }

  ThreadUtils.ReplaceThreadRunnable frameLoadRunnable = new ThreadUtils.ReplaceThreadRunnable("FrameLoad") {
    @Override
    public synchronized void run() {
      // Reads the config again when it runs, so a setting changed after queuing is still the one
      // drawn.
      FrameConfigInterface frameConfig = frameSettings.getFrameConfig();
      FrameGlLayer.this.frameConfig = frameConfig;
      // renderFrameLayer may return a new BitmapLayer after a size change, so the field takes its
      // result.
      frameBitmapLayer = renderFrameLayer(frameBitmapLayer, frameConfig);
      needsTextureUpdate = true;
      requestRender();
    }
  };

  @WorkerThread
  private synchronized BitmapLayer renderFrameLayer(BitmapLayer frameBitmapLayer, FrameConfigInterface frameConfig) {
    frameTransformation.set(transformation);
    final MultiRect uiDestinationRect = MultiRect.obtain();
    // Device-space pixel rect of the image under the snapshot; its size decides the bitmap size.
    final Rect deviceSpaceRect = editorShowState.transformRectWith(frameTransformation, uiDestinationRect).obtainRect();
    uiDestinationRect.recycle();
    final MultiRect frameArea = MultiRect.obtain();

    // Fit the device space size centered into the `renderRect`.
    MultiRect.fitCentered(frameArea,
      deviceSpaceRect.width(), deviceSpaceRect.height(),
      renderRect.width(), renderRect.height());

    RectRecycler.recycle(deviceSpaceRect);

    final Rect deviceSpaceFrameArea = frameArea.obtainRect();
    frameArea.recycle();
    // Only the size is kept, so the frame is drawn from the bitmap's top-left corner.
    deviceSpaceFrameArea.offsetTo(0, 0);


    // A new bitmap is allocated only on first use or when the size changed; otherwise the old one
    // is reused and redrawn.
    if (frameBitmapLayer == null || !frameBitmapLayer.hasSize(deviceSpaceFrameArea.width(), deviceSpaceFrameArea.height())) {
      frameBitmapLayer = new BitmapLayer(deviceSpaceFrameArea.width(), deviceSpaceFrameArea.height(), Bitmap.Config.ARGB_8888);
    }

    if (frameConfig != null && !frameConfig.isEmpty()) {

      frameBitmapLayer.startDrawing();

      FrameDrawer.drawFrame(frameConfig, frameBitmapLayer, deviceSpaceFrameArea, frameSettings.getFrameScale());
      frameBitmapLayer.finishDrawing();

      RectRecycler.recycle(deviceSpaceFrameArea);
    } else {
      RectRecycler.recycle(deviceSpaceFrameArea);

      // With a null or empty config the bitmap keeps its size and is returned cleared.
      return frameBitmapLayer.clear();
    }
    return frameBitmapLayer;
  }

  @AnyThread
  protected void refreshFrame() {
    updateFrame();
  }

  @AnyThread
  protected void onFrameConfigChanged() {
    // Clears at once only when the config differs by identity from the one last rendered, so an
    // old frame doesn't linger until the worker finishes; the same object is just rendered again.
    final BitmapLayer layer = frameBitmapLayer;
    if (layer != null) {
      if (frameConfig != frameSettings.getFrameConfig()) {
        layer.clear();
      }
    }
    updateFrame();
  }

  /**
   * Draws the part of the frame that lies in the given region.
   */
  @Override
  public void renderRegion(Canvas canvas, Rect areaRect, Rect cropRect, Transformation canvasTransform) {
    // Uses the config last stored by updateFrame or the worker, not a fresh read from
    // frameSettings.
    if (frameConfig != null && !frameConfig.isEmpty()) {
      // The crop rect serves as the frame area, so the frame fits the rendered crop.
      MultiRect frameArea = MultiRect.obtain(cropRect);
      FrameDrawer.drawFrameRegion(frameConfig, canvas, areaRect, frameArea, frameSettings.getFrameScale());
      frameArea.recycle();

    }
  }

  /**
   * The {@link FrameGlLayer} equals if they are from same class.
   */
  @Override
  public boolean equals(Object obj) {
    // Any two instances compare equal, whatever their state.
    return obj != null && getClass() == obj.getClass();
  }

  /**
   * {@inheritDoc}
   * We can always process this layer.
   */
  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public Rect computeRect(Rect deviceRect, float scaleFactor) {
    // Returned unchanged: the frame needs no area beyond the device rect.
    return deviceRect;
  }

  /**
   * {@inheritDoc}
   * This layer does not need any gl processing.
   */
  @Override
  public boolean needsProcessing() {
    return false;
  }

  /**
   * Empty; the image rect reaches this layer through the EditorShowState overload instead.
   */
  @Override
  public void setImageRect(@NonNull final Rect imageRect) {}
}
