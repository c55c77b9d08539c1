/*
 * Renders a text sticker as an editor layer. On the main thread it lays out text through a
 * TextInBoundsDrawer at a fixed text size of 1000, handles touch gestures and draws the selection
 * handles, while a worker task draws the text into a GL canvas texture that the GL thread draws
 * each frame. The ScaleContext holds position, rotation, scale and wrap width, and scale divided
 * by 1000 converts drawer units to image units. setImageRect must run before drawing or touch,
 * since it creates the scale context and the drawer that the other methods use. A text change
 * flows through updateText, updateCacheSize, scheduleCache, LoadPictureCacheTask and finishCache,
 * then back to the main thread through updateRunnable, while renderRegion draws the same text
 * straight onto a Canvas for output.
 */
package ly.img.android.sdk.layer;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.WorkerThread;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

import ly.img.android.opengl.canvas.GlLayerRect;
import ly.img.android.opengl.programs.GlProgramStickerDraw;
import ly.img.android.opengl.textures.GlCanvasTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.layer.base.GlLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.ImageStickerConfig;
import ly.img.android.sdk.models.config.TextStickerConfig;
import ly.img.android.sdk.models.config.interfaces.StickerConfigInterface;
import ly.img.android.sdk.models.constant.RectEdge;
import ly.img.android.sdk.models.state.TransformSettings;
import ly.img.android.sdk.models.state.layer.TextLayerSettings;
import ly.img.android.sdk.models.state.manager.EventListenerInterface;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.text.TextInBoundsDrawer;
import ly.img.android.sdk.utils.ThreadUtils;
import ly.img.android.sdk.utils.TransformedMotionEvent;

@SuppressLint("ViewConstructor")
public class TextGlLayer extends GlLayer implements ProcessableLayerI, EventListenerInterface<TextLayerSettings.Event> {

    /**
     * Static styling values shared by every instance; the corner and stroke sizes are multiplied
     * by density when drawn.
     */
    public static int boundsColor = 0x99FFFFFF;
    public static int edgeColor = 0xFFFFFFFF;
    public static float cornerStrokeScale = 2;
    public static float boundsStrokeScale = 2;
    public static float cornerLength = 14;
    public static float cornerHeight = 14;
    public static Paint hiddenAreaPaint;
    /**
     * Upper bound in pixels for either side of the cache texture.
     */
    private static final int MAX_TEXTURE_SIZE = 2048;
    /**
     * Touch radius in dp within which a corner or side handle is picked.
     */
    private static final float TOUCH_RADIUS_DP = 20;
    /**
     * Smallest cache area in pixels, 16384; smaller requests are raised to it.
     */
    private static final int MIN_CACHE_SIZE = 128 * 128;

    static {
        setHiddenAreaColor(0xFF222222);
    }

    /**
     * Replaces the shared paint; SRC_IN keeps its pattern only where something was already drawn.
     * The repeating gradient runs diagonally over 32 units and, in each repeat, uses the color
     * from 0 to 0.4375, full transparency from 0.4375 to 0.5625, and the color again up to 1, so
     * it paints colored diagonal stripes with clear gaps between them.
     */
    public static void setHiddenAreaColor(int color) {
        hiddenAreaPaint = new Paint();
        hiddenAreaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        hiddenAreaPaint.setStyle(Paint.Style.FILL);
        hiddenAreaPaint.setShader(new LinearGradient(0, 32, 32, 0, new int[]{
                color,
                color,
                0,
                0,
                color,
                color,
        }, new float[]{
                0, 0.4375f,
                0.4375f, 0.5625f,
                0.5625f, 1f
        }, Shader.TileMode.REPEAT));
    }

    /**
     * RGBA components in the 0 to 1 range, passed to the sticker program as the outside line
     * color.
     */
    public static final float[] overlayColor = {
            1 / 15f, 1 / 15f, 1 / 15f, 1f,
    };

    /**
     * Evaluated once at class load, so later changes to cornerLength or cornerHeight do not move
     * these insets; each leaves a 2 dp gap between a corner mark and the bounds lines.
     */
    public static float horizontalInset = cornerLength + 2;
    public static float verticalInset = cornerHeight + 2;
    /**
     * Reused output for getScaleTransformation on the main thread; drawTransformation is the GL
     * thread's counterpart for applyScaleTransformation.
     */
    private final Transformation scaleTransformation = new Transformation();
    private final Transformation stickerTransformation = new Transformation();
    private Paint layerPaint = new Paint();
    private TextLayerSettings settings;
    private TextInBoundsDrawer textDrawer;
    private Paint strokePaint;
    private TextLayerSettings.ScaleContext scaleContext;
    private DisplayMetrics displayMetrics;
    private RectEdge activeEdge;

    private GlLayerRect layerRect;
    private GlCanvasTexture canvasTexture;
    private GlProgramStickerDraw stickerProgram;
    private float alpha = 1;
    private float pixelScale = 1;
    private float dragStartX = 0;
    private float dragStartY = 0;
    private float dragStartScale = 1;
    private float dragStartRotation = 0;
    private float dragStartWidth = 0;
    /**
     * -1 means no cache size is known, which forces scheduleCache to start a render.
     */
    private long lastCacheSize = -1;
    private long requestedCacheSize = -1;
    /**
     * Defaults to no limit; scheduleCache clamps requests to it.
     */
    private long maxCacheSize = Long.MAX_VALUE;
    @NonNull
    private Rect imageRect = new Rect();
    /**
     * Written from both the main thread and the cache worker, hence volatile; updatePending
     * records a text update that arrived while a cache render was running.
     */
    private volatile boolean updatePending = false;
    private volatile boolean cacheUpdating = false;
    private boolean isSideEdgeDrag = false;
    private boolean isEdgeDragging = false;
    private boolean isInitialized = false;
    private boolean isCacheRendered = false;
    private LoadPictureCacheTask pictureCacheTask = new LoadPictureCacheTask();
    private Path edgePath = new Path();
    /**
     * Runs on the main thread after each cache render finishes, re-checks the initial placement
     * and replays one deferred updateText call.
     */
    private ThreadUtils.MainThreadRunnable updateRunnable = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            onTransformationChanged();
            if (updatePending) {
                updatePending = false;
                updateText();
            }
        }
    };
    /**
     * Checks the cache size and, until the first cache render has finished, schedules itself again
     * and asks for a frame, so the first texture gets produced once layout is ready.
     */
    private ThreadUtils.MainThreadRunnable cacheRunnable = new ThreadUtils.MainThreadRunnable() {
        @Override
        public void run() {
            updateCacheSize();

            if (!isCacheRendered) {
                ThreadUtils.runOnMainThread(this);
                requestRender();
            }
        }
    };
    private Transformation drawTransformation = new Transformation();

    /**
     * Only stores the settings; layout objects are created later in setImageRect.
     */
    public TextGlLayer(Context context, TextLayerSettings settings) {
        super(context);
        this.settings = settings;
        setWillDrawUi(true);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Draws selection handles only while editing and visible. The 10 dp margin is converted to
     * image units through the inverted view transformation so it stays 10 dp on screen at any
     * zoom, and the minimum size keeps the rect at least 3.1 corner heights across on screen so
     * opposite marks stay apart; with density 2 and zoom 4 the rect is at least 2 * 14 * 3.1 / 4 =
     * 21.7 image units.
     */
    @Override
    @MainThread
    public void drawUiOverlay(Canvas canvas) {
        super.drawUiOverlay(canvas);

        if (!settings.isInEditMode() || alpha <= 0) return;

            MultiRect rect = getStickerDestinationRect();
        rect.addMargin(transformation.inverted().mapRadius(displayMetrics.density * 10));

        float scale = transformation.getScale();
        rect.setMinimumSize(density * cornerHeight * 3.1f / scale);

        // Sticker-local to screen: the sticker's own placement is applied first, then the view
        // transformation.
        stickerTransformation.set(getScaleTransformation(scaleContext));
        stickerTransformation.postConcat(transformation);

        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.TOP_LEFT);
        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.TOP_RIGHT);
        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.BOTTOM_RIGHT);
        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.BOTTOM_LEFT);

        // Only the left and right sides get a handle, matching the side-drag width resize in
        // onTouch.
        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.LEFT);
        drawEdgeCorner(canvas, rect, stickerTransformation, RectEdge.RIGHT);

        drawBoundsLines(canvas, rect, stickerTransformation);

        // Hands back the rect obtained in getStickerRect.
        rect.recycle();
    }

    @MainThread
    @NonNull
    private MultiRect getStickerDestinationRect() {
        return getStickerRect(scaleContext);
    }

    /**
     * Returns the shared scaleTransformation field, so the result is overwritten by the next call
     * and must be copied if kept, as drawUiOverlay and findNearestEdge do.
     */
    @MainThread
    @NonNull
    public Transformation getScaleTransformation(TextLayerSettings.ScaleContext scaleContext) {
        return applyScaleTransformation(scaleContext, scaleTransformation);
    }

    /**
     * Resets target, moves the origin to the sticker position, mirrors around that point when
     * flipped and rotates around it, so local point (0,0) lands on (x, y). Writing into the
     * caller's target lets worker code pass its own instance.
     */
    @AnyThread
    @NonNull
    public Transformation applyScaleTransformation(TextLayerSettings.ScaleContext scaleContext, Transformation target) {
        target.reset();
        target.postTranslate(scaleContext.getX(), scaleContext.getY());
        if (scaleContext.isHorizontalFlipped()) target.postScale(-1, 1, scaleContext.getX(), scaleContext.getY());
        target.postRotate(scaleContext.getRotation(), scaleContext.getX(), scaleContext.getY());
        return target;
    }

    /**
     * Builds each mark around the origin with lengths divided by the matrix scale, so after the
     * transform it is cornerLength * density pixels long; with density 2 and scale 4 the path is 7
     * units and ends up 28 pixels. Corner marks are L shapes whose arms point into the rect, side
     * marks are vertical bars at twice the stroke width.
     */
    @MainThread
    private void drawEdgeCorner(Canvas canvas, MultiRect rect, Transformation matrix, @NonNull RectEdge edge) {
        strokePaint.setColor(edgeColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * cornerStrokeScale);

        float scale = matrix.getScale();

        edgePath.reset();
        switch (edge) {
            case TOP_LEFT:
                edgePath.moveTo(0, cornerHeight * density / scale);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(cornerLength * density / scale, 0);
                break;
            case TOP_RIGHT:
                edgePath.moveTo(0, cornerHeight * density / scale);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(-cornerLength * density / scale, 0);
                break;
            case BOTTOM_RIGHT:
                edgePath.moveTo(0, -cornerHeight * density / scale);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(-cornerLength * density / scale, 0);
                break;
            case BOTTOM_LEFT:
                edgePath.moveTo(0, -cornerHeight * density / scale);
                edgePath.lineTo(0, 0);
                edgePath.lineTo(cornerLength * density / scale, 0);
                break;
            case LEFT:
            case RIGHT:
                strokePaint.setStrokeWidth(density * cornerStrokeScale * 2);
                edgePath.moveTo(0, -cornerHeight * density / scale);
                edgePath.lineTo(0, cornerHeight * density / scale);
                break;

            default:
                throw new RuntimeException("EDGE unknown");
        }

        // The mark is moved onto this edge's point of the rect in local units before the
        // sticker-to-screen matrix is applied.
        float[] point = rect.getEdgePoint(edge);
        edgePath.offset(point[0], point[1]);
        edgePath.transform(matrix);

        strokePaint.setAlpha(Math.round(alpha * 255));
        canvas.drawPath(edgePath, strokePaint);
    }

    /**
     * Draws the four sides as separate segments, each stopping an inset short of the corners so
     * the gap to a corner mark is the same on screen whatever the scale. The endpoint pairs are
     * mapped in place from local to screen coordinates.
     */
    @MainThread
    private void drawBoundsLines(Canvas canvas, RectF rect, Transformation matrix) {
        strokePaint.setColor(boundsColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density * boundsStrokeScale);

        float scale = matrix.getScale();

        float vInset = density * verticalInset / scale;
        float hInset = density * horizontalInset / scale;
        float[] lines = {
                rect.left + hInset, rect.top,
                rect.right - hInset, rect.top,

                rect.left, rect.top + vInset,
                rect.left, rect.bottom - vInset,

                rect.right, rect.top + vInset,
                rect.right, rect.bottom - vInset,

                rect.left + hInset, rect.bottom,
                rect.right - hInset, rect.bottom,
        };

        matrix.mapPoints(lines);
        // Multiplies the bounds color's own alpha, 0x99 by default, by the layer alpha.
        strokePaint.setAlpha(Math.round(alpha * Color.alpha(boundsColor)));
        canvas.drawLines(lines, strokePaint);
    }

    /**
     * Measures the text at the drawer's 1000 text size, centers it on the origin and adds a
     * padding of a fifth of the line height before scaling, so the padding scales with the text.
     * With scale 50 the factor is 0.05, so 4000 drawer units become 200 image units. The caller
     * must recycle the result.
     */
    @MainThread
    @NonNull
    public MultiRect getStickerRect(TextLayerSettings.ScaleContext scaleContext) {
        MultiRect stickerRect = MultiRect.obtain();

        textDrawer.getTextBounds(stickerRect);

        float scale = scaleContext.getScale() / 1000;
        stickerRect.offset(-stickerRect.getWidth() / 2, -stickerRect.getHeight() / 2);

        stickerRect.addMargin(getTextPadding());
        stickerRect.scale(scale);
        return stickerRect;
    }

    /**
     * Same math as getStickerRect but reads the worker-safe snapshot of the layout, so it can run
     * on the GL or export thread while the main thread edits the drawer.
     */
    @NonNull
    @WorkerThread
    public MultiRect getWorkerStickerRect(TextLayerSettings.ScaleContext scaleContext) {
        TextInBoundsDrawer.WorkerSafe workerSafe = textDrawer.getWorkerSafe();
        MultiRect stickerRect = MultiRect.obtain();

        workerSafe.getTextBounds(stickerRect);

        float scale = scaleContext.getScale() / 1000;
        stickerRect.offset(-stickerRect.getWidth() / 2, -stickerRect.getHeight() / 2);

        stickerRect.addMargin(workerSafe.getTextPadding());
        stickerRect.scale(scale);
        return stickerRect;
    }

    /**
     * Padding in drawer units; getStickerRect scales it with the text.
     */
    @MainThread
    private float getTextPadding() {
        return textDrawer.getLineHeight() / 5;
    }

    /**
     * Plays a fade and grow-in from 0 to 1 on the alpha, scaleX and scaleY properties, then
     * subscribes to the settings events handled in onEvent.
     */
    @MainThread
    @Override
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);


        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(this, "alpha", 0, 1),
                ObjectAnimator.ofFloat(this, "scaleX", 0, 1),
                ObjectAnimator.ofFloat(this, "scaleY", 0, 1));

        set.start();

        settings.addCallback(this);
    }

    /**
     * Unsubscribes so onEvent stops firing once the layer leaves the state handler.
     */
    @MainThread
    @Override
    protected void onStateHandlerDetached(StateHandler stateHandler) {
        super.onStateHandlerDetached(stateHandler);
        if (settings != null) settings.removeCallback(this);
    }

    /**
     * Maps touchPoints in place from screen into sticker-local coordinates, then returns the
     * corner or side point closest to the touch within 20 dp, or null when none is that close. The
     * radius is converted through the same matrix, so it stays 20 dp on screen at any zoom or
     * sticker scale; on equal distances the earlier edge in EDGES_AND_HORIZONTAL_SIDES wins
     * because the comparison is strict.
     */
    @MainThread
    public RectEdge findNearestEdge(float[] touchPoints) {

        MultiRect rect = getStickerDestinationRect();

        // Same 10 dp screen margin as drawUiOverlay.
        rect.addMargin(transformation.inverted().mapRadius(displayMetrics.density * 10));

        Transformation matrix = new Transformation();
        matrix.set(getStickerMatrix());
        matrix.postConcat(transformation);

        matrix.inverted().mapPoints(touchPoints);

        float minDistance = matrix.inverted().mapRadius(density * TOUCH_RADIUS_DP);
        RectEdge foundEdge = null;
        float[] tempArray;
        float distance;

        for (RectEdge edge : RectEdge.EDGES_AND_HORIZONTAL_SIDES) {
            tempArray = rect.getEdgePoint(edge);
            distance = distance(touchPoints, tempArray);
            if (distance < minDistance) {
                minDistance = distance;
                foundEdge = edge;
            }
        }

        rect.recycle();
        return foundEdge;
    }

    /**
     * Euclidean distance between two 2-element points.
     */
    @AnyThread
    private static float distance(@Size(2) float[] a, @Size(2) float[] b) {
        return (float) Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]));
    }

    /**
     * Reused during side drags to turn the drag delta into the sticker's unrotated frame.
     */
    Transformation rotationTransformation = new Transformation();

    /**
     * Line height converted from drawer units to image units.
     */
    @MainThread
    private float getDrawerLineHeight() {
        return textDrawer.getLineHeight() * scaleContext.getScale() / 1000;
    }

    /**
     * Current wrap width converted from drawer units to image units.
     */
    @MainThread
    private float getDrawerWidth() {
        return textDrawer.getWidth() * scaleContext.getScale() / 1000;
    }

    /**
     * Each call rebuilds the scale context from the new image rect and reruns initialize, which
     * replaces the text drawer and stroke paint.
     */
    @MainThread
    @Override
    public void setImageRect(@NonNull Rect rect) {
        imageRect = rect;
        scaleContext = settings.createScaleContext(imageRect);

        initialize();
    }

    /**
     * Lays the text out at size 1000, the reference unit every scale / 1000 conversion relies on.
     * A positive fixed width wraps the text to the stored sticker width; otherwise the sticker
     * width is taken from the text's natural width.
     */
    @MainThread
    private void initialize() {
        displayMetrics = getResources().getDisplayMetrics();

        TextStickerConfig textStickerConfig = (TextStickerConfig) settings.getStickerConfig();

        textDrawer = new TextInBoundsDrawer();
        TextPaint paint = textDrawer.getTextPaint();
        paint.setTypeface(textStickerConfig.getTypeface());
        paint.setTextSize(1000);
        paint.setAntiAlias(true);
        paint.setTextAlign(textStickerConfig.getAlign());
        paint.setSubpixelText(true);
        paint.setHinting(Paint.HINTING_ON);
        textDrawer.setTextAndPaint(textStickerConfig.getText(), false, paint);

        {
            strokePaint = new Paint();
            strokePaint.setAlpha(255);
            strokePaint.setFilterBitmap(true);
            strokePaint.setAntiAlias(true);
        }

        // Screen pixel dimensions bound the cache area in scheduleCache.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        onTransformationChanged();

        if (settings.getFixedWidth() > 0) {
            applyWidthScale();
        } else {
            applyHeightScale();
        }

        updateText();
    }

    private int screenWidth;
    private int screenHeight;

    /**
     * On the first call with a non-empty image rect, places a sticker that has no stored position:
     * at the center of the image rect that editorShowState computes, mapped back through the
     * inverted view transformation, rotated against the view rotation, and scaled to a tenth of
     * the shorter side, so 800 by 600 gives scale 60. When the image is horizontally flipped the
     * sticker flip is inverted too. Every call requests a frame.
     */
    @MainThread
    protected void onTransformationChanged() {

        if (imageRect.width() != 0 && !isInitialized) {
            isInitialized = true;
            if (!settings.hasInitialPosition()) {
                MultiRect centeredImageRect = MultiRect.obtain();
                this.editorShowState.computeImageRect(transformation, centeredImageRect);
                {
                    transformation.inverted().applyToRect(centeredImageRect, true);
                }
                float scale = .1f;

                scaleContext.setPosition(centeredImageRect.centerX(),
                        centeredImageRect.centerY(),
                        -transformation.getRotation(),
                        Math.min(centeredImageRect.width(), centeredImageRect.height()) * scale);
                centeredImageRect.recycle();
                if (getStateHandler().getStateModel(TransformSettings.class).isHorizontalFlip()) {
                    settings.invertHorizontalFlip();
                }
            }
        }
        requestRender();
    }

    /**
     * Converts the sticker width to drawer units and rounds up; width 300 at scale 60 gives a wrap
     * width of 5000.
     */
    @MainThread
    private void applyWidthScale() {
        textDrawer.setWidth((int) Math.ceil(scaleContext.getWidth() * 1000 / scaleContext.getScale()));
    }

    /**
     * The inverse direction: the sticker width follows the laid-out text width, so 5000 drawer
     * units at scale 60 give 300.
     */
    @MainThread
    private void applyHeightScale() {
        scaleContext.setWidth(textDrawer.getTextWidth() * scaleContext.getScale() / 1000);
    }

    /**
     * Only one cache render runs at a time: while one is in flight the call is recorded in
     * updatePending and replayed by updateRunnable after finishCache. Resetting lastCacheSize
     * forces scheduleCache to render even if the size is unchanged.
     */
    @MainThread
    protected void updateText() {
        if (cacheUpdating) {
            updatePending = true;
            return;
        }

        cacheUpdating = true;
        lastCacheSize = -1;

        TextPaint textPaint = textDrawer.getTextPaint();
        textPaint.setTextAlign(getConfig().getAlign());

        // A new typeface or new text needs a fresh layout, after which the width follows the text;
        // otherwise only the current width mode is reapplied.
        if (!textPaint.getTypeface().equals(getConfig().getTypeface())) {
            textDrawer.invalidate(true);
            textPaint.setTypeface(getConfig().getTypeface());
            textPaint.setTextAlign(getConfig().getAlign());
            textDrawer.setText(getConfig().getText(), true);
            applyHeightScale();
        } else if (!textDrawer.getText().equals(getConfig().getText())) {
            textDrawer.invalidate(true);
            textPaint.setTypeface(getConfig().getTypeface());
            textPaint.setTextAlign(getConfig().getAlign());
            textDrawer.setText(getConfig().getText(), true);
            applyHeightScale();
        } else {
            if (settings.getFixedWidth() < 0) {
                applyHeightScale();
            } else {
                applyWidthScale();
            }
        }

        updateCacheSize();

        requestRender();
    }

    /**
     * The settings are expected to hold a TextStickerConfig here; the cast fails otherwise.
     */
    @MainThread
    private TextStickerConfig getConfig() {
        return ((TextStickerConfig) settings.getStickerConfig());
    }

    /**
     * Requests a cache area equal to the sticker rect's area in image units. Without an image rect
     * no render can be scheduled, so the updating flag is cleared to keep updateText from
     * deferring its calls.
     */
    @MainThread
    protected void updateCacheSize() {
        if (imageRect.width() > 0) {
            MultiRect rect = getStickerDestinationRect();
            scheduleCache(Math.round(rect.width() * rect.height()));
            rect.recycle();
        } else {
            cacheUpdating = false;
        }
    }

    /**
     * Clamps the request to at least MIN_CACHE_SIZE and at most the screen area and maxCacheSize.
     * A new render is skipped when a cache exists and the size moved by less than a one-pixel ring
     * around the current texture, with a floor of MIN_CACHE_SIZE; for a 300 by 100 texture the
     * ring is 302 * 102 - 30000 = 804 pixels, so the threshold is 16384. Otherwise the request is
     * stored for the worker and a layout snapshot is taken before queuing the task.
     */
    @MainThread
    protected void scheduleCache(long requestedCacheSize) {
        if (requestedCacheSize < MIN_CACHE_SIZE) {
            requestedCacheSize = MIN_CACHE_SIZE;
        }
        if (requestedCacheSize > screenHeight * screenWidth) {
            requestedCacheSize = screenHeight * screenWidth;
        }
        if (requestedCacheSize > maxCacheSize) {
            requestedCacheSize = maxCacheSize;
        }

        int area = canvasTexture == null ? 0 : (canvasTexture.getWidth() + 2) * (canvasTexture.getHeight() + 2) - canvasTexture.getWidth() * canvasTexture.getHeight();
        if (area < MIN_CACHE_SIZE) area = MIN_CACHE_SIZE;

        if (isCacheRendered && lastCacheSize >= 0 && Math.abs(requestedCacheSize - lastCacheSize) < area) {
            cacheUpdating = false;
        } else {
            this.requestedCacheSize = requestedCacheSize;
            lastCacheSize = requestedCacheSize;
            textDrawer.updateWorkerSafe();

            ThreadUtils.getWorker().addTask(pictureCacheTask);
        }

    }

    /**
     * Enabled only while attached to a parent view that is itself enabled.
     */
    @Override
    @MainThread
    public boolean isEnabled() {
        View parent = (View) getParent();
        return parent != null && parent.isEnabled() && super.isEnabled();
    }

    /**
     * Worker job that draws the text into canvasTexture; its name includes the layer's identity
     * hash, so each layer has its own task name.
     */
    private class LoadPictureCacheTask extends ThreadUtils.ReplaceThreadRunnable {
        @Nullable
        TextStickerConfig config;
        @Nullable
        ImageStickerConfig imageStickerConfig;
        private Lock lock = new ReentrantLock();

        LoadPictureCacheTask() {
            super("TextRenderer" + System.identityHashCode(TextGlLayer.this));
        }

        /**
         * finishCache runs after a successful render and after an exception, so cacheUpdating is
         * cleared either way.
         */
        @WorkerThread
        @Override
        public synchronized void run() {
            lock.lock();

            try {
                config = (TextStickerConfig) settings.getStickerConfig();
                imageStickerConfig = null;
                renderTextCache();

                finishCache();
            } catch (Exception e) {
                finishCache();
            }
            lock.unlock();
        }

        /**
         * Chooses texture sides whose product is about the requested area and whose ratio matches
         * the text bounds: 40000 pixels at aspect 4 gives 400 by 100. A side above 2048 is capped
         * and the other recomputed from the aspect, so 1000000 pixels at aspect 10 becomes 2048 by
         * 205 instead of 3162 by 316.
         */
        private void renderTextCache() {
            double wantedCacheSize = Math.round(requestedCacheSize * pixelScale);
            assert config != null;
            TextInBoundsDrawer.WorkerSafe workerSafe = textDrawer.getWorkerSafe().copy();
            MultiRect workerBounds = workerSafe.obtainBounds();

            double ratio = workerBounds.getAspect();
            int textWidth = Math.max((int) Math.sqrt(wantedCacheSize * ratio), 1);
            int textHeight = Math.max((int) Math.sqrt(wantedCacheSize / ratio), 1);

            if (textWidth > MAX_TEXTURE_SIZE) {
                textWidth = MAX_TEXTURE_SIZE;
                textHeight = (int) Math.round(textWidth / ratio);
            }
            if (textHeight > MAX_TEXTURE_SIZE) {
                textHeight = MAX_TEXTURE_SIZE;
                textWidth = (int) Math.round(textHeight * ratio);
            }

            // These early returns leave isCacheRendered false, so cacheRunnable keeps scheduling
            // itself.
            if (textWidth < 1 || textHeight < 1) return;

            canvasTexture.setSize(textWidth, textHeight);
            Canvas canvas = canvasTexture.lockCanvas();
            if (canvas == null) return;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            Matrix matrix = new Matrix();
            // Scales the drawer's bounds to fill the texture exactly.
            matrix.setScale(textWidth / workerBounds.width(), textHeight / workerBounds.height());
            canvas.setMatrix(matrix);
            drawText(canvas, config, workerSafe);
            canvasTexture.unlockCanvas();

            workerBounds.recycle();
            // Marks the texture as holding text, which stops cacheRunnable from rescheduling
            // itself and lets scheduleCache skip small size changes.
            isCacheRendered = true;

        }

        /**
         * Clears the way for the next updateText and hands control back to the main thread through
         * updateRunnable.
         */
        void finishCache() {
            cacheUpdating = false;
            ThreadUtils.runOnMainThread(updateRunnable);
            requestRender();
        }
    }

    /**
     * Runs on the GL thread to create the GL objects; the texture starts at 1 by 1 and is resized
     * by the cache task. cacheRunnable is then started on the main thread to schedule the first
     * render.
     */
    @WorkerThread
    @Override
    public void onInit() {
        this.layerRect = new GlLayerRect();
        this.canvasTexture = new GlCanvasTexture(1, 1);
        this.canvasTexture.setFilterAndWrap(GL10.GL_LINEAR, GL10.GL_CLAMP_TO_EDGE);

        this.stickerProgram = new GlProgramStickerDraw();
        this.stickerProgram.setUseBlending(true);
        ThreadUtils.runOnMainThread(cacheRunnable);
    }

    /**
     * Draws nothing until onTransformationChanged has placed the sticker. The sticker-to-render
     * matrix is the sticker placement followed by layerTransform, and the quad is built from the
     * worker-safe sticker rect.
     */
    @WorkerThread
    @Override
    protected void onDrawTexture(GlTexture prevTexture) {
        if (!isInitialized) return;

        Transformation matrix = applyScaleTransformation(scaleContext, drawTransformation);

        stickerTransformation.set(matrix);
        stickerTransformation.postConcat(layerTransform);

        MultiRect stickerRectangle = getWorkerStickerRect(scaleContext);
        layerRect.setRect(stickerRectangle, stickerTransformation, renderRect.width(), renderRect.height());

        MultiRect imageBounds = editorShowState.computeImageRect(layerTransform, MultiRect.obtain());
        layerRect.setTextureRect(stickerRectangle, stickerTransformation, imageBounds);

        // Image center and size go to setOutsideRangeRect as fractions of the render rect; a 500
        // by 400 image centered in a 1000 by 800 render gives 0.5, 0.5, 0.5, 0.5.
        float outLeft = imageBounds.centerX() / this.renderRect.width();
        float outBottom = imageBounds.centerY() / this.renderRect.height();
        float outWidth = imageBounds.width() / this.renderRect.width();
        float outHeight = imageBounds.height() / this.renderRect.height();
        float stickerAspect = (float) this.renderRect.width() / this.renderRect.height();

        stickerRectangle.recycle();
        imageBounds.recycle();

        layerRect.enable(stickerProgram);
        stickerProgram.bindImage(canvasTexture);
        stickerProgram.setColorMatrix(settings.getColorMatrix());
        stickerProgram.setOutsideLineColor(overlayColor);
        stickerProgram.setOutsideLineAspect(stickerAspect);
        stickerProgram.setOutsideRangeRect(
                outLeft,
                outBottom,
                outWidth,
                outHeight);

        layerRect.draw();
        layerRect.disable();

        // After every frame the cache size is checked again on the main thread.
        ThreadUtils.runOnMainThread(cacheRunnable);
    }

    @AnyThread
    @Override
    public void requestRender() {
        super.requestRender();
    }

    /**
     * On gesture start the touched handle is picked only if the layer is more than 20% visible. A
     * side handle starts a width resize; a corner handle or plain touch starts move, rotate and
     * scale from the stored start values, and on corner drags the sticker position is set as the
     * event's fixed center point.
     */
    @Override
    @MainThread
    public void onTouch(@NonNull TransformedMotionEvent event) {
        if (!settings.isInEditMode()) return;
        if (textDrawer == null) return; // NPE

        if (event.isGestureStart()) {
            activeEdge = alpha > 0.2 ? findNearestEdge(event.getScreenEvent().getPosition(0)) : null;
            isSideEdgeDrag = activeEdge == RectEdge.LEFT || activeEdge == RectEdge.RIGHT;
            if (isSideEdgeDrag) {
                dragStartX = scaleContext.getX();
                dragStartY = scaleContext.getY();
                dragStartRotation = scaleContext.getRotation();

                dragStartWidth = getDrawerWidth();
                isEdgeDragging = false;

            } else {
                dragStartX = scaleContext.getX();
                dragStartY = scaleContext.getY();
                dragStartRotation = scaleContext.getRotation();
                dragStartWidth = scaleContext.getWidth();
                dragStartScale = scaleContext.getScale();

                isEdgeDragging = activeEdge != null;
            }
            if (isEdgeDragging) {
                event.setFixedCenterPoint(dragStartX, dragStartY);
            }
        } else {
            if (isEdgeDragging) {
                event.setFixedCenterPoint(dragStartX, dragStartY);
            }
            if (isSideEdgeDrag) {
                // The drag delta is turned back through the sticker rotation and flip so its x
                // component runs along the text's width.
                TransformedMotionEvent.TransformDiff diff = event.obtainTransformDifference();
                float[] position = {dragStartX, dragStartY};

                Transformation matrix = getStickerMatrix();
                matrix.inverted().mapPoints(position);
                float[] sideDiff = new float[]{diff.xDiff, diff.yDiff};

                diff.recycle();

                rotationTransformation.reset();
                rotationTransformation.setRotate(-dragStartRotation);
                if (scaleContext.isHorizontalFlipped()) {
                    rotationTransformation.postScale(-1, 1);
                }


                rotationTransformation.mapPoints(sideDiff);


                // Dragging the left side by -40 from width 200 gives 240, and the center moves by
                // (200 - 240) / 2 = -20 in local x, so the right side stays in place; the width
                // never drops below half a line height.
                float lineHeight = getDrawerLineHeight();
                float newWidth;
                if (activeEdge == RectEdge.LEFT) {
                    newWidth = Math.max(lineHeight / 2, Math.round(dragStartWidth - sideDiff[0]));
                    position[0] += (dragStartWidth - newWidth) / 2;
                } else {
                    newWidth = Math.max(lineHeight / 2, Math.round(dragStartWidth + sideDiff[0]));
                    position[0] -= (dragStartWidth - newWidth) / 2;
                }

                // Maps the shifted center back to image coordinates, then rewraps the text to the
                // new width.
                matrix.mapPoints(position);
                scaleContext.setPositionAndWidth(position[0], position[1], scaleContext.getRotation(), scaleContext.getScale(), newWidth);

                applyWidthScale();
            } else {
                TransformedMotionEvent.TransformDiff diff = event.obtainTransformDifference();
                float newX = dragStartX + diff.xDiff;
                float newY = dragStartY + diff.yDiff;
                float newRotation = dragStartRotation + diff.angleDiff;
                float newScale = dragStartScale * diff.scaleDiff;
                float newWidth;

                diff.recycle();

                // When the new position leaves the render rect it is clamped and the overshoot is
                // added to the start point, so dragging back inward moves the sticker at once;
                // with left 0 and newX -30, dragStartX grows by 30 and newX becomes 0.
                if (renderRect.left > newX) {
                    dragStartX += renderRect.left - newX;
                    newX = renderRect.left;
                }
                if (renderRect.right < newX) {
                    dragStartX += renderRect.right - newX;
                    newX = renderRect.right;
                }
                if (renderRect.top > newY) {
                    dragStartY += renderRect.top - newY;
                    newY = renderRect.top;
                }
                if (renderRect.bottom < newY) {
                    dragStartY += renderRect.bottom - newY;
                    newY = renderRect.bottom;
                }

                // Keeps the wrap width fixed in drawer units, so scaling enlarges the text without
                // rewrapping.
                newWidth = textDrawer.getWidth() * newScale / 1000;

                scaleContext.setPositionAndWidth(newX, newY, newRotation, newScale, newWidth);
            }
        }
        // Clears side-drag mode once the finger lifts.
        if (event.isRelease()) isSideEdgeDrag = false;
        requestRender();
    }

    @Override
    @MainThread
    public boolean onTransformedTouch(@NonNull TransformedMotionEvent event) {
        return isPointInSticker(event);
    }

    /**
     * Maps the touch into sticker-local coordinates and tests it against the sticker rect grown by
     * density * 10 local units.
     */
    @MainThread
    protected boolean isPointInSticker(@NonNull TransformedMotionEvent event) {
        MultiRect stickerRectangle = getStickerDestinationRect();
        stickerRectangle.addMargin(displayMetrics.density * 10);
        Matrix inverse = new Matrix();
        getStickerMatrix().invert(inverse);
        float[] point = event.getPosition(0);
        inverse.mapPoints(point);

        boolean contains = stickerRectangle.contains(point[0], point[1]);
        stickerRectangle.recycle();

        return contains;
    }

    /**
     * Returns the shared scaleTransformation, overwritten by the next getScaleTransformation call.
     */
    @MainThread
    @NonNull
    public Transformation getStickerMatrix() {
        return getScaleTransformation(scaleContext);
    }

    /**
     * Output path: builds a scale context for areaRect and a fresh matrix, so it shares no
     * transform instance with the main thread. The sticker bounds are mapped into output space,
     * and only when they meet the requested region is the overlap mapped back to local units and
     * the text drawn through the combined matrix.
     */
    @WorkerThread
    @Override
    public void renderRegion(Canvas canvas, Rect areaRect, Rect region, Transformation transformation) {
        TextLayerSettings.ScaleContext scaleContext = settings.createScaleContext(areaRect);
        Transformation safeMatrix = new Transformation();
        applyScaleTransformation(scaleContext, safeMatrix);
        safeMatrix.postConcat(transformation);

        MultiRect intersection = MultiRect.obtainCopy(region);
        MultiRect stickerRect = getWorkerStickerRect(scaleContext);
        MultiRect workerStickerRect = MultiRect.obtainCopy(stickerRect);

        safeMatrix.mapRect(workerStickerRect);

        if (RectF.intersects(intersection, workerStickerRect)) {
            intersection.intersect(workerStickerRect);
            safeMatrix.inverted().mapRect(intersection);
            layerPaint.setAntiAlias(true);
            layerPaint.setFilterBitmap(true);

            // The color filter is built lazily and cleared by the COLOR_FILTER event, so it is
            // rebuilt after each color matrix change.
            if (layerPaint.getColorFilter() == null) {
                layerPaint.setColorFilter(new ColorMatrixColorFilter(settings.getColorMatrix()));
            }

            canvas.save();
            canvas.concat(safeMatrix);
            drawTextToRect(canvas, intersection, stickerRect);
            canvas.restore();
        }
        intersection.recycle();
        stickerRect.recycle();
        workerStickerRect.recycle();

    }

    /**
     * Returns early when the overlap is under one unit on either side. Otherwise it scales the
     * layout, measured in drawer units, so its width equals regionRect's width, and draws it from
     * regionRect's top-left corner; 4000 drawer units into a 200-wide rect gives scale 0.05.
     */
    @WorkerThread
    public void drawTextToRect(Canvas canvas, RectF intersect, RectF regionRect) {
        if (intersect.width() < 1 || intersect.height() < 1) return;

        TextInBoundsDrawer.WorkerSafe workerSafe = textDrawer.getWorkerSafe().copy();
        StickerConfigInterface config = settings.getStickerConfig();
        MultiRect workerBounds = workerSafe.obtainBounds();
        int[] size = new int[]{
                (int) Math.ceil(workerBounds.width()),
                (int) Math.ceil(workerBounds.height())
        };
        float cacheScale = (float) size[0] / regionRect.width();

        canvas.save();
        canvas.translate(regionRect.left, regionRect.top);

        Matrix matrix = new Matrix();
        float scale = 1f / cacheScale;
        matrix.setScale(scale, scale);
        canvas.concat(matrix);

        drawText(canvas, (TextStickerConfig) config, workerSafe);
        canvas.restore();
    }

    /**
     * Fills the layout bounds with the config's background color and draws the text over it,
     * shifted so the bounds' top-left corner sits at the canvas origin; the text color is set on
     * the given paint on each call so config changes apply.
     */
    @NonNull
    @WorkerThread
    protected synchronized void drawText(Canvas canvas, @NonNull TextStickerConfig config, TextInBoundsDrawer.WorkerSafe textDrawer) {
        Paint boxPaint = new Paint();

        textDrawer.getTextPaint().setColor(config.getColor());
        boxPaint.setColor(config.getBackgroundColor());

        MultiRect workerBounds = textDrawer.obtainBounds();
        canvas.save();
        canvas.translate(-workerBounds.getLeft(), -workerBounds.getTop());
        canvas.drawRect(workerBounds, boxPaint);
        workerBounds.recycle();
        textDrawer.draw(canvas);
        canvas.restore();
    }

    /**
     * Events before the initial placement are ignored; layout events rerun updateText, while
     * position and mode events only need a new frame.
     */
    @Override
    public void onEvent(TextLayerSettings.Event event) {
        if (!isInitialized) return;

        switch (event) {
            case EDIT_MODE:
            case POSITION:
            case PLACEMENT_INVALID:
                requestRender();
                break;
            case CONFIG:
                updateText();
                break;
            case COLOR_FILTER:
                layerPaint.setColorFilter(null);
                requestRender();
                break;
            case BOUNDING_BOX:
                updateText();
                // falls through
            case STATE_REVERTED:
                updateText();
                requestRender();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the input rect unchanged, so the layer covers the whole canvas it is given.
     */
    @WorkerThread
    @Override
    public Rect computeRect(Rect canvasInput, float outputImageScale) {
        return canvasInput;
    }

    @AnyThread
    @Override
    public boolean isReady() {
        return false;
    }

    @WorkerThread
    @Override
    public boolean needsProcessing() {
        return true;
    }
}
