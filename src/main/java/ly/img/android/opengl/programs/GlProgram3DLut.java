package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * 3D color lut effect
 */
@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_3DLut",
  vertexShader = "vertex_shader_default.glsl",
  fragmentShader = "fragment_shader_3d_lut.glsl"
)
public class GlProgram3DLut extends GlProgramBase_3DLut {
}
