/*
 * Declares the linear blur GL program, pairing the default vertex shader with the linear blur
 * fragment shader named in its annotation.
 */
package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(className = "GlProgramBase_LinearBlur", vertexShader = "vertex_shader_default.glsl", fragmentShader = "fragment_shader_linear_blur.glsl")
public class GlProgramLinearBlur extends GlProgramBase_LinearBlur {
}
