package ly.img.android.opengl.canvas;

import android.support.annotation.RawRes;

/*
 * Stand-in for the photo-editor SDK's GlFragmentShader (the SDK core is not served; GL renderer part,
 * plain stand-in): names the raw resource that holds a fragment shader's GLSL text.
 */
public class GlFragmentShader {
    private final int sourceResource;

    public GlFragmentShader(@RawRes int sourceResource) {
        this.sourceResource = sourceResource;
    }

    @RawRes
    public int getSourceResource() {
        return sourceResource;
    }
}
