package ly.img.android.opengl.canvas;

import android.support.annotation.RawRes;

/*
 * Stand-in for the photo-editor SDK's GlVertexShader (the SDK core is not served; GL renderer part,
 * plain stand-in): names the raw resource that holds a vertex shader's GLSL text.
 */
public class GlVertexShader {
    private final int sourceResource;

    public GlVertexShader(@RawRes int sourceResource) {
        this.sourceResource = sourceResource;
    }

    @RawRes
    public int getSourceResource() {
        return sourceResource;
    }
}
