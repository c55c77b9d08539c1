/*
 * Declares the radial blur GL program, pairing the default vertex shader with the radial blur
 * fragment shader named in its annotation.
 */
package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(className = "GlProgramBase_RadialBlur", vertexShader = "vertex_shader_default.glsl", fragmentShader = "fragment_shader_radial_blur.glsl")
public class GlProgramRadialBlur extends GlProgramBase_RadialBlur {
}
