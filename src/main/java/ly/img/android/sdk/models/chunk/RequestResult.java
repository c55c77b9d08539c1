package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import ly.img.android.PESDK;

/**
 * RequestResult contains the result of a render task request
 */
public class RequestResult implements RequestResultI, SourceRequestAnswerI {
    /**
     * Reset to false whenever a new bitmap is set
     */
    private boolean dirty = false;

    /**
     * Set only by markReleased and never reset in this class.
     */
    private boolean released = false;

    /**
     * Represent the stored bitmap result
     */
    private Bitmap bitmap = null;

    /**
     * RenderScript context of the app
     */
    private final RenderScript renderScript;

    /**
     * Create a new empty RequestResult
     */
    public RequestResult() {
        // Get the render script reference
        renderScript = PESDK.getAppRsContext();
    }

    /**
     * @see RequestResultI#setBitmap(Bitmap)
     */
    @Override
    public void setBitmap(Bitmap bitmap) {
        // Set dirty to false
        dirty = false;
        // Replaces the reference without recycling the previous bitmap.
        this.bitmap = bitmap;
    }

    /**
     * @see SourceRequestAnswerI#getBitmap()
     */
    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @see RequestResultI#recycle()
     */
    @Override
    public void recycle() {
        // Recycles the bitmap but keeps the reference, so getBitmap still returns it. This does
        // not set released.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RequestResult that = (RequestResult) o;

        // released is not part of equality or of hashCode.
        if (dirty != that.dirty) return false;
        return bitmap != null ? bitmap.equals(that.bitmap) : that.bitmap == null;

    }

    /**
     * @see Object#hashCode()
     */
    @Override
    public int hashCode() {
        int result = bitmap != null ? bitmap.hashCode() : 0;
        result = 31 * result + (dirty ? 1 : 0);
        return result;
    }

    @Override
    public int getByteCount() {
        // Reports 0 when no bitmap is set.
        if (bitmap != null) {
            return bitmap.getByteCount();
        }
        return 0;
    }

    @Override
    public void markReleased() {
        this.released = true;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public SourceRequestAnswerI asSourceAnswer() {
        return this;
    }
}
