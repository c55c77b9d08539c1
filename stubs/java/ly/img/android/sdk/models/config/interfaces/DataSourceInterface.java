package ly.img.android.sdk.models.config.interfaces;

import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import ly.img.android.ui.adapter.DataSourceListAdapter;

/*
 * Stand-in for the photo-editor SDK's DataSourceInterface (the SDK core is not served).
 * A config entry shown in a DataSourceListAdapter: its layout, its view holder and the data bound.
 */
public interface DataSourceInterface<T> extends Parcelable {

    @LayoutRes
    int getLayout();

    /** The layout in a vertical (big) list; the normal one unless the entry has another. */
    @LayoutRes
    default int getVerticalLayout() {
        return getLayout();
    }

    boolean isSelectable();

    @NonNull
    Object generateBindData();

    @Nullable
    Object generateOptionalBindData();

    @NonNull
    DataSourceListAdapter.DataSourceViewHolder<T> createViewHolder(@NonNull View view, boolean isPrimary);
}
