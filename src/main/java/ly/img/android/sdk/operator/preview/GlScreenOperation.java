/*
 * Base class for operations that draw to the screen. When background is true, drawOperation draws
 * straight to the currently bound target. Otherwise it draws into a private framebuffer that is
 * created at the operation's size and reallocated whenever the size changes. processScreen must be
 * used instead of process, because it sets the mode before applyEffect reads it.
 */
package ly.img.android.sdk.operator.preview;

import android.opengl.GLES20;
import android.support.annotation.Nullable;

import ly.img.android.opengl.textures.GlFrameBufferTexture;
import ly.img.android.opengl.textures.GlTexture;

public abstract class GlScreenOperation extends GlOperation {
    private GlFrameBufferTexture screenBuffer;
    private boolean directDraw;
    private int bufferWidth;
    private int bufferHeight;

    @Nullable
    @Override
    protected final GlTexture applyEffect(GlTexture baseTexture) {
        // In direct mode no buffer is passed, so drawOperation draws into whatever target is bound
        // and usually returns null.
        if (directDraw) {
            return drawOperation(baseTexture, false, null);
        } else {
            // A buffer at the operation's size is allocated when none exists or the size changed.
            if (screenBuffer == null || bufferWidth != width || bufferHeight != height) {
                screenBuffer = new GlFrameBufferTexture(width, height);
                screenBuffer.setFilterAndWrap(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE);
                bufferWidth = width;
                bufferHeight = height;
            }
            return drawOperation(baseTexture, true, screenBuffer);
        }
    }

    @Nullable
    protected abstract GlTexture drawOperation(
            GlTexture base, boolean drawToBuffer, GlFrameBufferTexture screenBuffer);

    public GlTexture processScreen(GlTexture last, boolean background) {
        // Stores the flag first, because process calls applyEffect, which chooses between direct
        // and buffered drawing.
        directDraw = background;

        return super.process(last);
    }
}
