/*
 * Row view for one document: it inflates its own layout, shows the file name without extension and
 * the file type, loads a thumbnail into a BlurrableImageView, and swaps its background to show
 * selection. DocumentsListAdapter calls setDocumentItem and then updateSelection on each bind,
 * while the expandable-row methods supply the collapsed height and detach the image's click
 * handler.
 */
package com.valvavan.skydroid.documents.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.ExpandableCardAdapter;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

public class DocumentListItemView extends LinearLayout implements ExpandableCardAdapter.ICustomExpandableListRow {

    private DocumentItem item;
    private BlurrableImageView imageView;
    private UpTextView titleView;
    private UpTextView subTitleView;
    private LinearLayout selector;

    public DocumentListItemView(Context context) {
        this(context, null);
    }

    public DocumentListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors end here with null attributes and style 0. The child lookups must
     * follow inflate, which adds the layout's children to this view.
     */
    public DocumentListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflate(context, R.layout.document_list_item_view_v2, this);
        selector = (LinearLayout) findViewById(R.id.selector);
        imageView = (BlurrableImageView) findViewById(R.id.listItemImage);
        titleView = (UpTextView) findViewById(R.id.listItemTitle);
        subTitleView = (UpTextView) findViewById(R.id.listItemSubTitle);
        setOrientation(VERTICAL);
        // A row spans the list's width.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDocumentItem(DocumentItem item) {

        // Rebinding the same instance skips resetting the text and reloading the thumbnail.
        if (this.item == item) {
            return;
        }

        this.item = item;
        titleView.setText(item.getFilenameNoExtension());
        subTitleView.setText(item.getFileTypeString());

        SkydroidImageLoader.getInstance().loadThumbnail(imageView, item, 0, null);
    }

    public void updateSelection(boolean selected) {

        if (item != null) {
            // Tags the image with the item's hash code as a string; nothing is tagged before an
            // item has been set.
            imageView.setCustomTag(String.valueOf(item.hashCode()));
        }
        imageView.setSelected(selected);

        // Selected rows get a flat light gray color; unselected rows get the main_selector
        // drawable back, which replaces that color.
        if (selected) {
            selector.setBackgroundColor(getContext().getResources().getColor(R.color.light_gray));
        } else {
            selector.setBackground(getContext().getResources().getDrawable(R.drawable.main_selector));
        }
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public int getCollapsedHeight() {
        return getResources().getDimensionPixelSize(R.dimen.list_item_expandable_row_height);
    }

    @Override
    public void prepareCollapse() {
        // While collapsed, the image has no click handler and is not clickable; the adapter sets a
        // listener again on the next bind.
        getImageView().setOnClickListener(null);
        getImageView().setClickable(false);
    }
}
