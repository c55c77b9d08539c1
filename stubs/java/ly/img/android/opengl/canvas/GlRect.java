package ly.img.android.opengl.canvas;

/*
 * Stand-in for the photo-editor SDK's GlRect (the SDK core is not served; GL renderer part, plain
 * stand-in): a quad placed by a rect.
 */
public class GlRect extends GlShape {
    public GlRect(boolean isStatic) {
        super(isStatic);
    }

    public GlRect() {
        this(false);
    }
}
