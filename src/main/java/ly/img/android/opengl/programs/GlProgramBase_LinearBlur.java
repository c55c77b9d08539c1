package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * linear blur effect
 */
abstract class GlProgramBase_LinearBlur extends GlProgram {

  /**
   * Locations start at -1 and are resolved by name on first use. Each float and array overload
   * pair shares one cached location.
   */
  private int deltaLocation = -1;
  private int startPositionLocation = -1;
  private int endPositionLocation = -1;
  private int imageLocation = -1;
  private int gradientSizeLocation = -1;
  private int blurRadiusLocation = -1;
  private int sizeLocation = -1;
  private int texSizeLocation = -1;

  public GlProgramBase_LinearBlur() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_linear_blur)
    );
  }

  /**
   * A {@code u_delta} one pixel offset
   */
  public void setDelta(float width, float height) {
    // Whichever u_delta overload runs first performs the lookup. Later calls of either overload
    // reuse it.
    if (deltaLocation == -1) {
      deltaLocation = getUniform("u_delta");
    }
    // The two floats form one vec2 offset in the order passed.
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
   * A {@code u_startPosition} blur gradient start position
   */
  public void setStartPosition(float x, float y) {
    if (startPositionLocation == -1) {
      startPositionLocation = getUniform("u_startPosition");
    }
    // The two coordinates of the gradient start are sent as one vec2.
    GLES20.glUniform2f(startPositionLocation, x, y);
  }

  /**
   * A {@code u_startPosition} blur gradient start position
   */
  public void setStartPosition(@Size(2) float[] startPosition) {
    if (startPositionLocation == -1) {
      startPositionLocation = getUniform("u_startPosition");
    }
    GLES20.glUniform2fv(startPositionLocation, 1, startPosition, 0);
  }

  /**
   * A {@code u_endPosition} blur gradient end position
   */
  public void setEndPosition(float x, float y) {
    if (endPositionLocation == -1) {
      endPositionLocation = getUniform("u_endPosition");
    }
    // As with the start position, the two values are uploaded as one vec2 in the order passed.
    GLES20.glUniform2f(endPositionLocation, x, y);
  }

  /**
   * A {@code u_endPosition} blur gradient end position
   */
  public void setEndPosition(@Size(2) float[] endPosition) {
    if (endPositionLocation == -1) {
      endPositionLocation = getUniform("u_endPosition");
    }
    GLES20.glUniform2fv(endPositionLocation, 1, endPosition, 0);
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
    // u_size is a single float, while u_texSize takes two, so the two setters are not
    // interchangeable.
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
    // Only the first two floats from index 0 are uploaded.
    GLES20.glUniform2fv(texSizeLocation, 1, texSize, 0);
  }


}
