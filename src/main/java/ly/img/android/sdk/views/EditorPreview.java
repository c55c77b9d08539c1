/*
 * A LayerView that attaches itself to previewState when constructed and, on each size change,
 * passes its on-screen position and new size to previewState before calling
 * notifyPreviewRectChanged.
 */
package ly.img.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;

public class EditorPreview extends LayerView {
    public EditorPreview(Context context) {
        this(context, null);
    }

    public EditorPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreview();
    }

    public void initPreview() {
        previewState.attachPreview();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);

        // getLocationOnScreen gives screen coordinates, so the rect is not relative to the parent
        // view.
        int[] location = new int[2];
        getLocationOnScreen(location);

        previewState.setPreviewRect(location[0], location[1], w, h);
        previewState.notifyPreviewRectChanged();
    }
}
