package ly.img.android.opengl.programs;

import android.opengl.GLES20;

import ly.img.android.R;
import ly.img.android.opengl.canvas.GlFragmentShader;
import ly.img.android.opengl.canvas.GlProgram;
import ly.img.android.opengl.canvas.GlVertexShader;
import ly.img.android.opengl.textures.GlTexture;

/*
 * Stand-in for the generated GlProgramBase_ChunkDraw (the photo-editor SDK's annotation processor
 * made these; this one is not in the tree). Same shape as the present GlProgramBase_* files: draws
 * a rendered chunk texture.
 */
abstract class GlProgramBase_ChunkDraw extends GlProgram {

  private int imageLocation = -1;

  public GlProgramBase_ChunkDraw() {
    super(
      new GlVertexShader(R.raw.vertex_shader_default),
      new GlFragmentShader(R.raw.fragment_shader_chunk)
    );
  }

  public void bindImage(GlTexture image) {
    if (imageLocation == -1) {
      imageLocation = getUniform("u_image");
    }
    image.bindTexture(imageLocation, GLES20.GL_TEXTURE0);
  }
}
