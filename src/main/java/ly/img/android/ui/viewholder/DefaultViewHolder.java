/*
 * Shows a generic config entry in a data-source list. It has an optional label and an optional
 * ImageSourceView thumbnail. A click on the content holder dispatches an item click and then a
 * selection. Selection is passed only to the content holder, so any visual change comes from that
 * view's own selected state.
 */
package ly.img.android.ui.viewholder;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.AbstractConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;
import ly.img.android.ui.widgets.ImageSourceView;

/**
 * View holder for {@link ly.img.android.sdk.models.config.AbstractConfig} items.
 */
public class DefaultViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {
    public final View contentHolder;
    private final @Nullable
    TextView label;
    private final @Nullable
    ImageSourceView image;

    @Override
    protected void bind(@NonNull Object bindDataObject) {
        bindData((AbstractConfig.BindData) bindDataObject);
    }

    public DefaultViewHolder(@NonNull View itemView) {
        super(itemView);
        label = (TextView) itemView.findViewById(R.id.label);
        image = (ImageSourceView) itemView.findViewById(R.id.image);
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
        if(this.image != null) {
            // A static thumbnail source takes priority over a generated bitmap. Without either,
            // the view is made fully transparent rather than cleared, so it keeps its previous
            // content but hidden. Alpha is reset to 1 in the other branches because a recycled
            // holder may still be transparent.
            if(bindData.config.hasStaticThumbnail()) {
                image.setAlpha(1f);
                image.setImageSource(bindData.config.getThumbnailSource());
            } else if(bindData.thumbnailBitmap != null) {
                image.setAlpha(1f);
                image.setImageBitmap(bindData.thumbnailBitmap);
            } else {
                image.setAlpha(0f);
            }
        }
    }
}
