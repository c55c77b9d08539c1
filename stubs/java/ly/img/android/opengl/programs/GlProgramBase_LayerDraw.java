package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/*
 * Stand-in for the generated GlProgramBase_LayerDraw (the photo-editor SDK's annotation processor
 * made these; this one is not in the tree). Same shape as the present GlProgramBase_* files:
 * blends a layer texture onto a background texture with a blend mode and an intensity.
 */
abstract class GlProgramBase_LayerDraw extends GlProgram {

  private int blendModeLocation = -1;
  private int intensityLocation = -1;
  private int backgroundTextureLocation = -1;
  private int layerTextureLocation = -1;

  public GlProgramBase_LayerDraw() {
    super(
      new GlVertexShader(R.raw.vertex_shader_layer),
      new GlFragmentShader(R.raw.fragment_shader_layer)
    );
  }

  /**
   * A {@code u_blendMode} number of the blend mode (BlendMode ordinal)
   */
  public void setUniformBlendMode(int blendMode) {
    if (blendModeLocation == -1) {
      blendModeLocation = getUniform("u_blendMode");
    }
    GLES20.glUniform1i(blendModeLocation, blendMode);
  }

  /**
   * A {@code u_intensity} share of the blended layer, 0..1
   */
  public void setIntensity(float intensity) {
    if (intensityLocation == -1) {
      intensityLocation = getUniform("u_intensity");
    }
    GLES20.glUniform1f(intensityLocation, intensity);
  }

  public void setBackgroundTexture(GlTexture texture) {
    if (backgroundTextureLocation == -1) {
      backgroundTextureLocation = getUniform("u_image");
    }
    texture.bindTexture(backgroundTextureLocation, GLES20.GL_TEXTURE0);
  }

  public void setLayerTexture(GlTexture texture) {
    if (layerTextureLocation == -1) {
      layerTextureLocation = getUniform("u_layerImage");
    }
    texture.bindTexture(layerTextureLocation, GLES20.GL_TEXTURE1);
  }
}
