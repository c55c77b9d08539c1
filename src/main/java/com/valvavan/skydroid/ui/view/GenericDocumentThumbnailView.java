package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

/**
 * Generic view to display a thumbnail image (e.g. photo or video thumbnail)
 */
public class GenericDocumentThumbnailView extends FrameLayout {

    private final int overlayTextSize;
    private final int placeholderResId;
    private ImageView imageView;
    private DocumentItem boundItem;
    private int boundPosition;
    private int thumbnailSize;


    public GenericDocumentThumbnailView(Context context, int thumbnailSize, @DrawableRes int placeholderResId) {
        this(context, null, thumbnailSize, placeholderResId);
    }

    public GenericDocumentThumbnailView(Context context, AttributeSet attrs,
            int thumbnailSize, @DrawableRes int placeholderResId) {
        this(context, attrs, 0, thumbnailSize, placeholderResId);
    }

    public GenericDocumentThumbnailView(Context context, AttributeSet attrs,
            int defStyleAttr, int thumbnailSize, @DrawableRes int placeholderResId) {
        super(context, attrs, defStyleAttr);
        this.thumbnailSize = thumbnailSize;
        overlayTextSize = getContext().getResources().getDimensionPixelSize(R.dimen.textsize_tiniest);
        this.placeholderResId = placeholderResId;
        // getLayoutResId runs inside this constructor, so an override must not rely on subclass
        // fields, which are not yet assigned.
        inflate(getContext(), getLayoutResId(), this);

        imageView = (ImageView) findViewById(R.id.listItemImage);
        // Adds 2 dp of right padding; the other sides stay 0.
        setPadding(0, 0, DisplayHelper.getInstance().dpToPx(getContext(), 2), 0);
    }

    /**
     * The width follows from the item for the fixed thumbnail height; the height never depends on
     * the item here.
     */
    protected int getIconWidth(DocumentItem item) {
        return DocumentItemHelper.getIconWidthForGivenHeight(item, thumbnailSize);
    }

    /**
     * @return the height of the cell for the given data item.
     */
    protected int getIconHeight(DocumentItem item) {
        return thumbnailSize;
    }

    protected int getOverlayTextSize() {
        return overlayTextSize;
    }

    /**
     * Returns the image view rendering the image.
     */
    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Binds this view to the provided document item. The position is also passed in, as it can
     * affect display behavior.
     */
    public void bind(DocumentItem data, int position) {
        bindWithListener(data, position, null);
    }

    /**
     * Binds this view to the provided document item. The position is also passed in, as it can
     * affect display behavior. The provided listener is passed on to the image loader.
     */
    public void bindWithListener(DocumentItem data, int position,
            @Nullable SkydroidImageLoader.OnThumbnailLoadedListener listener) {
        // Rebinding the same instance does nothing, even at a new position. The check compares
        // references.
        if (boundItem == data) {
            return;
        }
        // The old bitmap is cleared only when the position changes. At the same position it stays
        // until the loader replaces it.
        if (boundPosition != position) {
            imageView.setImageBitmap(null);
        }
        boundItem = data;
        boundPosition = position;

        // Lets code holding the view find its item under the listItemImage key.
        setTag(R.id.listItemImage, data);

        // Always set image width and height
        int width = getIconWidth(data);
        int height = getIconHeight(data);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        imageView.setLayoutParams(lp);

        // Shown as selected only while selection mode is on and the item is in the selection.
        boolean isSelected = SelectionHelper.getInstance().isSelectionEnabled()
                && SelectionHelper.getInstance().containsItem(data);
        imageView.setSelected(isSelected);

        loadThumbnail(imageView, data, listener);
    }


    protected void loadThumbnail(ImageView imageView, DocumentItem data,
            SkydroidImageLoader.OnThumbnailLoadedListener listener) {
        // Loading is skipped entirely when the image view has no context, so the placeholder is
        // not set either.
        if (imageView.getContext() == null) {
            return;   // Avoid crash if context is null
        }
        SkydroidImageLoader.getInstance().loadThumbnail(
                imageView, data, placeholderResId, listener);
    }

    protected int getLayoutResId() {
        return R.layout.view_generic_thumbnail_view;
    }


}
