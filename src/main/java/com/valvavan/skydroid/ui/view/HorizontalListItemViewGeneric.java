/*
 * Tile for a horizontal list that shows one document's thumbnail at a fixed height, with a width
 * derived from the item. initViews wires click and long click on a main clickable view once, and
 * those handlers read the item and position fields at event time, so they report whatever bind
 * stored last. bind sizes the image, picks a scale type, marks selection from SelectionHelper,
 * hides the title and starts the thumbnail load. Subclasses can change the layout, the clickable
 * view and the loading step through the protected hooks.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

/**
 * Base class for an item in a horizontal list view.
 */
public class HorizontalListItemViewGeneric extends FrameLayout {

    private SelectionHelper.ClusterAdapterItemClickListener clickListener;
    private TextView titleView;
    private ImageView imageView;
    private DocumentItem item;
    private int position;
    private int itemHeight;

    /**
     * itemHeight is the pixel height of every tile; each item's width is computed from it in bind.
     */
    public HorizontalListItemViewGeneric(Context context, SelectionHelper.ClusterAdapterItemClickListener listener, int itemHeight) {
        super(context);
        clickListener = listener;
        this.itemHeight = itemHeight;
        initViews();
    }

    protected int getLayoutResId() {
        return R.layout.view_horizontal_list_item;
    }

    /**
     * Returning zero or a negative id makes the whole tile the click target instead of a child
     * view.
     */
    protected int getMainClickableViewResId() {
        return R.id.listItemImage;
    }

    private void initViews() {
        inflate(getContext(), getLayoutResId(), this);
        imageView = (ImageView) findViewById(R.id.listItemImage);
        titleView = (TextView) findViewById(R.id.listItemTitle);

        int mainClickableViewResId = getMainClickableViewResId();
        View mainClickableView;
        if (mainClickableViewResId > 0) {
            mainClickableView = findViewById(mainClickableViewResId);
        } else {
            mainClickableView = this;
        }

        mainClickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onClusterItemClick(imageView, position, item);
                }
            }
        });

        // Consumes every long click, with or without a listener, so a long press does not also
        // fire the click handler.
        mainClickableView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (clickListener != null) {
                    clickListener.onClusterItemLongClick(imageView, position, item);
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * Binds this view to the provided document item. The position is also passed in, as it can
     * affect display behavior.
     */
    public final void bind(DocumentItem item, int position) {
        this.item = item;
        this.position = position;
        setTag(R.id.listItemImage, item);
        getContext().getResources().getDimensionPixelSize(R.dimen.textsize_normal);

        // Width is derived from the item at this height; a width equal to itemHeight means a
        // square tile.
        int width = DocumentItemHelper.getIconWidthForGivenHeight(
                item, itemHeight);

        // Special handling for square tile
        if (width == itemHeight) {
            // Square tiles crop to fill the cell; any other width stretches the image into the
            // computed box with FIT_XY.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = itemHeight;
        imageView.setLayoutParams(lp);

        // An item counts as selected only while selection mode is on, so entries left in
        // SelectionHelper do not highlight tiles outside that mode.
        boolean isSelected = SelectionHelper.getInstance().isSelectionEnabled()
                && SelectionHelper.getInstance().containsItem(item);
        imageView.setSelected(isSelected);

        titleView.setVisibility(View.GONE);

        // Set on every bind; with the default main clickable view this replaces the listener from
        // initViews, since both target the same listItemImage view and do the same thing.
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClusterItemClick(imageView, position, item);
                }
            }
        });

        loadImage(imageView, item);
    }

    /** Load the image for this view. */
    protected void loadImage(ImageView imageView, DocumentItem item) {
        // Shows the placeholder background while loading and registers no load listener.
        SkydroidImageLoader.getInstance()
                .loadThumbnailWithoutListener(imageView, item, R.drawable.placeholder_background);
    }

    /** @return the document item backing this view. */
    protected final DocumentItem getDataItem() {
        return item;
    }

}
