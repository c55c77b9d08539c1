package ly.img.android.opengl.programs;

import android.graphics.ColorMatrix;
import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * adjust effect
 */
@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_Adjust",
  vertexShader = "vertex_shader_default.glsl",
  fragmentShader = "fragment_shader_adjust.glsl"
)
public class GlProgramAdjust extends GlProgramBase_Adjust {
    private float[] colorMatrix = new float[16];

    /**
     * set color matrix and offset together from a ColorMatrix
     *
     * @param colorMatrix the 4x5 {@code colorMatrix}; its fifth column is used as color offset
     */
    public void setColorMatrix(ColorMatrix colorMatrix) {
        // ColorMatrix.getArray() holds 20 floats as a 4x5 row-major matrix, with row i starting at
        // index 5*i. Copying four values each from 0, 5, 10 and 15 keeps the 4x4 part and drops
        // the offset column.
        float[] array = colorMatrix.getArray();
        System.arraycopy(array, 0, this.colorMatrix, 0, 4);
        System.arraycopy(array, 5, this.colorMatrix, 4, 4);
        System.arraycopy(array, 10, this.colorMatrix, 8, 4);
        System.arraycopy(array, 15, this.colorMatrix, 12, 4);
        super.setColorMatrix(this.colorMatrix);
        // Indices 4, 9, 14 and 19 are the offset column on a 0..255 scale. Dividing by 255 maps it
        // to shader color range, so an offset of 51 becomes 0.2.
        super.setColorOffset(array[4] / 255f, array[9] / 255f, array[14] / 255f, array[19] / 255f);
    }

}
