package ly.img.android.opengl.textures;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.support.annotation.Nullable;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.sdk.models.chunk.Transformation;

/*
 * Stand-in for the photo-editor SDK's GlTexture (the SDK core is not served; GL renderer part, plain
 * stand-in): one GL texture with its filter and wrap parameters, made on first use; the time stamp
 * and version tell the operations when its content changed.
 */
public abstract class GlTexture extends GlObject {
    private static final int DEFAULT_MAX_TEXTURE_SIZE = 4096;

    private final int textureTarget;
    protected int textureHandle = 0;
    protected int minFilter = GLES20.GL_LINEAR;
    protected int magFilter = GLES20.GL_LINEAR;
    protected int wrapS = GLES20.GL_CLAMP_TO_EDGE;
    protected int wrapT = GLES20.GL_CLAMP_TO_EDGE;
    protected volatile int textureVersion = 0;
    private volatile long timestamp = System.nanoTime();
    @Nullable
    private Transformation transformation;
    private int behavior = 0;

    protected GlTexture(int textureTarget) {
        this.textureTarget = textureTarget;
    }

    public int getTextureTarget() {
        return textureTarget;
    }

    public int getTextureId() {
        return textureHandle;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getTextureVersion() {
        return textureVersion;
    }

    /** Marks the content as changed (a new time stamp). */
    protected void markChanged() {
        timestamp = System.nanoTime();
    }

    @Nullable
    public Transformation getTransformation() {
        return transformation;
    }

    public void setTransformation(@Nullable Transformation transformation) {
        this.transformation = transformation;
    }

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Sets up the storage of the freshly made texture. */
    public abstract void bind(int textureUnit);

    /** Makes the GL texture if it does not exist yet. */
    protected void ensureCreated() {
        if (textureHandle == 0) {
            int[] handles = new int[1];
            GLES20.glGenTextures(1, handles, 0);
            textureHandle = handles[0];
            bind(textureHandle);
        }
    }

    public void setFilterAndWrap(int filter, int wrap) {
        setMinMagFilterAndWrap(filter, filter, wrap, wrap);
    }

    public void setMinMagFilterAndWrap(int minFilter, int magFilter, int wrapS, int wrapT) {
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        if (textureHandle != 0) {
            setTextureParameters();
        }
    }

    public void setMinMagFilterAndWrap(int minFilter, int magFilter, int wrap) {
        setMinMagFilterAndWrap(minFilter, magFilter, wrap, wrap);
    }

    public void setBehavior(int behavior) {
        this.behavior = behavior;
    }

    public int getBehavior() {
        return behavior;
    }

    /** Applies the filter and wrap parameters to the bound texture. */
    public void setTextureParameters() {
        GLES20.glBindTexture(textureTarget, textureHandle);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, wrapS);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, wrapT);
    }

    public void allocateStorage(int minFilter, int magFilter, int wrapS, int wrapT) {
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.wrapS = wrapS;
        this.wrapT = wrapT;
        setTextureParameters();
    }

    /** The content was uploaded: a new version and time stamp. */
    protected void refreshTexture() {
        textureVersion++;
        markChanged();
    }

    protected void refreshExternalTexture() {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureHandle);
        textureVersion++;
        markChanged();
    }

    /** Binds this texture to the texture unit and the sampler uniform. */
    public void draw(int linkedUniformLocation, int textureUnit) {
        ensureCreated();
        GLES20.glActiveTexture(textureUnit);
        GLES20.glBindTexture(textureTarget, textureHandle);
        GLES20.glUniform1i(linkedUniformLocation, textureUnit - GLES20.GL_TEXTURE0);
    }

    public void bindTexture(int uniformLocation, int textureUnit) {
        draw(uniformLocation, textureUnit);
    }

    protected void release() {
        if (textureHandle != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureHandle}, 0);
        }
        textureHandle = 0;
    }

    @Override
    protected void onRelease() {
        release();
    }

    public static int getMaxTextureSize() {
        int[] size = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0] > 0 ? size[0] : DEFAULT_MAX_TEXTURE_SIZE;
    }

    /** The size rounded down to a power of two no larger than the GL limit. */
    public static int fitTextureSize(int size) {
        int limit = getMaxTextureSize();
        if (size >= limit) {
            return limit;
        }
        int fitted = Integer.highestOneBit(Math.max(size, 1));
        return fitted < size ? fitted * 2 : fitted;
    }
}
