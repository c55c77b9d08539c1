/*
 * Declares a worker-thread GL program type whose base class, vertex shader and fragment shader are
 * named in its GlProgramCreate annotation; it adds no members of its own.
 */
package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

@WorkerThread
@GlProgramCreate(
  baseClassName = "GlProgramBase_ChunkDraw",
  vertexShader = "vertex_shader_default.glsl",
  fragmentShader = "fragment_shader_chunk.glsl"
)
public class GlProgramChunkDraw extends GlProgramBase_ChunkDraw {
}
