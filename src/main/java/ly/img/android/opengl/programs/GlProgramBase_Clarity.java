package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * clarity effect
 */
abstract class GlProgramBase_Clarity extends GlProgram {

  /**
   * Locations start at -1 and are looked up lazily by name. Each pair of overloads shares one
   * cached location, so either overload may run first.
   */
  private int colorMatrixLocation = -1;
  private int colorOffsetLocation = -1;
  private int imageLocation = -1;
  private int pixelDimensionLocation = -1;
  private int clarityLocation = -1;

  public GlProgramBase_Clarity() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_clarity)
    );
  }

  /**
   * A {@code u_colorMatrix} color matrix for color conversion
   */
  public void setColorMatrix(@Size(16) float[] colorMatrix) {
    if (colorMatrixLocation == -1) {
      colorMatrixLocation = getUniform("u_colorMatrix");
    }
    // GLES 2.0 accepts only transpose false here, so the array is read as column-major.
    GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
  }

  /**
   * A {@code u_colorOffset} vars raw to be added at color matrix multiplication
   */
  public void setColorOffset(float r, float g, float b, float a) {
    if (colorOffsetLocation == -1) {
      colorOffsetLocation = getUniform("u_colorOffset");
    }
    GLES20.glUniform4f(colorOffsetLocation, r, g, b, a);
  }

  /**
   * A {@code u_colorOffset} vars raw to be added at color matrix multiplication
   */
  public void setColorOffset(@Size(4) float[] colorOffset) {
    if (colorOffsetLocation == -1) {
      colorOffsetLocation = getUniform("u_colorOffset");
    }
    // Only the first four values, from index 0, are uploaded as the vec4 offset.
    GLES20.glUniform4fv(colorOffsetLocation, 1, colorOffset, 0);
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
   * A {@code u_pixelDimension} pixel dimension
   */
  public void setPixelDimension(float pixelDimensionWidth, float pixelDimensionHeight) {
    if (pixelDimensionLocation == -1) {
      pixelDimensionLocation = getUniform("u_pixelDimension");
    }
    // Both values go into one vec2 in the order given: width component first, height second.
    GLES20.glUniform2f(pixelDimensionLocation, pixelDimensionWidth, pixelDimensionHeight);
  }

  /**
   * A {@code u_pixelDimension} pixel dimension
   */
  public void setPixelDimension(@Size(2) float[] pixelDimension) {
    if (pixelDimensionLocation == -1) {
      pixelDimensionLocation = getUniform("u_pixelDimension");
    }
    // Only the first two floats from index 0 are read. The array must hold at least two.
    GLES20.glUniform2fv(pixelDimensionLocation, 1, pixelDimension, 0);
  }

  /**
   * A {@code u_clarity} clarity
   */
  public void setClarity(float clarity) {
    if (clarityLocation == -1) {
      clarityLocation = getUniform("u_clarity");
    }
    GLES20.glUniform1f(clarityLocation, clarity);
  }


}
