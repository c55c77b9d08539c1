/*
 * Renders the brush painting as a GL layer by drawing its paint chunks into two offscreen frame
 * buffers, a few thousand samples per frame. On the main thread, single-pointer touches add points
 * to the painting, and painting callbacks request a new render. onDrawTexture may first rebuild
 * buffer A from a cached history bitmap, then draws chunks into buffer B, merges each finished
 * chunk into A, and shows A with the unfinished B on top. It requests another frame while work
 * remains. setImageRect must run before onInit, because onInit sizes the buffers from imageBounds.
 */
package ly.img.android.sdk.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.view.MotionEvent;
import android.widget.Toast;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlClearScissor;
import ly.img.android.opengl.canvas.GlRect;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.brush.BrushHistoryCache;
import ly.img.android.sdk.brush.drawer.PaintChunkDrawer;
import ly.img.android.sdk.brush.drawer.PaintingDrawer;
import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.brush.models.Painting;
import ly.img.android.sdk.layer.base.GlLayer;
import ly.img.android.sdk.layer.base.ProcessableLayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.state.EditorLoadSettings;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.layer.BrushLayerSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.RelativeContext;
import ly.img.android.sdk.utils.Trace;
import ly.img.android.sdk.utils.TransformedMotionEvent;
import ly.img.android.ui.utilities.MemoryUtility;

public class PaintGlLayer extends GlLayer implements Painting.Callback, ProcessableLayerI {
    /**
     * Per-frame sample budget; the chunk drawer lowers it in place through chunkLimitHolder, and a
     * negative value means the budget ran out.
     */
    private static final int chunkLimit = 5000;
    /**
     * Static, so every instance shares the one mapping set by the latest onInit.
     */
    private static Matrix polyMatrix = new Matrix();
    protected Painting painting = null;
    protected boolean initialized = false;
    protected boolean overflowWarned = false;
    protected boolean painting_active = false;
    private BrushLayerSettings layerSettings;
    private EditorLoadSettings loadSettings;
    private GlClearScissor scissorClear;
    private GlClearScissor scissorOverlay;
    private GlProgramShapeDraw shapeDrawProgram;

    private GlImageTexture brushTexture;

    private float paddingWidth;
    private GlFrameBufferTexture frameBufferA;
    private GlFrameBufferTexture frameBufferB;

    private GlRect rectDrawer;
    private GlShape shapeDrawer;
    private MultiRect imageBounds = MultiRect.obtain();
    private RelativeContext imageContext;
    private RelativeContext imageContextCopy;
    private float chunkProgress = 0;
    private PaintChunkDrawer chunkDrawer;
    private int chunkIndex = 0;
    private boolean needsRebuild = true;
    private int accumulatedSamples = 0;

    /**
     * touchPoint2 is reused for each touch position to avoid an allocation per event.
     */
    private float[] touchPoint8 = new float[8];
    private float[] touchPoint2 = new float[2];
    /**
     * Newest chunk index at construction; history bitmaps are saved only once rendering reaches
     * this index.
     */
    private int lastChunkIndex = 0;
    private final int[] chunkLimitHolder = new int[]{chunkLimit};

    public PaintGlLayer(Context context, BrushLayerSettings settings) {
        super(context);
        layerSettings = settings;

        loadSettings = layerSettings.getStateModel(EditorLoadSettings.class);

        painting = layerSettings.getPainting();

        painting.getPaintChunks().readLock();
        // Read lock held only to take the size; an empty painting gives -1.
        lastChunkIndex = painting.getPaintChunks().size() - 1;
        painting.getPaintChunks().readUnlock();

        setPivotX(0f);
        setPivotY(0f);

        onTransformationChanged();
    }

    public void onTransformationChanged() {
        setWillNotDraw(true);
    }

    @Override
    public void onInit() {
        scissorClear = new GlClearScissor();
        scissorOverlay = new GlClearScissor();

        shapeDrawProgram = new GlProgramShapeDraw();

        brushTexture = new GlImageTexture();
        brushTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        // Pad the buffer width up to a multiple of 8
        paddingWidth = imageBounds.width() % 8.f == 0 ? 0 : 8.f - imageBounds.width() % 8.f;

        frameBufferA = new GlFrameBufferTexture(Math.round(imageBounds.width() + paddingWidth), Math.round(imageBounds.height()));
        frameBufferA.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        frameBufferB = new GlFrameBufferTexture(Math.round(imageBounds.width() + paddingWidth), Math.round(imageBounds.height()));
        frameBufferB.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);

        // Ratio of padded to real width, about 1.007 for a width of 1001, so texture x up to
        // scaleF maps onto the full GL quad.
        float scaleF = (imageBounds.width() + paddingWidth) / imageBounds.width();

        float[] texturePoints = {0f, 0f, 0f, 1f, scaleF, 0f, scaleF, 1f};
        float[] gl = {0f, 0f, 0f, 1f, 1f, 0f, 1f, 1f};
        GlShape.toGlCoordinates(gl, 1f, 1f);

        // Maps the four corners of the padded texture space onto the GL quad; the chunk drawer
        // uses this matrix for every chunk.
        polyMatrix.setPolyToPoly(texturePoints, 0, gl, 0, 4);

        chunkDrawer = new PaintChunkDrawer();
        chunkDrawer.setup();
        rectDrawer = new GlRect(false);
        shapeDrawer = new GlShape(true);

        initialized = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        painting.addCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        painting.removeCallback(this);
    }

    @Override
    @MainThread
    public void onTouch(@NonNull TransformedMotionEvent event) {
        if (!layerSettings.isInEditMode())
            return;

        // Touches with more than one pointer are ignored.
        if (event.getPointerCount() == 1) {
            if (event.isCheckpoint()) {
                // A checkpoint starts a new chunk only when memory allows. Otherwise the overflow
                // toast shows once, and overflowWarned blocks the rest of that stroke until a
                // later start succeeds.
                if (hasMemoryForBuffer()) {
                    overflowWarned = false;
                    painting.startPaintChunk(layerSettings.getBrush());
                    painting_active = true;
                } else {
                    if (!overflowWarned) {
                        Toast.makeText(getContext(), R.string.imgly_brush_buffer_overflow_warning, Toast.LENGTH_SHORT).show();
                        overflowWarned = true;
                    }
                    return;
                }
            }
            if (overflowWarned || !painting_active)
                return;

            // Converts the screen position into coordinates relative to the image rect before
            // storing it.
            float[] touchPoints = imageContext.toRelative(event.getPosition(0, touchPoint2));
            painting.addPoint(touchPoints);

            // On finger up the chunk is closed, and a render is requested only if finishPaintChunk
            // reports true.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (painting.finishPaintChunk())
                    invalidatePainting();
                painting_active = false;
            }
            requestRender();
        }
    }

    @AnyThread
    private boolean hasMemoryForBuffer() {
        // Requires 16 bytes of free memory per render pixel
        return MemoryUtility.getFreeMemory() > renderRect.width() * renderRect.height() * 4 * 4;
    }

    @Override
    protected void onStateHandlerAttached(StateHandler stateHandler) {
        super.onStateHandlerAttached(stateHandler);
        // editorShowState is needed later by updateClearScissor.
        editorShowState = stateHandler.getStateModel(EditorShowState.class);
    }

    @WorkerThread
    @Override
    public void renderRegion(Canvas canvas, Rect screenRect, Rect clipRect, Transformation parentTransform) {
        // Save and restore keep the parent transform from leaking into later canvas drawing.
        canvas.save();
        canvas.concat(parentTransform);
        // Software path: the whole painting is drawn in one pass, relative to screenRect, with no
        // sample budget.
        PaintingDrawer draw = new PaintingDrawer(painting, new RelativeContext(screenRect));
        draw.draw(canvas, false);
        canvas.restore();
    }

    @MainThread
    @Override
    public void setImageRect(@NonNull Rect rect) {
        // Two separate contexts: imageContext converts touches on the main thread, and
        // imageContextCopy is the one handed to the chunk drawer while rendering.
        imageContext = new RelativeContext(rect);
        imageContextCopy = new RelativeContext(rect);
        imageBounds.set(rect);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two instances of exactly this class compare equal, whatever their state; a subclass
        // instance never equals a base instance.
        return obj != null && getClass() == obj.getClass();
    }

    @Override
    public void onPaintingChanged(@NonNull Painting painting) {
        requestRender();
    }

    public void invalidatePainting() {
        Trace.out("GlDraw", "create");
        requestRender();
    }

    @Override
    public void onChunkAdded(@NonNull Painting painting, PaintChunk chunk) {
        Trace.out("GlDraw", "create");
        requestRender();
    }

    @Override
    public void onChunkRemoved(@NonNull Painting painting, PaintChunk chunk) {
        Trace.out("GlDraw", "destory");
        // Buffer A already holds the removed chunk's pixels, so it must be rebuilt from history or
        // from scratch.
        needsRebuild = true;
        requestRender();
    }

    @Override
    public void onPaintingCleared(@NonNull Painting painting) {
        Painting.PaintingChunkList pChunkList = painting.getPaintChunks();
        pChunkList.readLock();
        int pSize = pChunkList.size();
        pChunkList.readUnlock();

        // A rebuild is needed only if the list shrank to or below the chunk being rendered. For
        // example, chunkIndex 4 with 3 chunks left rebuilds, as does an empty list with chunkIndex
        // 0.
        if (pSize <= chunkIndex)
            needsRebuild = true;
        requestRender();
    }

    @Override
    protected void onDrawTexture(GlTexture texture) {
        scissorClear.enable();

        Painting.PaintingChunkList pChunkList = painting.getPaintChunks();
        // The read lock is held for the whole draw so the chunk list cannot change under the
        // indices; it is released before the trailing requestRender.
        pChunkList.readLock();

        if (needsRebuild) {
            chunkProgress = 0;
            // Passing true clears buffer A before the rebuild.
            frameBufferA.prepareRender(true);

            // Becomes -1 for an empty list; the check further down restores it to 0.
            chunkIndex = Math.min(chunkIndex, pChunkList.size() - 1);

            // Restart from the newest chunk that has a cached history bitmap
            while (chunkIndex > 0) {
                // Walks back from chunkIndex, but index 0 is never checked. Example: with a bitmap
                // cached for chunk 5 and chunkIndex 7, the bitmap for 5 is drawn into A and
                // drawing resumes at 6.
                Bitmap history = BrushHistoryCache.getBitmap(pChunkList.get(chunkIndex));
                if (history == null) {
                    chunkIndex -= 1;
                    continue;
                }
                shapeDrawer.enable(shapeDrawProgram);
                brushTexture.setBitmap(history);
                shapeDrawProgram.bindImage(brushTexture);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                shapeDrawer.disable();
                chunkIndex++;
                break;
            }
            if (chunkIndex < 0) {
                chunkIndex = 0;
            }
            needsRebuild = false;

            frameBufferA.endRender();
        }

        PaintChunk lastRenderedChunk = null;
        boolean limitReached = false;
        chunkLimitHolder[0] = chunkLimit;

        while (chunkIndex < pChunkList.size()) {
            // B is cleared only when a chunk starts fresh; a partly drawn chunk keeps its pixels
            // across frames.
            frameBufferB.prepareRender(chunkProgress == 0);
            PaintChunk pChunk = pChunkList.get(chunkIndex);

            chunkDrawer.setChunk(pChunk, imageContextCopy);
            int budgetBefore = chunkLimitHolder[0];
            chunkProgress = chunkDrawer.drawChunk(polyMatrix, chunkProgress, chunkLimitHolder);

            // Budget left and not the last chunk means this chunk is done. It is merged from B
            // into A and rendering moves on. The last chunk always stays in B, drawn as an
            // overlay, until another chunk follows it.
            if (chunkLimitHolder[0] >= 0 && chunkIndex < pChunkList.size() - 1) {
                chunkProgress = 0;
                chunkIndex++;
                // Remembers the merged chunk as a history candidate only once the index has
                // reached the construction-time newest chunk.
                lastRenderedChunk = chunkIndex >= lastChunkIndex ? pChunk : null;

                accumulatedSamples += budgetBefore - chunkLimitHolder[0];
                frameBufferB.endRender();

                frameBufferA.prepareRender(false);

                shapeDrawer.enable(chunkDrawer.prepareProgram(frameBufferB));
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

                shapeDrawer.disable();

                frameBufferA.endRender();
            } else {

                // Either the budget ran out mid-chunk or this is the last chunk; its progress
                // stays in B for the next frame.
                accumulatedSamples += budgetBefore - chunkLimitHolder[0];
                frameBufferB.endRender();
                limitReached = chunkLimitHolder[0] < 0;
                break;
            }
        }

        // History is saved only after at least chunkLimit samples have been drawn since the last
        // save.
        if (accumulatedSamples < chunkLimit)
            lastRenderedChunk = null;

        // Widened by paddingWidth so the padded buffer maps onto the image without horizontal
        // stretching.
        MultiRect textureArea = MultiRect.obtain(imageBounds.getLeft(), imageBounds.getTop(), imageBounds.getRight() + paddingWidth, imageBounds.getBottom());
        rectDrawer.setRect(textureArea, layerTransform, renderRect.width(), renderRect.height());
        textureArea.recycle();

        updateClearScissor();
        scissorOverlay.enable();

        rectDrawer.enable(shapeDrawProgram);
        shapeDrawProgram.bindImage(frameBufferA);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        rectDrawer.disable();

        // Nonzero progress means B holds part of a chunk, drawn over A with the chunk program.
        if (chunkProgress != 0) {
            rectDrawer.enable(chunkDrawer.prepareProgram(frameBufferB));
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            rectDrawer.disable();
        }

        scissorOverlay.disable();

        if (lastRenderedChunk != null && hasMemoryForBuffer()) {
            Trace.out("glDraw", "Save history");
            // Buffer A is read back only if no bitmap is cached for that chunk yet; the counter is
            // reset either way.
            if (!BrushHistoryCache.hasBitmap(lastRenderedChunk))
                BrushHistoryCache.putBitmap(lastRenderedChunk, frameBufferA.readPixels(null));

            accumulatedSamples = 0;
        }
        pChunkList.readUnlock();
        // Runs after the read lock is released, so the next frame keeps using its remaining
        // budget.
        if (limitReached)
            requestRender();
    }

    @WorkerThread
    private void updateClearScissor() {
        MultiRect imageRect = MultiRect.obtain();
        // Sets the overlay scissor, not the clear scissor, to the image rect transformed by
        // layerTransform in render-rect pixels.
        scissorOverlay.set(editorShowState.transformRectWith(layerTransform, imageRect), renderRect.width(), renderRect.height());
        imageRect.recycle();
    }

    @Override
    public Rect computeRect(Rect parentRect, float scaleFactor) {
        // The parent rect is returned unchanged, so the layer covers the same area as its parent.
        return parentRect;
    }

    @Override
    public boolean needsProcessing() {
        return true;
    }

    @Override
    public boolean isReady() {
        // Always reports not ready.
        return false;
    }
}
