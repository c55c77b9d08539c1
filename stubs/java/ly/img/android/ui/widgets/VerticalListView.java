package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import ly.img.android.ui.adapter.DataSourceListAdapter;

/*
 * Stand-in for the photo-editor SDK's VerticalListView (the SDK core is not served).
 * A vertical RecyclerView of a DataSourceListAdapter's entries.
 */
public class VerticalListView extends RecyclerView {

    public VerticalListView(Context context) {
        this(context, null);
    }

    public VerticalListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    /** Scrolls so the entry is visible. */
    public void scrollToItem(Object entity) {
        if (getAdapter() instanceof DataSourceListAdapter) {
            int index = ((DataSourceListAdapter) getAdapter()).getIndexOf(entity);
            if (index >= 0) {
                smoothScrollToPosition(index);
            }
        }
    }
}
