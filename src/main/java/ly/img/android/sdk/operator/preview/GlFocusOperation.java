/*
 * Applies a radial or linear focus blur to the incoming texture and returns the result in its own
 * framebuffer. When the input texture's id or timestamp changes, applyEffect first copies the
 * input into bufferTextureOne. On each redraw it reads the mode, centre, radii and rotation from
 * FocusSettings and the image size from EditorShowState. It then runs two shader passes:
 * bufferTextureOne into bufferTextureTwo, then bufferTextureTwo into resultTexture. bindState must
 * run before the first process call, because applyEffect reads both state models without a null
 * check.
 */
package ly.img.android.sdk.operator.preview;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramLinearBlur;
import ly.img.android.opengl.programs.GlProgramRadialBlur;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.chunk.RectRecycler;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.FocusSettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.tools.FocusEditorTool;

public class GlFocusOperation extends GlOperation {
    /**
     * Reference size the smaller image side is divided by to scale the blur radius
     */
    public static final float referenceSize = 20f;
    /**
     * Reused by drawLinearBlur for each redraw; setRotate replaces its previous contents, so no
     * rotation carries over between calls.
     */
    private Matrix matrix = new Matrix();
    private GlShape shape;
    private GlProgramShapeDraw shapeProgram;
    /**
     * Holds a copy of the input image, refreshed only when the input texture changes, so later
     * redraws can blur it without reading the input again.
     */
    private GlFrameBufferTexture bufferTextureOne;
    /**
     * Intermediate target that receives the first blur pass and feeds the second.
     */
    private GlFrameBufferTexture bufferTextureTwo;
    /**
     * Returned on every non-NO_FOCUS call, so it keeps showing the last blurred image on frames
     * where no redraw happens.
     */
    private GlFrameBufferTexture resultTexture;
    private EditorShowState editorShowState;
    private FocusSettings focusSettings;
    private GlProgramRadialBlur radialBlurProgram;
    private GlProgramLinearBlur linearBlurProgram;

    @Override
    protected void initialize() {
        shape = new GlShape(GlShape.SHAPE_ROTATION_0, true);
        shapeProgram = new GlProgramShapeDraw();
        linearBlurProgram = new GlProgramLinearBlur();
        radialBlurProgram = new GlProgramRadialBlur();

        // initialize the buffer-texture
        bufferTextureOne = new GlFrameBufferTexture(width, height);
        bufferTextureTwo = new GlFrameBufferTexture(width, height);
        resultTexture = new GlFrameBufferTexture(width, height);

        bufferTextureOne.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        bufferTextureTwo.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
        resultTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
    }

    @Nullable
    @Override
    protected GlTexture applyEffect(GlTexture texture) {
        // NO_FOCUS passes the input straight through and leaves the recreate and redraw flags
        // untouched, so switching back to a blur mode still redraws.
        if (focusSettings.getMode() == FocusEditorTool.MODE.NO_FOCUS) {
            return texture;
        }
        // process sets this flag whenever the input texture id or timestamp differs from the
        // previous call.
        if (isRecreateRequired()) {
            clearRecreate();

            bufferTextureOne.activate();

            shape.enable(shapeProgram);
            shapeProgram.bindImage(texture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            shape.disable();

            bufferTextureOne.endRender();
        }

        if (isRedrawNeeded()) {
            Rect bgImageRect = editorShowState.getImageRect();
            FocusSettings.ScaleContext scaleContext = focusSettings.createScaleContext(
                    RectRecycler.obtain(0, 0, bgImageRect.width(), bgImageRect.height()));

            // Scales blur strength with image size. For a 1000 by 800 image rect, zoomCorrection
            // is 800 / 20 = 40, and an intensity of 0.5 gives a blur radius of 1 + 40 * 0.5 = 21.
            float zoomCorrection = Math.min(bgImageRect.width(), bgImageRect.height()) / referenceSize;
            if (focusSettings.getMode() == FocusEditorTool.MODE.RADIAL) {
                // The gradient width is the gap between the two radii: minRadius 100 and maxRadius
                // 250 give a size of 100 and a gradient of 150.
                drawRadialBlur(bufferTextureOne,
                        bgImageRect,
                        1 + zoomCorrection * focusSettings.getIntensity(),
                        scaleContext.getCenterX(),
                        scaleContext.getCenterY(),
                        scaleContext.getMinRadius(),
                        scaleContext.getMaxRadius() - scaleContext.getMinRadius());
            }
            else if (focusSettings.getMode() == FocusEditorTool.MODE.LINEAR){
                drawLinearBlur(bufferTextureOne,
                        bgImageRect,
                        1 + zoomCorrection * focusSettings.getIntensity(),
                        scaleContext.getCenterX(),
                        scaleContext.getCenterY(),
                        scaleContext.getRotation(),
                        scaleContext.getMinRadius(),
                        scaleContext.getMaxRadius()-scaleContext.getMinRadius());
            }

            // Once the flag is cleared, later frames reuse resultTexture until invalidate or a new
            // input texture sets it again.
            finishRedraw();
        }
        return resultTexture;
    }

    @Override
    public void bindState(StateHandler stateHandler) {
        this.editorShowState = stateHandler.getStateModel(EditorShowState.class);
        this.focusSettings = stateHandler.getModel(FocusSettings.class);
    }

    @Override
    @AnyThread
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Draws the radial blur
     */
    @WorkerThread
    protected void drawRadialBlur(
            GlTexture bufferedTexture,
            Rect bgImageRect,
            float blurRadius,
            float x, float y, float size, float gradientSize) {
        // The shape stays enabled with the same program for both passes; between the passes, only
        // the delta and the source texture change.
        shape.enable(radialBlurProgram);

        radialBlurProgram.setSize(size);
        radialBlurProgram.setPosition(x, y);
        radialBlurProgram.setBlurRadius(blurRadius);
        radialBlurProgram.setGradientSize(gradientSize);
        radialBlurProgram.setTexSize(bgImageRect.width(), bgImageRect.height());

        bufferTextureTwo.activate();
        // First pass: reads the copied input and writes into bufferTextureTwo.
        radialBlurProgram.setDelta(0.5f, 0.5f);
        radialBlurProgram.bindImage(bufferedTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        bufferTextureTwo.endRender();

        resultTexture.activate();
        // Second pass: reads the first pass's output and writes into resultTexture, which
        // applyEffect returns.
        radialBlurProgram.setDelta(-0.5f, 0.5f);
        radialBlurProgram.bindImage(bufferTextureTwo);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        resultTexture.endRender();

        shape.disable();
    }

    /**
     * Draws the linear blur
     */
    @WorkerThread
    protected void drawLinearBlur(
            GlTexture bufferedTexture,
            Rect bgImageRect,
            float blurRadius,
            float x, float y, float angle, float size, float gradientSize) {
        shape.enable(linearBlurProgram);

        linearBlurProgram.setSize(size);
        // Builds a horizontal segment 2000 units long through (x, y), then rotates it about that
        // point. At 90 degrees, the endpoints become (x, y - 1000) and (x, y + 1000).
        float[] array = {x - 1000, y, x + 1000, y};

        matrix.setRotate(angle, x, y);
        matrix.mapPoints(array);

        linearBlurProgram.setStartPosition(array[0], array[1]);
        linearBlurProgram.setEndPosition(array[2], array[3]);
        linearBlurProgram.setBlurRadius(blurRadius);
        linearBlurProgram.setGradientSize(gradientSize);
        linearBlurProgram.setTexSize(bgImageRect.width(), bgImageRect.height());

        // Same two-pass layout as drawRadialBlur: the copied input goes into bufferTextureTwo,
        // then into resultTexture.
        bufferTextureTwo.activate();
        linearBlurProgram.setDelta(-0.5f, 0.5f);
        linearBlurProgram.setDelta( 0.5f, 0.5f);
        linearBlurProgram.bindImage(bufferedTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        bufferTextureTwo.endRender();

        resultTexture.activate();
        linearBlurProgram.setDelta(-0.5f, 0.5f);
        linearBlurProgram.bindImage(bufferTextureTwo);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        resultTexture.endRender();

        shape.disable();
    }
}
