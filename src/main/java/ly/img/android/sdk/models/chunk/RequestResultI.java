package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;

/**
 * RequestResultI implementations contains the result of a render task request
 */
public interface RequestResultI {

    /**
     * Set a new linked bitmap as result
     *
     * @param bitmap the new linked result
     */
    void setBitmap(Bitmap bitmap);

    /**
     * The result as source answer
     *
     * @return this result seen as {@link SourceRequestAnswerI}
     */
    SourceRequestAnswerI asSourceAnswer();

    /**
     * Call the source release on the bitmap results
     */
    void recycle();

    /**
     * Byte size of the held bitmap. RequestResult reports 0 when none is set.
     */
    int getByteCount();

    /**
     * Only a flag; RequestResult does not recycle the bitmap here.
     */
    void markReleased();

    boolean isReleased();
}
