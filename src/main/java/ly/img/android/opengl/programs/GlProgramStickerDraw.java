/*
 * Converts an Android ColorMatrix into the matrix and offset uniforms of the sticker drawing
 * program, reusing one 16-float buffer across calls.
 */
package ly.img.android.opengl.programs;

import android.graphics.ColorMatrix;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(className = "GlProgramBase_StickerDraw", vertexShader = "vertex_shader_layer.glsl", fragmentShader = "fragment_shader_sticker.glsl")
public class GlProgramStickerDraw extends GlProgramBase_StickerDraw {
    /**
     * Reused on every conversion, so no array is allocated per call.
     */
    private float[] colorMatrix = new float[16];

    public void setColorMatrix(@NonNull ColorMatrix cm) {
        float m[] = cm.getArray();
        // Take the 4x4 part of the 4x5 matrix; the fifth column holds the offsets.
        System.arraycopy(m, 0, colorMatrix, 0, 4);
        // Row r of the 4x5 source starts at index 5r, so rows 1 to 3 start at 5, 10 and 15 and
        // land at 4, 8 and 12.
        System.arraycopy(m, 5, colorMatrix, 4, 4);
        System.arraycopy(m, 10, colorMatrix, 8, 4);
        System.arraycopy(m, 15, colorMatrix, 12, 4);

        setColorMatrix(colorMatrix);
        // ColorMatrix offsets are on a 0 to 255 scale; dividing by 255 gives the 0 to 1 scale,
        // e.g. 255 becomes 1.0 and 51 becomes 0.2.
        setColorOffset(m[4] / 255f, m[9] / 255f, m[14] / 255f, m[19] / 255f);
    }
}
