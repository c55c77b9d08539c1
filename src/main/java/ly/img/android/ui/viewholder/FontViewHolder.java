/*
 * Shows one font entry in a data-source list. The preview text is drawn in the font's typeface,
 * and the label shows the font title. The showPreviewText constructor flag chooses between the
 * shared FontConfig.previewText and the fixed sample Ag.
 */
package ly.img.android.ui.viewholder;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import ly.img.android.R;
import ly.img.android.sdk.models.config.FontConfig;
import ly.img.android.ui.adapter.DataSourceListAdapter;

public class FontViewHolder extends DataSourceListAdapter.DataSourceViewHolder implements View.OnClickListener {
    @NonNull
    private final TextView previewText;
    @NonNull
    private final TextView label;
    private final View contentHolder;
    private boolean showPreviewText = false;

    @Override
    @SuppressLint("SetTextI18n")
    protected void bind(@NonNull Object bindDataObject) {
        // The bind data must be a FontConfig.FontBindData; any other type fails the cast.
        bindData((FontConfig.FontBindData) bindDataObject);
    }

    public FontViewHolder(@NonNull View itemView, boolean showPreviewText) {
        super(itemView);
        contentHolder = itemView.findViewById(R.id.contentHolder);
        previewText = (TextView) itemView.findViewById(R.id.text);
        label = (TextView) itemView.findViewById(R.id.label);
        this.showPreviewText = showPreviewText;
        contentHolder.setOnClickListener(this);
    }

    @Override
    public void setSelected(boolean isSelected) {
        contentHolder.setSelected(isSelected);
    }

    @Override
    public void onClick(View view) {
        // Unlike the other list holders in this package, this one dispatches the selection before
        // the item click.
        dispatchSelection();
        dispatchOnItemClick();
    }

    @SuppressLint("SetTextI18n")
    protected void bindData(@NonNull FontConfig.FontBindData bindData) {
        // The typeface is set on every bind, so a recycled holder never keeps the previous font.
        this.previewText.setTypeface(bindData.fontConfig.getTypeface());

        if (showPreviewText) {
            previewText.setText(FontConfig.previewText);
        } else {
            previewText.setText("Ag");
        }

        this.label.setText(bindData.fontConfig.getTitle());
    }
}
