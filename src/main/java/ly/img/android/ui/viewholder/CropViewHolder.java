/*
 * Shows one crop-aspect entry in a data-source list with an optional label. It sizes the content
 * holder to hint at the entry's aspect ratio. The width is computed from the height already in the
 * layout params, so that height acts as the base size for every fixed-aspect entry.
 */
package ly.img.android.ui.viewholder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.sdk.models.config.CropAspectConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;

/**
 * View holder for crop aspect items.
 */
public class CropViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {
    public final View contentHolder;
    private final @Nullable
    TextView label;

    @Override
    protected void bind(@NonNull Object bindDataObject) {
        bindData((AbstractConfig.BindData) bindDataObject);
    }

    public CropViewHolder(@NonNull View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.label);
        contentHolder = itemView.findViewById(R.id.contentHolder);

        contentHolder.setOnClickListener(this);
    }

    @Override
    public void setSelected(boolean isSelected) {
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
        if(contentHolder != null) {
            CropAspectConfig crop = (CropAspectConfig) bindData.config;
            // Free-crop entries have no fixed aspect, so their layout params are left as they are.
            if(!crop.isFreeCrop()) {
                RelativeLayout.LayoutParams relLayoutParams = (RelativeLayout.LayoutParams) contentHolder.getLayoutParams();

                // width = height * ratio^(2/3)
                double ratio = crop.getAspect().doubleValue();
                // A ratio divided by its cube root equals ratio^(2/3), which grows more slowly
                // than the ratio itself. Example: 16:9 gives 1.778 / 1.211 ≈ 1.468, so a height of
                // 100 px yields a rounded width of 147 px.
                double widthFactor = ratio / Math.cbrt(ratio);
                relLayoutParams.width = (int) Math.round(widthFactor * relLayoutParams.height);

                contentHolder.setLayoutParams(relLayoutParams);
            }
        }
    }
}
