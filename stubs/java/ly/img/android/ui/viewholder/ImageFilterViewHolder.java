package ly.img.android.ui.viewholder;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import ly.img.android.PESDK;
import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.state.FilterSettings;
import ly.img.android.ui.adapter.DataSourceListAdapter;

/*
 * Stand-in for the photo-editor SDK's ImageFilterViewHolder (the SDK core is not served).
 * A filter entry: its name and, while selected, the filter intensity.
 */
public class ImageFilterViewHolder extends DataSourceListAdapter.DataSourceViewHolder<AbstractConfig.BindData> implements View.OnClickListener {
    private final TextView label;
    private final TextView value;
    private boolean selected = false;

    public ImageFilterViewHolder(@NonNull View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.label);
        value = (TextView) itemView.findViewById(R.id.value);
        itemView.setOnClickListener(this);
    }

    @Override
    protected void bind(AbstractConfig.BindData bindData) {
        if (label != null) {
            label.setText(bindData.config.getName());
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        itemView.setSelected(selected);
        if (value != null) {
            value.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the filter intensity in percent. */
    public void updateIntensityText(FilterSettings settings) {
        if (value != null) {
            value.setText(PESDK.getAppResource().getString(R.string.imgly_color_filter_value, Math.round(settings.getIntensity() * 100)));
        }
    }

    @Override
    public void onClick(View view) {
        dispatchOnItemClick();
        dispatchSelection();
    }
}
