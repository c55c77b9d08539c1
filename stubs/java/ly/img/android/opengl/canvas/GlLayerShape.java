package ly.img.android.opengl.canvas;

import android.support.annotation.Size;

/*
 * Stand-in for the photo-editor SDK's GlLayerShape (the SDK core is not served; GL renderer part,
 * plain stand-in): the quad a layer draws its texture with.
 */
public class GlLayerShape extends GlShape {
    public GlLayerShape(@Size(8) float[] vertices, boolean isStatic) {
        super(vertices, SHAPE_ROTATION_0, isStatic);
    }
}
