package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * Radial Blur effect
 */
abstract class GlProgramBase_RadialBlur extends GlProgram {

	/**
	 * Locations start at -1 and are looked up by name on first use. Each pair of overloads shares
	 * one cached location.
	 */
	private int deltaLocation = -1;
	private int positionLocation = -1;
	private int imageLocation = -1;
	private int gradientSizeLocation = -1;
	private int blurRadiusLocation = -1;
	private int sizeLocation = -1;
	private int texSizeLocation = -1;

	public GlProgramBase_RadialBlur() {
		super(
			new GlVertexShader(R.raw.vertex_shader_default),
			new GlFragmentShader(R.raw.fragment_shader_radial_blur)
		);
	}

	/**
	 * A {@code u_delta} one pixel offset
	 */
	public void setDelta(float width, float height) {
		if (deltaLocation == -1) {
			deltaLocation = getUniform("u_delta");
		}
		// The two floats are sent together as one vec2, in the order passed.
		GLES20.glUniform2f(deltaLocation, width, height);
	}

	/**
	 * A {@code u_delta} one pixel offset
	 */
	public void setDelta(@Size(2) float[] delta) {
		if (deltaLocation == -1) {
			deltaLocation = getUniform("u_delta");
		}
		GLES20.glUniform2fv(deltaLocation, 1, delta, 0);
	}

	/**
	 * A {@code u_position} blur center position
	 */
	public void setPosition(float x, float y) {
		if (positionLocation == -1) {
			positionLocation = getUniform("u_position");
		}
		// The blur center's two coordinates are uploaded as one vec2.
		GLES20.glUniform2f(positionLocation, x, y);
	}

	/**
	 * A {@code u_position} blur center position
	 */
	public void setPosition(@Size(2) float[] position) {
		if (positionLocation == -1) {
			positionLocation = getUniform("u_position");
		}
		GLES20.glUniform2fv(positionLocation, 1, position, 0);
	}

	/**
	 * A {@code u_image} image
	 */
	public void bindImage(GlTexture image) {
		if (imageLocation == -1) {
			imageLocation = getUniform("u_image");
		}
		// The image is bound to texture unit 0.
		image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
	}

	/**
	 * A {@code u_gradientSize} gradient size
	 */
	public void setGradientSize(float gradientSize) {
		if (gradientSizeLocation == -1) {
			gradientSizeLocation = getUniform("u_gradientSize");
		}
		GLES20.glUniform1f(gradientSizeLocation, gradientSize);
	}

	/**
	 * A {@code u_blurRadius} blur effect radius
	 */
	public void setBlurRadius(float blurRadius) {
		if (blurRadiusLocation == -1) {
			blurRadiusLocation = getUniform("u_blurRadius");
		}
		GLES20.glUniform1f(blurRadiusLocation, blurRadius);
	}

	/**
	 * A {@code u_size} size of the surface
	 */
	public void setSize(float size) {
		if (sizeLocation == -1) {
			sizeLocation = getUniform("u_size");
		}
		// u_size takes one float, whereas u_texSize takes a width and a height.
		GLES20.glUniform1f(sizeLocation, size);
	}

	/**
	 * A {@code u_texSize} size of the texture
	 */
	public void setTexSize(float width, float height) {
		if (texSizeLocation == -1) {
			texSizeLocation = getUniform("u_texSize");
		}
		GLES20.glUniform2f(texSizeLocation, width, height);
	}

	/**
	 * A {@code u_texSize} size of the texture
	 */
	public void setTexSize(@Size(2) float[] texSize) {
		if (texSizeLocation == -1) {
			texSizeLocation = getUniform("u_texSize");
		}
		// Only the first two floats, from index 0, are read.
		GLES20.glUniform2fv(texSizeLocation, 1, texSize, 0);
	}

}
