/*
 * Blends a backdrop image from OverlaySettings over the current GL texture, scaled to cover the
 * visible image region, using the settings' intensity and blend mode, and draws the same image
 * onto a canvas for region rendering. onEvent listens to the settings: backdrop changes and
 * reverts clear bitmapLoaded so the next onDrawTexture reloads the bitmap on the drawing thread,
 * while intensity and blend changes only request a render. The layer does not handle touch and
 * draws no UI.
 */
package ly.img.android.sdk.layer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.view.View;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.canvas.GlLayerShape;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramLayerDraw;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.layer.base.GlLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.OverlayConfig;
import ly.img.android.sdk.models.config.interfaces.OverlayConfigInterface;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.manager.EventListenerInterface;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.Trace;
import ly.img.android.sdk.utils.TransformedMotionEvent;

@SuppressLint("ViewConstructor")
public class OverlayGlLayer extends GlLayer implements ProcessableLayerI, EventListenerInterface<OverlaySettings.Event> {

  /**
   * Corner vertices of the visible region: transformedVertices become GL positions and
   * imageVertices become coordinates into the background texture.
   */
  private final float[] transformedVertices;
  private final float[] imageVertices;
  /**
   * Whole texture in triangle-strip corner order, matching the four vertices drawn in
   * onDrawTexture.
   */
  private final float[] textureCoords;
  private final Transformation transform = new Transformation();
  /**
   * Permanent holder for the fitted region, reused on each draw.
   */
  private MultiRect visibleRegion = MultiRect.obtainPermanent();
  private GlProgramLayerDraw overlayProgram;
  private GlImageTexture overlayTexture;
  private GlLayerShape layerShape;
  private OverlaySettings overlaySettings;
  @NonNull
  private Rect imageRect = new Rect();
  @NonNull
  private Rect imageBounds = new Rect();
  private RectF imageRectF = new RectF();
  /**
   * Read on the drawing thread and cleared by onEvent; volatile so both sides see the latest
   * value.
   */
  private volatile boolean bitmapLoaded = false;

  public OverlayGlLayer(Context context, OverlaySettings overlaySettings) {
    super(context);
    this.textureCoords = new float[]{
      0f, 0f,
      0f, 1f,
      1f, 0f,
      1f, 1f
    };

    this.imageVertices = new float[8];
    this.transformedVertices = new float[8];

    this.overlaySettings = overlaySettings;
    setWillDrawUi(false);
  }

  @AnyThread
  @NonNull
  public MultiRect computeFittedRect(RectF bounds) {
    // Scales the image to cover bounds while keeping its aspect: the relatively smaller side
    // matches bounds and the other overflows, anchored at bounds' top-left. Example: bounds
    // 200x100 and image 100x100 give imageRatio 1 below boundsRatio 2, precisionScale 0.5, and a
    // 200x200 result.
    double boundsRatio = bounds.width() / bounds.height();
    double imageRatio = (float) imageBounds.width() / imageBounds.height();
    double precisionScale;
    if (imageRatio < boundsRatio) {
      precisionScale = imageBounds.width() / bounds.width();
    } else {
      precisionScale = imageBounds.height() / bounds.height();
    }

    return MultiRect.obtain(bounds.left, bounds.top,
      bounds.left + (float) (imageBounds.width() / precisionScale),
      bounds.top + (float) (imageBounds.height() / precisionScale));
  }

  @Override
  protected void onStateHandlerAttached(final StateHandler stateHandler) {
    super.onStateHandlerAttached(stateHandler);
    // Grows the layer in from nothing: alpha and both scales animate from 0 to 1 together.
    AnimatorSet animation = new AnimatorSet();
    animation.playTogether(
      ObjectAnimator.ofFloat(this, "alpha", 0, 1),
      ObjectAnimator.ofFloat(this, "scaleX", 0, 1),
      ObjectAnimator.ofFloat(this, "scaleY", 0, 1)
    );
    animation.start();


    // Registered here and removed on detach, so events arrive only while attached.
    overlaySettings.addCallback(this);
  }

  @Override
  protected void onStateHandlerDetached(StateHandler stateHandler) {
    super.onStateHandlerDetached(stateHandler);

    if (overlaySettings != null) {
      overlaySettings.removeCallback(this);
    }
  }

  @Override
  public void onInit() {
    layerShape = new GlLayerShape(GlShape.FULL_QUAD, false);

    overlayTexture = new GlImageTexture();
    // Linear filtering with clamped edges keeps the stretched backdrop smooth and stops it
    // wrapping at its borders.
    overlayTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    overlayProgram = new GlProgramLayerDraw();
  }

  @Override
  @WorkerThread
  protected void onDrawTexture(GlTexture currentTexture) {
    // The overlay bitmap is loaded lazily on the drawing thread. onEvent clears the flag so the
    // next draw reloads it. While the config is NONE the flag stays false, so this check
    // repeats on every draw.
    if (!bitmapLoaded)
      loadOverlayBitmap();
    if (!OverlayConfig.NONE.equals(overlaySettings.getBackdrop())) {
      // Both pooled rects are recycled once their values are copied into visibleRegion.
      MultiRect visibleImageRegion = getVisibleImageRegionGl();
      MultiRect fittedVisibleImageRegion = computeFittedRect(visibleImageRegion);
      visibleRegion.copyFrom(fittedVisibleImageRegion);

      fittedVisibleImageRegion.recycle();
      visibleImageRegion.recycle();

      visibleRegion.writeVertices(transformedVertices);
      // One set of corners is converted two ways: to GL positions and to coordinates in the
      // background texture, so the background is sampled at the same screen spot the overlay
      // covers.
      System.arraycopy(transformedVertices, 0, imageVertices, 0, 8);
      GlShape.toGlVertices(transformedVertices, renderRect.width(), renderRect.height());
      GlShape.toTextureCoordinates(imageVertices, renderRect.width(), renderRect.height());

      layerShape.updateVertices(imageVertices, textureCoords, transformedVertices);
      layerShape.enable(overlayProgram);
      // Intensity and blend mode are read from the settings on every draw.
      overlayProgram.setBackgroundTexture(currentTexture);
      overlayProgram.setIntensity(overlaySettings.getIntensity());
      overlayProgram.setLayerTexture(overlayTexture);
      overlayProgram.setBlendMode(overlaySettings.getBlendMode());

      // Four vertices as a triangle strip fill the quad.
      GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
      layerShape.disable();
    }
  }

  @Override
  public void requestRender() {
    super.requestRender();
  }

  @WorkerThread
  private void loadOverlayBitmap() {
    // The flag is set before the backdrop is read, so a reset during loading triggers a reload.
    bitmapLoaded = true;
    OverlayConfigInterface config = overlaySettings.getBackdrop();
    if (!OverlayConfig.NONE.equals(config)) {

      // Requested at the render size; a null result is replaced by the placeholder drawable.
      Bitmap bitmap = config.getImageSource().getBitmap(renderRect.width(), renderRect.height(), false);
      if (bitmap == null) {
        bitmap = BitmapFactory.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
      }
      overlayTexture.setBitmap(bitmap);
      imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
      // Centers the bounds on the origin without changing the size: a 400x300 bitmap gives (-200,
      // -150, 200, 150).
      imageBounds.offsetTo(-imageBounds.centerX(), -imageBounds.centerY());

      // Renders again once the new texture is set.
      requestRender();
    } else {
      bitmapLoaded = false;
    }
  }

  @Override
  public Rect computeRect(Rect deviceRect, float scaleFactor) {
    return deviceRect;
  }

  @WorkerThread
  public MultiRect getVisibleImageRegionGl() {
    // Visible image region in GL space via layerTransform; the caller recycles the returned pooled
    // rect.
    return editorShowState.transformRectWith(layerTransform, MultiRect.obtain());
  }

  @MainThread
  public MultiRect getVisibleImageRegionUi() {
    // Same region in view space via transformation.
    return editorShowState.transformRectWith(transformation, MultiRect.obtain());
  }

  @Override
  public void setImageRect(@NonNull final Rect imageRect) {
    // Keeps an int copy and a float copy of the image rect.
    this.imageRect.set(imageRect);
    imageRectF.set(imageRect);
  }

  @Override
  public boolean onTransformedTouch(@NonNull TransformedMotionEvent transformedEvent) {
    // Returns false, so this layer does not consume the touch.
    return false;
  }

  @Override
  @MainThread
  public void onTouch(@NonNull TransformedMotionEvent event) {

  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public boolean needsProcessing() {
    return false;
  }

  @Override
  public boolean isEnabled() {
    // Enabled only while a parent view exists and is enabled too.
    final View parent = (View) getParent();
    return parent != null && parent.isEnabled() && super.isEnabled();
  }

  @Override
  @WorkerThread
  public void renderRegion(Canvas canvas, Rect areaRect, Rect cropRect, Transformation canvasTransform) {
    Trace.log("overlay", areaRect, cropRect);
    OverlayConfigInterface config = overlaySettings.getBackdrop();
    if (!OverlayConfig.NONE.equals(config)) {

      // Fits the image to the whole area rect, the same way onDrawTexture fits it to the visible
      // region.
      MultiRect fittedVisibleImageRegion = computeFittedRect(new RectF(areaRect));

      // Rounds outward to whole pixels so no edge is left uncovered: left 10.4 and right 200.2
      // become 10 and 201.
      fittedVisibleImageRegion.set((float) Math.floor(fittedVisibleImageRegion.getLeft()),
        (float) Math.floor(fittedVisibleImageRegion.getTop()),
        (float) Math.ceil(fittedVisibleImageRegion.getRight()),
        (float) Math.ceil(fittedVisibleImageRegion.getBottom()));

      canvas.save();
      // Shifts area coordinates so the crop's top-left lands at the canvas origin.
      canvas.translate(-cropRect.left, -cropRect.top);

      // A separate bitmap is loaded for each call, apart from the GL texture, and recycled after
      // drawing.
      Bitmap bitmap = config.getImageSource().getBitmap(renderRect.width(), renderRect.height(), false);
      if (bitmap == null) {
        bitmap = BitmapFactory.decodeResource(PESDK.getAppResource(), R.drawable.imgly_broken_or_missing_file);
      }
      // Skips drawing when even the placeholder could not be decoded.
      if (bitmap != null) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap, null, fittedVisibleImageRegion, paint);
        bitmap.recycle();
      }

      fittedVisibleImageRegion.recycle();
      canvas.restore();
    }
  }

  @Override
  public void onEvent(OverlaySettings.Event event) {
    switch (event) {
      // A new backdrop or reverted state needs the bitmap reloaded, so the flag is cleared for the
      // next draw.
      case STATE_REVERTED:
      case BACKDROP:
        bitmapLoaded = false;
        requestRender();
        break;
      // These values are read on each draw, so a render is enough.
      case INTENSITY:
      case BLEND_MODE:
        requestRender();
        break;
    }
  }
}
