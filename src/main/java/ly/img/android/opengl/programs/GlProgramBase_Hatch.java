/*
 * Wraps the default vertex shader and the hatch fragment shader as one GL program, with setters
 * for width, height, delta, intensity and the image texture. Each setter caches its uniform
 * location on first call, then uploads the value into the current GL program with GLES20. Unlike
 * the other programs here, four of these uniform names have no u_ prefix, and each one must match
 * its shader declaration exactly.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * hatch effect
 */
abstract class GlProgramBase_Hatch extends GlProgram {

  private int widthLocation = -1;
  private int deltaLocation = -1;
  private int intensityLocation = -1;
  private int imageLocation = -1;
  private int heightLocation = -1;

  public GlProgramBase_Hatch() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_hatch)
    );
  }

  /**
   * A {@code width} width
   */
  public void setWidth(float width) {
    if (widthLocation == -1) {
      // The name has no u_ prefix; a lookup that does not match the shader leaves the upload with
      // nothing to write to.
      widthLocation = getUniform("width");
    }
    GLES20.glUniform1f(widthLocation, width);
  }

  /**
   * A {@code delta} delta
   */
  public void setDelta(float delta) {
    if (deltaLocation == -1) {
      deltaLocation = getUniform("delta");
    }
    GLES20.glUniform1f(deltaLocation, delta);
  }

  /**
   * A {@code intensity} intensity
   */
  public void setIntensity(float intensity) {
    if (intensityLocation == -1) {
      intensityLocation = getUniform("intensity");
    }
    GLES20.glUniform1f(intensityLocation, intensity);
  }

  /**
   * A {@code u_image} image
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    // The only texture in this program goes to unit 0.
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }

  /**
   * A {@code height} height
   */
  public void setHeight(float height) {
    if (heightLocation == -1) {
      heightLocation = getUniform("height");
    }
    GLES20.glUniform1f(heightLocation, height);
  }


}
