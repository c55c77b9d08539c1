package ly.img.android.sdk.brush.drawer;

import android.graphics.Matrix;
import android.support.annotation.Nullable;

import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.programs.GlProgramShapeDraw;
import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.sdk.brush.models.PaintChunk;
import ly.img.android.sdk.utils.RelativeContext;

/*
 * Stand-in for the photo-editor SDK's PaintChunkDrawer (the SDK core is not served; GL renderer part,
 * plain stand-in): the GL drawing of one stroke into a frame buffer. It draws nothing here and
 * reports each stroke as complete; the export draws strokes with PaintingDrawer.
 */
public class PaintChunkDrawer {
    @Nullable
    private PaintChunk chunk;
    private GlProgramShapeDraw program;

    public void setup() {
        program = new GlProgramShapeDraw();
    }

    public void setChunk(PaintChunk chunk, RelativeContext context) {
        this.chunk = chunk;
    }

    /**
     * Draws the stroke from the point index progress on, within the sample budget in limit[0]
     * (lowered by the points drawn); returns the index reached, 0 when the stroke is complete.
     */
    public float drawChunk(Matrix polyMatrix, float progress, int[] limit) {
        int points = chunk != null ? chunk.size() : 0;
        limit[0] -= Math.max(points - (int) progress, 0);
        return 0;
    }

    /** The program that copies the frame buffer's stroke onto the target. */
    public GlProgram prepareProgram(GlFrameBufferTexture texture) {
        program.useProgram();
        program.bindImage(texture);
        return program;
    }
}
