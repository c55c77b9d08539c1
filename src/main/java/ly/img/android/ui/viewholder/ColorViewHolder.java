/*
 * Shows one color entry in a data-source list. It has an optional label, a swatch view painted
 * with the config's color, and an option icon that is visible only while the entry is selected.
 * Every child view except contentHolder may be absent from the layout, so each one is null-checked
 * before use.
 */
package ly.img.android.ui.viewholder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.interfaces.ColorConfigInterface;
import ly.img.android.ui.adapter.DataSourceListAdapter;

/**
 * View holder for color items.
 */
public class ColorViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {
    public final View contentHolder;
    private final @Nullable
    TextView label;
    private final @Nullable
    View colorView;

    private final @Nullable
    View optionIcon;

    @Override
    protected void bind(@NonNull Object bindDataObject) {
        bindData((AbstractConfig.BindData) bindDataObject);
    }

    public ColorViewHolder(@NonNull View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.label);
        colorView = itemView.findViewById(R.id.colorView);
        contentHolder = itemView.findViewById(R.id.contentHolder);
        optionIcon = itemView.findViewById(R.id.itemOptionIcon);

        contentHolder.setOnClickListener(this);
    }

    /**
     * When unselected, the option icon is GONE rather than INVISIBLE, so it takes no space in the
     * layout.
     */
    @Override
    public void setSelected(boolean isSelected) {
        if (optionIcon != null) {
            optionIcon.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View view) {
        dispatchOnItemClick();
        dispatchSelection();
    }

    protected void bindData(@NonNull AbstractConfig.BindData bindData) {
        if (this.label != null) {
            this.label.setText(bindData.config.getName());
        }
        if(colorView != null) {
            // The config is cast to ColorConfigInterface only when the layout has a colorView. Any
            // config bound to such a layout must implement that interface, or the cast throws.
            ColorConfigInterface colorConfig = (ColorConfigInterface) bindData.config;
            this.colorView.setBackgroundColor(colorConfig.getColor());
        }
    }
}
