/*
 * Wraps the default vertex and fragment shaders as one GL program whose only input is the image
 * texture, bound to unit 0 after its uniform location is looked up once and cached.
 */
package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

abstract class GlProgramBase_ShapeDraw extends GlProgram {

  private int imageLocation = -1;

  public GlProgramBase_ShapeDraw() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_default)
    );
  }

  /**
   * A {@code u_image} image
   */
  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }


}
