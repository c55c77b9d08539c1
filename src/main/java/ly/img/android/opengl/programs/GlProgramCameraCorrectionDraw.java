package ly.img.android.opengl.programs;

import android.support.annotation.WorkerThread;

import ly.img.sdk.android.annotations.gl.GlProgramCreate;

/**
 * camera correction
 */
@WorkerThread
@GlProgramCreate(
	baseClassName = "GlProgramBase_CameraCorrection",
	vertexShader = "vertex_shader_camera_correction.glsl",
	fragmentShader = "fragment_shader_default.glsl"
)
public class GlProgramCameraCorrectionDraw extends GlProgramBase_CameraCorrection {
}
