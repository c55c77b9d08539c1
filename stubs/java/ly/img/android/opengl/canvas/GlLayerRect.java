package ly.img.android.opengl.canvas;

/*
 * Stand-in for the photo-editor SDK's GlLayerRect (the SDK core is not served; GL renderer part,
 * plain stand-in): the quad a sticker layer is drawn with.
 */
public class GlLayerRect extends GlRect {
    public GlLayerRect() {
        super(false);
    }
}
