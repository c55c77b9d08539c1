package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/*
 * Stand-in for the photo-editor SDK's DraggableExpandView (the SDK core is not served).
 * A panel part that opens to its full content (expand) or closes (collapse).
 */
public class DraggableExpandView extends FrameLayout {
    private boolean expanded = false;
    private boolean fullSize = false;

    public DraggableExpandView(Context context) {
        this(context, null);
    }

    public DraggableExpandView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void expand() {
        expanded = true;
        setVisibility(VISIBLE);
        applySize();
    }

    public void collapse() {
        expanded = false;
        setVisibility(GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /** Whether the opened view takes the full height of its parent. */
    public void setFullSize(boolean fullSize) {
        this.fullSize = fullSize;
        applySize();
    }

    private void applySize() {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = fullSize ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }
    }
}
