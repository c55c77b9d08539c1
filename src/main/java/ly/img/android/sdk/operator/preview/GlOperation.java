/*
 * Base class for a single GL pipeline step that turns an input texture into an output texture.
 * process runs initialize lazily, and marks the step for both recreate and redraw whenever the
 * input's texture id or timestamp changes. It then calls applyEffect, which subclasses implement
 * using isRecreateRequired, isRedrawNeeded, clearRecreate and finishRedraw. invalidate can be
 * called from any thread and notifies the callback. If it arrives while a redraw is still pending,
 * finishRedraw triggers one more invalidate, so a change made during drawing is not lost.
 */
package ly.img.android.sdk.operator.preview;

import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ly.img.android.opengl.canvas.GlObject;
import ly.img.android.opengl.textures.GlTexture;
import ly.img.android.sdk.models.state.manager.StateHandler;

public abstract class GlOperation extends GlObject {
    protected int width;
    protected int height;
    protected boolean needsInit = true;

    private volatile boolean needsRedraw = true;
    private volatile boolean redrawRequested = true;
    private volatile boolean needsRecreate = true;
    private Callback callback;
    /**
     * Starts at -1, so the first process call always counts as a new input, even for a null
     * texture, which maps to id 0.
     */
    private int lastTextureId = -1;
    private long lastTextureStamp = -1;

    protected GlOperation() {
        super();
    }

    @Override
    public void onRelease() {
        callback = null;
        // The next process call runs initialize again, so GL objects are rebuilt after a release.
        needsInit = true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public GlTexture process(@Nullable GlTexture last) {
        if (needsInit) {
            initialize();
            needsInit = false;
        }

        int newTexId = last == null ? 0 : last.getTextureId();

        long newTexStamp = last == null ? 0 : last.getTimestamp();

        if (lastTextureStamp != newTexStamp || lastTextureId != newTexId) {
            needsRecreate = true;
            needsRedraw = true;
        }
        lastTextureId = newTexId;
        lastTextureStamp = newTexStamp;

        GlTexture next = applyEffect(last);
        // The output inherits the input's transformation only when it has none of its own.
        if (next != null && last != null && next.getTransformation() == null) {
            next.setTransformation(last.getTransformation());
        }
        return next;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Init and setup textures.
     */
    protected abstract void initialize();

    /**
     * Applies the effect to the given base texture.
     *
     * @param baseTexture {@link GlTexture}
     * @return the resulting texture, may be null
     */
    @Nullable
    protected abstract GlTexture applyEffect(GlTexture baseTexture);

    /**
     * Binds the operation to the states of the given handler.
     *
     * @param stateHandler {@link StateHandler}
     */
    public abstract void bindState(StateHandler stateHandler);

    @AnyThread
    public void invalidate() {
        // If a redraw is already pending, this records that another one was asked for. The flag
        // starts true, so the first finishRedraw always invalidates once more.
        redrawRequested |= needsRedraw;
        needsRedraw = true;
        Callback callback = this.callback;
        if (callback != null) {
            callback.onOperationChanged(this);
        }
    }

    public boolean isRedrawNeeded() {
        return needsRedraw;
    }

    public boolean isRecreateRequired() {
        return needsRecreate;
    }

    public void finishRedraw() {
        needsRedraw = false;
        // Clears the request before calling invalidate; otherwise invalidate would set it again
        // and finishRedraw would keep rescheduling.
        if (redrawRequested) {
            redrawRequested = false;
            invalidate();
        }
    }

    public void clearRecreate() {
        needsRecreate = false;
    }

    @NonNull
    @Override
    public String toString() {
        return "Operation{" +
                "id=" + this.getClass().getName() +
                '}';
    }

    public interface Callback {
        void onOperationChanged(GlOperation operation);
    }
}
