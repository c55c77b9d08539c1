package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * particle effect
 */
@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_BrushDraw",
  vertexShader = "vertex_shader_particle.glsl",
  fragmentShader = "fragment_shader_brush.glsl"
)
public class GlProgramBrushDraw extends GlProgramBase_BrushDraw {

}
