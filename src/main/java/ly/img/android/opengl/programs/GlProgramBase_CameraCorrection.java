/*
 * Wraps the camera-correction vertex shader and the default fragment shader as one GL program with
 * two inputs: a 4x4 correction matrix and the image texture on unit 0. Each setter caches its
 * uniform location on first call and uploads into the current GL program.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * camera correction
 */
abstract class GlProgramBase_CameraCorrection extends GlProgram {
	private int correctionMatrixLocation = -1;
	private int imageLocation = -1;

	public GlProgramBase_CameraCorrection() {
		super(
			new GlVertexShader(R.raw.vertex_shader_camera_correction),
			new GlFragmentShader(R.raw.fragment_shader_default)
		);
	}

	/**
	 * A {@code u_correctionMatrix} correction matrix
	 */
	public void setCorrectionMatrix(@Size(16) float[] correctionMatrix) {
		if (correctionMatrixLocation == -1) {
			correctionMatrixLocation = getUniform("u_correctionMatrix");
		}
		// Transpose is false, so the 16 floats, read from index 0, must already be in GL's
		// column-major order.
		GLES20.glUniformMatrix4fv(correctionMatrixLocation, 1, false, correctionMatrix, 0);
	}


	/**
	 * A {@code u_image} image texture
	 */
	public void bindImage(GlTexture image) {
		if (imageLocation == -1) {
			imageLocation = getUniform("u_image");
		}
		image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
	}

}
