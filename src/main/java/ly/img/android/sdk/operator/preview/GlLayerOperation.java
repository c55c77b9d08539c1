/*
 * Draws the current image and every GL layer to the screen, or into a screen buffer, using the
 * editor's transformation. The input texture is first drawn through the transformed image corners
 * into layerTexture. When the image is a PNG, a tiled transparency pattern is drawn first, and
 * layerTexture is then blended over it. Each GlLayer in LayerListSettings is drawn after that.
 * enableOverlay and releaseOverlay set two flags from the edit mode. These flags decide whether
 * the base image is drawn, whether overlay layers are drawn, and when drawing is clipped to the
 * image rect.
 */
package ly.img.android.sdk.operator.preview;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.support.annotation.AnyThread;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.List;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.opengl.canvas.GlClearScissor;
import ly.img.android.opengl.canvas.GlShape;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlImageTexture;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.layer.base.GlLayer;
import ly.img.android.sdk.layer.base.LayerI;
import ly.img.android.sdk.models.chunk.MultiRect;
import ly.img.android.sdk.models.chunk.Transformation;
import ly.img.android.sdk.models.config.OverlayConfig;
import ly.img.android.sdk.models.config.interfaces.OverlayConfigInterface;
import ly.img.android.sdk.models.constant.EditMode;
import ly.img.android.sdk.models.state.EditorShowState;
import ly.img.android.sdk.models.state.LayerListSettings;
import ly.img.android.sdk.models.state.OverlaySettings;
import ly.img.android.sdk.models.state.manager.StateHandler;
import ly.img.android.sdk.utils.BitmapFactoryUtils;

public class GlLayerOperation extends GlScreenOperation {

    private GlFrameBufferTexture layerTexture;
    private GlClearScissor clearScissor;
    /**
     * Scratch rect that computeImageRect fills with the transformed image bounds for the scissor
     * clip.
     */
    private MultiRect scratchRect = MultiRect.obtainEmpty();
    /**
     * Holds the four image corners as x, y pairs: first in image space, then after transformation,
     * then in GL coordinates.
     */
    private float[] mappedPoints = new float[8];
    /**
     * Texture coordinates for the four corners, in the order getCornerPoints writes them.
     */
    private float[] textureCoords = new float[]{0, 0, 0, 1, 1, 0, 1, 1};
    private GlShape layerShape;
    private GlShape overlayShape;
    private GlShape tiledShape;
    private GlProgramShapeDraw shapeProgram;
    private Transformation transformation;
    private GlImageTexture transparentTexture;
    private EditorShowState editorShowState;
    private LayerListSettings layerListSettings;
    private OverlaySettings overlaySettings;

    /**
     * Both flags start false. In that state the base image is drawn, overlay layers are skipped
     * and nothing is clipped.
     */
    protected boolean drawOverlay = false;
    protected boolean overlayAlternate = false;

    @Override
    protected void initialize() {
        clearScissor = new GlClearScissor();

        layerShape = new GlShape(GlShape.SHAPE_ROTATION_0, false);
        shapeProgram = new GlProgramShapeDraw();

        layerTexture = new GlFrameBufferTexture(width, height);
        layerTexture.setFilterAndWrap(GLES20.GL_NEAREST, GLES20.GL_CLAMP_TO_EDGE);

        transparentTexture = new GlImageTexture();
        transparentTexture.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_REPEAT);

        DisplayMetrics resources = PESDK.getAppResource().getDisplayMetrics();

        // The size hints scale with display density: density 2 gives 120 and 160.
        Bitmap bitmap = BitmapFactoryUtils.decodeSampledResource(
                PESDK.getAppResource(),
                R.drawable.imgly_transparent_identity,
                Math.round(60 * resources.density),
                Math.round(80 * resources.density));
        transparentTexture.setBitmap(bitmap);

        overlayShape = new GlShape(GlShape.SHAPE_ROTATION_0, true);

        // Full-screen quad with texture coordinates from 0 to 6. With GL_REPEAT, the transparency
        // bitmap tiles six times along each axis.
        tiledShape = new GlShape(
                new float[]{-1, 1, -1, -1, 1, 1, 1, -1},
                new float[]{0, 0, 0, 6, 6, 0, 6, 6},
                true);

        transformation = new Transformation();
    }


    @Override
    public void bindState(StateHandler stateHandler) {
        this.editorShowState = stateHandler.getStateModel(EditorShowState.class);
        layerListSettings = stateHandler.getModel(LayerListSettings.class);
        overlaySettings = stateHandler.getStateModel(OverlaySettings.class);
    }

    @Override
    @AnyThread
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Has an effect only in the two preview modes: drawOverlay is cleared, and overlayAlternate
     * stays on only for PREVIEW_WITH_LAYERS. In any other mode both flags keep their values.
     */
    public void releaseOverlay() {
        EditMode editMode = editorShowState.getEditMode();
        if (editMode == EditMode.PREVIEW || editMode == EditMode.PREVIEW_WITH_LAYERS) {
            drawOverlay = false;
            overlayAlternate = editMode == EditMode.PREVIEW_WITH_LAYERS;
        }
    }

    /**
     * Has an effect only outside the preview modes, where it turns both flags on.
     */
    public void enableOverlay() {
        EditMode editMode = editorShowState.getEditMode();
        if (editMode != EditMode.PREVIEW && editMode != EditMode.PREVIEW_WITH_LAYERS) {
            drawOverlay = true;
            overlayAlternate = true;
        }
    }

    @Nullable
    @Override
    protected GlTexture drawOperation(GlTexture texture, boolean drawToBuffer, GlFrameBufferTexture screenBuffer) {
        // The editor transformation is applied first, then the texture's own transformation when
        // it has one.
        transformation.set(editorShowState.getTransformation());
        Transformation layerMatrix = texture.getTransformation();
        if (layerMatrix != null) {
            transformation.postConcat(layerMatrix);
        }

        // Maps the image corners through the combined transformation into GL clip coordinates for
        // this operation's width and height.
        editorShowState.getImageMultiRect().getCornerPoints(mappedPoints);
        transformation.mapPoints(mappedPoints);
        GlShape.convertToGlCoordinates(mappedPoints, width, height);

        layerShape.updateVerticesAndTextureCoords(mappedPoints, textureCoords);
        layerTexture.activate();

        // With the overlay enabled, scissoring to the transformed image rect starts here. It stays
        // on for every later draw in this call until disableScissor at the end.
        if (drawOverlay) {
            editorShowState.computeImageRect(transformation, scratchRect);
            clearScissor.setClipRect(scratchRect, width, height);
            clearScissor.enableScissor();
        }

        shapeProgram.useProgram();
        layerShape.enable(shapeProgram);
        shapeProgram.bindImage(texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        layerShape.disable();
        layerTexture.endRender();

        // Without a buffer, everything below draws into whatever target is bound when
        // drawOperation is called.
        if (drawToBuffer) {
            screenBuffer.activate();
        }

        if (editorShowState.isPngFormat()) {
            tiledShape.enable(shapeProgram);
            shapeProgram.bindImage(transparentTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

            tiledShape.disable();
        }

        // This blend function expects premultiplied alpha from the layer textures.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);


        // The base image is skipped only when both flags are on and a backdrop other than NONE is
        // set. After enableOverlay, a chosen backdrop therefore replaces the image on screen.
        if (!drawOverlay || !overlayAlternate || hasDefaultOverlay()) {
            overlayShape.enable(shapeProgram);
            shapeProgram.bindImage(layerTexture);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            overlayShape.disable();

            // This holds after releaseOverlay in PREVIEW_WITH_LAYERS: the base is drawn unclipped,
            // and the layers drawn after it are clipped to the image rect.
            if (!drawOverlay && overlayAlternate) {
                editorShowState.computeImageRect(transformation, scratchRect);
                clearScissor.setClipRect(scratchRect, width, height);
                clearScissor.enableScissor();
            }
        }

        List<LayerListSettings.LayerSettings> list = layerListSettings.getLayers();

        // If one layer throws, its stack trace is printed and the rest of the layers are skipped
        // for this frame. The scissor is still disabled afterwards.
        try {
            int size = list.size();
            for (int i = 0; i < size; i++) {
                LayerListSettings.LayerSettings layerSettings = list.get(i);
                LayerI layer = layerSettings.getLayer();
                if (layer instanceof GlLayer) {
                    // Overlay layers are skipped only when both flags are false, which is the
                    // initial state and the state after releaseOverlay in PREVIEW.
                    if (!layer.isOverlayLayer() || drawOverlay || overlayAlternate) {
                        ((GlLayer) layer).drawTexture(layerTexture, width, height);
                        // Restored after each layer because drawTexture may leave a different
                        // blend function set.
                        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        clearScissor.disableScissor();

        // Returns null when drawing straight to the current target, because there is then no
        // texture to pass on.
        if (drawToBuffer) {
            screenBuffer.endRender();
            return screenBuffer;
        }
        return null;
    }

    /**
     * A null backdrop counts the same as NONE.
     */
    private boolean hasDefaultOverlay() {
        OverlayConfigInterface backdrop = overlaySettings.getBackdrop();
        return backdrop == null || backdrop.equals(OverlayConfig.NONE);
    }
}
