/*
 * Declares the shape drawing GL program, pairing the default vertex and fragment shaders named in
 * its annotation.
 */
package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(className = "GlProgramBase_ShapeDraw", vertexShader = "vertex_shader_default.glsl", fragmentShader = "fragment_shader_default.glsl")
public class GlProgramShapeDraw extends GlProgramBase_ShapeDraw {
}
