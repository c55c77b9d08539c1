/*
 * Wraps the default vertex shader and the 3D LUT fragment shader as one GL program, with one
 * setter per shader uniform. Each setter looks up its uniform's location by name on first use,
 * caches it in a field, and then uploads the value through GLES20. glUniform writes into whichever
 * program is current in GL, so this program must be in use before the setters run. The LUT texture
 * is bound to unit 0 and the image to unit 1, so both can feed the same draw.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/**
 * 3D color lut effect
 */
abstract class GlProgramBase_3DLut extends GlProgram {

  /**
   * A value of -1 means the location has not been looked up yet; the same holds for each location
   * field below.
   */
  private int vTileCountLocation = -1;
  private int lutTextureLocation = -1;
  private int texResLocation = -1;
  private int imageLocation = -1;
  private int hTileCountLocation = -1;
  private int intensityLocation = -1;

  public GlProgramBase_3DLut() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_3d_lut)
    );
  }

  /**
   * A {@code u_vTileCount} vertical cube slice count
   */
  public void setVTileCount(float vTileCount) {
    // If the lookup itself yields -1, the next call looks it up again, and GL ignores uploads to
    // location -1.
    if (vTileCountLocation == -1) {
      vTileCountLocation = getUniform("u_vTileCount");
    }
    GLES20.glUniform1f(vTileCountLocation, vTileCount);
  }

  /**
   * A {@code u_lutTexture} LUT texture as two-dimensional texture
   */
  public void bindLutTexture(GlTexture lutTexture) {
    if (lutTextureLocation == -1) {
      lutTextureLocation = getUniform("u_lutTexture");
    }
    // Unit 0 is used here and bindImage uses unit 1, so binding both textures does not overwrite
    // either one.
    lutTexture.bindTexture(lutTextureLocation, GLES20.GL_TEXTURE0);
  }

  /**
   * A {@code u_texRes} dimension of a LUT slice
   */
  public void setTexRes(float texRes) {
    if (texResLocation == -1) {
      texResLocation = getUniform("u_texRes");
    }
    GLES20.glUniform1f(texResLocation, texRes);
  }

  /**
   * A {@code u_image} image texture
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    // Unit 1 keeps the image apart from the LUT on unit 0.
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE1);
  }

  /**
   * A {@code u_hTileCount} horizontal cube slice count
   */
  public void setHTileCount(float hTileCount) {
    if (hTileCountLocation == -1) {
      hTileCountLocation = getUniform("u_hTileCount");
    }
    GLES20.glUniform1f(hTileCountLocation, hTileCount);
  }

  /**
   * A {@code u_intensity}
   */
  public void setIntensity(float intensity) {
    if (intensityLocation == -1) {
      intensityLocation = getUniform("u_intensity");
    }
    GLES20.glUniform1f(intensityLocation, intensity);
  }


}
