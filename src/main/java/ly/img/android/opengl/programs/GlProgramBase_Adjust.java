package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * adjust effect
 */
abstract class GlProgramBase_Adjust extends GlProgram {

  /**
   * Locations start at -1 and are looked up by uniform name on first use. Both setColorOffset
   * overloads share one cached location.
   */
  private int shadowsLocation = -1;
  private int colorMatrixLocation = -1;
  private int gammaLocation = -1;
  private int colorOffsetLocation = -1;
  private int imageLocation = -1;
  private int highlightsLocation = -1;

  public GlProgramBase_Adjust() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_adjust)
    );
  }

  /**
   * A {@code u_shadows} shadows
   */
  public void setShadows(float shadows) {
    if (shadowsLocation == -1) {
      shadowsLocation = getUniform("u_shadows");
    }
    GLES20.glUniform1f(shadowsLocation, shadows);
  }

  /**
   * A {@code u_colorMatrix} color matrix for color conversion
   */
  public void setColorMatrix(@Size(16) float[] colorMatrix) {
    if (colorMatrixLocation == -1) {
      colorMatrixLocation = getUniform("u_colorMatrix");
    }
    // GLES 2.0 requires transpose to be false. GL reads the 16 values column by column, so a
    // row-major array reaches the shader transposed.
    GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
  }

  /**
   * A {@code u_gamma} gamma params
   */
  public void setGamma(float gamma) {
    if (gammaLocation == -1) {
      gammaLocation = getUniform("u_gamma");
    }
    GLES20.glUniform1f(gammaLocation, gamma);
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
    // Only the first four floats, from index 0, are uploaded as one vec4.
    GLES20.glUniform4fv(colorOffsetLocation, 1, colorOffset, 0);
  }

  /**
   * A {@code u_image} image
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    // The image always goes on texture unit 0, so no other texture may be bound to unit 0 for this
    // draw.
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }

  /**
   * A {@code u_highlights} highlights factor
   */
  public void setHighlights(float highlights) {
    if (highlightsLocation == -1) {
      highlightsLocation = getUniform("u_highlights");
    }
    GLES20.glUniform1f(highlightsLocation, highlights);
  }


}
