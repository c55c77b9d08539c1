package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * hatch effect
 */
@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_Hatch",
  vertexShader = "vertex_shader_default.glsl",
  fragmentShader = "fragment_shader_hatch.glsl"
)
public class GlProgramHatch extends GlProgramBase_Hatch {
}
