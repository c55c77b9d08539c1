package ly.img.android.ui.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import ly.img.android.ui.adapter.DataSourceListAdapter;

/*
 * Stand-in for the photo-editor SDK's HorizontalListView (the SDK core is not served).
 * A horizontal RecyclerView of a DataSourceListAdapter's entries.
 */
public class HorizontalListView extends RecyclerView {

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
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
