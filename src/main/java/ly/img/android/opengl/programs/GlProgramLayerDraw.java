/*
 * Sends the blend mode to the layer drawing program, which is paired with the layer vertex and
 * fragment shaders named in its annotation.
 */
package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.android.sdk.models.constant.BlendMode;
import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(baseClassName = "GlProgramBase_LayerDraw", vertexShader = "vertex_shader_layer.glsl", fragmentShader = "fragment_shader_layer.glsl")
public class GlProgramLayerDraw extends GlProgramBase_LayerDraw {
    /**
     * Set the blend mode
     * @param blendMode The blend mode
     */
    public void setBlendMode(BlendMode blendMode) {
        // A null mode sends 0, the same value as the first BlendMode constant's ordinal, so the
        // shader's numbering follows the enum's declaration order.
        if (blendMode == null) {
            super.setUniformBlendMode(0);
        } else {
            super.setUniformBlendMode(blendMode.ordinal());
        }
    }
}
