package ly.img.android.opengl.programs;

import android.graphics.ColorMatrix;
import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * clarity effect
 */
@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_Clarity",
  vertexShader = "vertex_shader_default.glsl",
  fragmentShader = "fragment_shader_clarity.glsl"
)
public class GlProgramClarity extends GlProgramBase_Clarity {

    /**
     * This buffer is reused on every call, so setColorMatrix allocates no array of its own.
     */
    private float[] colorMatrix = new float[16];

    /**
     * set color matrix and offset together from a ColorMatrix
     *
     * @param colorMatrix the 4x5 {@code colorMatrix}; its fifth column is used as color offset
     */
    public void setColorMatrix(ColorMatrix colorMatrix) {
        // ColorMatrix is a 4x5 row-major array of 20 floats, with row i starting at 5*i. The
        // copies take the first four entries of each row.
        float[] array = colorMatrix.getArray();
        System.arraycopy(array, 0, this.colorMatrix, 0, 4);
        System.arraycopy(array, 5, this.colorMatrix, 4, 4);
        System.arraycopy(array, 10, this.colorMatrix, 8, 4);
        System.arraycopy(array, 15, this.colorMatrix, 12, 4);
        super.setColorMatrix(this.colorMatrix);
        // Indices 4, 9, 14 and 19 hold the offsets on a 0..255 scale, so 255 becomes 1.0.
        super.setColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f);
    }

}
