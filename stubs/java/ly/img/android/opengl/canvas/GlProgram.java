package ly.img.android.opengl.canvas;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.PESDK;

/*
 * Stand-in for the photo-editor SDK's GlProgram (the SDK core is not served; GL renderer part, plain
 * stand-in): compiles and links its two shaders from their raw resources on first use and looks up
 * uniform and attribute locations by name.
 */
public abstract class GlProgram extends GlObject {
    private final GlVertexShader vertexShader;
    private final GlFragmentShader fragmentShader;
    private final Map<String, Integer> uniforms = new HashMap<>();
    private int programHandle = 0;

    protected GlProgram(GlVertexShader vertexShader, GlFragmentShader fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    public GlVertexShader getVertexShader() {
        return vertexShader;
    }

    public GlFragmentShader getFragmentShader() {
        return fragmentShader;
    }

    private boolean useBlending = false;

    /** Whether drawing with this program blends (premultiplied alpha) onto the target. */
    public void setUseBlending(boolean useBlending) {
        this.useBlending = useBlending;
    }

    /** Makes this the current program, building it first if needed. */
    public void useProgram() {
        GLES20.glUseProgram(getProgramHandle());
        if (useBlending) {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    public int getProgramHandle() {
        if (programHandle == 0) {
            programHandle = GLES20.glCreateProgram();
            int vertex = compile(GLES20.GL_VERTEX_SHADER, readSource(vertexShader.getSourceResource()));
            int fragment = compile(GLES20.GL_FRAGMENT_SHADER, readSource(fragmentShader.getSourceResource()));
            GLES20.glAttachShader(programHandle, vertex);
            GLES20.glAttachShader(programHandle, fragment);
            GLES20.glLinkProgram(programHandle);
        }
        return programHandle;
    }

    public int getUniform(String name) {
        Integer location = uniforms.get(name);
        if (location == null) {
            location = GLES20.glGetUniformLocation(getProgramHandle(), name);
            uniforms.put(name, location);
        }
        return location;
    }

    public int getAttribute(String name) {
        return GLES20.glGetAttribLocation(getProgramHandle(), name);
    }

    @Override
    protected void onRelease() {
        programHandle = 0;
        uniforms.clear();
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** The GLSL text of a raw resource. */
    public static String readSource(int rawResource) {
        Resources resources = PESDK.getAppResource();
        try (InputStream in = resources.openRawResource(rawResource)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read shader " + rawResource, e);
        }
    }
}
