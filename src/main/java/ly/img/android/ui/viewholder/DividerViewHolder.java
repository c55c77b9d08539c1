/*
 * A non-interactive separator row in a data-source list: it binds no data, ignores selection and
 * registers no click listener.
 */
package ly.img.android.ui.viewholder;

import android.support.annotation.NonNull;
import android.view.View;

import ly.img.android.ui.adapter.DataSourceListAdapter;

public class DividerViewHolder extends DataSourceListAdapter.DataSourceViewHolder {
    public DividerViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    protected void bind(Object bindDataObject) {
        // Not Used
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Not needed
    }
}
