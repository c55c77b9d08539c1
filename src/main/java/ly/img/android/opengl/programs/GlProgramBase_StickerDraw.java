package ly.img.android.opengl.programs;

import android.opengl.GLES20;
import android.support.annotation.Size;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * this program can be used to draw stickers
 */
abstract class GlProgramBase_StickerDraw extends GlProgram {

  /**
   * Locations start at -1 and are fetched by name on first use. Both overloads of each setter
   * share one cached location.
   */
  private int colorMatrixLocation = -1;
  private int outsideLineColorLocation = -1;
  private int colorOffsetLocation = -1;
  private int imageLocation = -1;
  private int outsideRangeRectLocation = -1;
  private int outsideLineAspectLocation = -1;

  /**
   * Uses the layer vertex shader, unlike the default vertex shader that most programs here use.
   */
  public GlProgramBase_StickerDraw() {
    super(
      new GlVertexShader(R.raw.vertex_shader_layer),
      new GlFragmentShader(R.raw.fragment_shader_sticker)
    );
  }

  /**
   * A {@code u_colorMatrix} color matrix for color conversion
   */
  public void setColorMatrix(@Size(16) float[] colorMatrix) {
    if (colorMatrixLocation == -1) {
      colorMatrixLocation = getUniform("u_colorMatrix");
    }
    // transpose must be false in GLES 2.0, so the 16 floats are read column by column.
    GLES20.glUniformMatrix4fv(colorMatrixLocation, 1, false, colorMatrix, 0);
  }

  /**
   * A {@code u_outsideLineColor} line color outside of the defined Range
   */
  public void setOutsideLineColor(float r, float g, float b, float a) {
    if (outsideLineColorLocation == -1) {
      outsideLineColorLocation = getUniform("u_outsideLineColor");
    }
    GLES20.glUniform4f(outsideLineColorLocation, r, g, b, a);
  }

  /**
   * A {@code u_outsideLineColor} line color outside of the defined Range
   */
  public void setOutsideLineColor(@Size(4) float[] outsideLineColor) {
    if (outsideLineColorLocation == -1) {
      outsideLineColorLocation = getUniform("u_outsideLineColor");
    }
    // Only the first four floats, from index 0, are uploaded as the vec4 line color.
    GLES20.glUniform4fv(outsideLineColorLocation, 1, outsideLineColor, 0);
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
    // The array form uploads its first four floats from index 0 in the array's own order.
    GLES20.glUniform4fv(colorOffsetLocation, 1, colorOffset, 0);
  }

  /**
   * A {@code u_image} image
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    // The sticker image is bound to texture unit 0.
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }

  /**
   * A {@code u_outsideRangeRect} uv rect position where to apply the outside stroke
   */
  public void setOutsideRangeRect(float x, float y, float width, float height) {
    if (outsideRangeRectLocation == -1) {
      outsideRangeRectLocation = getUniform("u_outsideRangeRect");
    }
    GLES20.glUniform4f(outsideRangeRectLocation, x, y, width, height);
  }

  /**
   * A {@code u_outsideRangeRect} uv rect position where to apply the outside stroke
   */
  public void setOutsideRangeRect(@Size(4) float[] outsideRangeRect) {
    if (outsideRangeRectLocation == -1) {
      outsideRangeRectLocation = getUniform("u_outsideRangeRect");
    }
    // The four values from index 0 are sent as one vec4, element by element in the array's order.
    GLES20.glUniform4fv(outsideRangeRectLocation, 1, outsideRangeRect, 0);
  }

  /**
   * A {@code u_outsideLineAspect} pixel aspect of the outside stroke line
   */
  public void setOutsideLineAspect(float outsideLineAspect) {
    if (outsideLineAspectLocation == -1) {
      outsideLineAspectLocation = getUniform("u_outsideLineAspect");
    }
    // A single float that the shader uses for the stroke line's pixel aspect.
    GLES20.glUniform1f(outsideLineAspectLocation, outsideLineAspect);
  }


}
