/*
 * Exposes a result bitmap, its byte count, and a way to recycle it.
 */
package ly.img.android.sdk.models.chunk;

import android.graphics.Bitmap;

public interface SourceRequestAnswerI {
    Bitmap getBitmap();

    void recycle();

    int getByteCount();
}
