/*
 * Wraps the particle vertex shader and the brush fragment shader as one GL program, exposing the
 * brush size, a source texture and the brush color as uniforms. Each setter caches its uniform
 * location on first call, then uploads with GLES20 into whatever program is current, so this one
 * must be in use. Both color overloads share one cached location, so whichever runs first performs
 * the lookup.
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
 * particle effect
 */
abstract class GlProgramBase_BrushDraw extends GlProgram {

  private int brushSizeLocation = -1;
  private int imageLocation = -1;
  private int colorLocation = -1;

  public GlProgramBase_BrushDraw() {
    super(
      new GlVertexShader(R.raw.vertex_shader_particle),
      new GlFragmentShader(R.raw.fragment_shader_brush)
    );
  }

  /**
   * u_brushSize brush size
   */
  public void setBrushSize(float brushSize) {
    if (brushSizeLocation == -1) {
      brushSizeLocation = getUniform("u_brushSize");
    }
    GLES20.glUniform1f(brushSizeLocation, brushSize);
  }

  /**
   * u_image source texture
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    // The source texture is bound to texture unit 0.
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }

  /**
   * u_color brush color
   */
  public void setColor(float r, float g, float b, float a) {
    if (colorLocation == -1) {
      colorLocation = getUniform("u_color");
    }
    GLES20.glUniform4f(colorLocation, r, g, b, a);
  }

  /**
   * u_color brush color
   */
  public void setColor(@Size(4) float[] color) {
    if (colorLocation == -1) {
      colorLocation = getUniform("u_color");
    }
    // Reads four floats from index 0 of the array as one vec4, so the array needs at least four
    // entries.
    GLES20.glUniform4fv(colorLocation, 1, color, 0);
  }


}
