package ly.img.android.opengl.canvas;

import android.opengl.GLES20;
import android.support.annotation.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/*
 * Stand-in for the photo-editor SDK's GlShape (the SDK core is not served; GL renderer part, plain
 * stand-in): a quad of four vertices with texture coordinates, drawn as a triangle strip, and the
 * coordinate conversions between view pixels, GL clip space and texture space.
 */
public class GlShape extends GlObject {
    /** Quad vertices in clip space (x, y pairs), in triangle-strip order. */
    public static final float[] FULL_QUAD = {-1, 1, -1, -1, 1, 1, 1, -1};
    /** Texture coordinates of the quad for an image turned by 0, 90, 180 and 270 degrees. */
    public static final float[] SHAPE_ROTATION_0 = {0, 0, 0, 1, 1, 0, 1, 1};
    public static final float[] SHAPE_ROTATION_90 = {1, 0, 0, 0, 1, 1, 0, 1};
    public static final float[] SHAPE_ROTATION_180 = {1, 1, 1, 0, 0, 1, 0, 0};
    public static final float[] SHAPE_ROTATION_270 = {0, 1, 1, 1, 0, 0, 1, 0};

    private static final String ATTRIBUTE_POSITION = "a_position";
    private static final String ATTRIBUTE_TEXTURE_COORD = "a_texCoord";

    protected final boolean isStatic;
    protected final FloatBuffer vertexBuffer = allocate(8);
    protected final FloatBuffer textureBuffer = allocate(8);
    private int positionLocation = -1;
    private int textureCoordLocation = -1;

    public GlShape(@Size(8) float[] textureCoordinates, boolean isStatic) {
        this(FULL_QUAD, textureCoordinates, isStatic);
    }

    public GlShape(@Size(8) float[] vertices, @Size(8) float[] textureCoordinates, boolean isStatic) {
        this.isStatic = isStatic;
        updateVerticesAndTextureCoords(vertices, textureCoordinates);
    }

    public GlShape(boolean isStatic) {
        this(FULL_QUAD, SHAPE_ROTATION_0, isStatic);
    }

    private static FloatBuffer allocate(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /** Sets the texture coordinates (the vertex positions stay). */
    public void updateVertices(@Size(8) float[] textureCoordinates) {
        textureBuffer.position(0);
        textureBuffer.put(textureCoordinates).position(0);
    }

    public void updateVerticesAndTextureCoords(@Size(8) float[] vertices, @Size(8) float[] textureCoordinates) {
        vertexBuffer.position(0);
        vertexBuffer.put(vertices).position(0);
        updateVertices(textureCoordinates);
    }

    public void updateShapeVertices(@Size(8) float[] vertices) {
        vertexBuffer.position(0);
        vertexBuffer.put(vertices).position(0);
    }

    /** Binds the quad to the position and texture attributes of the program. */
    public void enable(GlProgram program) {
        positionLocation = program.getAttribute(ATTRIBUTE_POSITION);
        textureCoordLocation = program.getAttribute(ATTRIBUTE_TEXTURE_COORD);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
    }

    public void disable() {
        if (positionLocation >= 0) {
            GLES20.glDisableVertexAttribArray(positionLocation);
        }
        if (textureCoordLocation >= 0) {
            GLES20.glDisableVertexAttribArray(textureCoordLocation);
        }
    }

    /** Draws the enabled quad as a triangle strip. */
    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /** Sets vertices, texture coordinates and a third point set that is not used by this quad. */
    public void updateVertices(@Size(8) float[] vertices, @Size(8) float[] textureCoordinates, @Size(8) float[] unused) {
        updateVerticesAndTextureCoords(vertices, textureCoordinates);
    }

    /** Draws the quad with the program (enable, draw the strip, disable). */
    public void draw(GlProgram program) {
        enable(program);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        disable();
    }

    @Override
    protected void onRelease() {
        positionLocation = -1;
        textureCoordLocation = -1;
    }

    /** View pixel points (x, y pairs) to clip space, y up: (0, 0) -> (-1, 1). */
    public static float[] convertToGlCoordinates(float[] points, float width, float height) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = points[i] / width * 2f - 1f;
            points[i + 1] = 1f - points[i + 1] / height * 2f;
        }
        return points;
    }

    public static float[] toGlVertices(float[] points, float width, float height) {
        return convertToGlCoordinates(points, width, height);
    }

    public static float[] toGlCoordinates(float[] points, float width, float height) {
        return convertToGlCoordinates(points, width, height);
    }

    /** View pixel points to texture space 0..1. */
    public static float[] toTextureCoordinates(float[] points, float width, float height) {
        for (int i = 0; i + 1 < points.length; i += 2) {
            points[i] = points[i] / width;
            points[i + 1] = points[i + 1] / height;
        }
        return points;
    }
}
