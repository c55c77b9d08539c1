/*
 * Shows one document page as a screen-wide image with a progress indicator over it. bindPage sizes
 * the image for the screen width, shows the progress view and starts a thumbnail load. One
 * listener hides the progress view whether that load succeeds or fails. The list rebinds the same
 * item to other pages as it recycles views.
 */
package com.valvavan.skydroid.preview.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;
import com.valvavan.skydroid.view.SkydroidProgressView;
import com.valvavan.util.Preconditions;

/**
 * A row of the multi-page document preview list.
 */
public class DocumentMultiPagePreviewListItem extends FrameLayout {

    private final int displayMode;
    private final DocumentItem documentItem;
    private final Context context;
    private final ImageView imageView;
    private final SkydroidProgressView progressView;

    /**
     * One listener per item view, reused across bindPage calls, so any load that finishes for this
     * view hides the progress indicator.
     */
    private SkydroidImageLoader.OnThumbnailLoadedListener thumbnailListener =
            new SkydroidImageLoader.OnThumbnailLoadedListener() {

        @Override
        public void onThumbnailLoaded(ImageView viewToUpdate, Bitmap result) {
            progressView.setVisibility(GONE);
        }

        @Override
        public void onLoadFailed() {
            progressView.setVisibility(GONE);
        }
    };

    public DocumentMultiPagePreviewListItem(Context context, int displayMode, DocumentItem documentItem) {
        super(context);
        this.context = context;
        // Rejected here, before it is stored, because bindPage uses the document item without
        // checking it.
        Preconditions.checkNotNull(documentItem);
        this.documentItem = documentItem;
        this.displayMode = displayMode;
        
        inflate(getContext(), R.layout.preview_multi_page_list_item, this);
        imageView = (ImageView) findViewById(R.id.previewMultiPageListItemImageView);
        progressView = (SkydroidProgressView) findViewById(R.id.previewMultiPageProgress);
        // Bottom padding adds a gap between consecutive pages in the list.
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.normal_padding));
        setForegroundGravity(Gravity.CENTER_HORIZONTAL);
    }
    
    public void bindPage(int pageIndex) {
        int screenWidth = DisplayHelper.getInstance().getScreenSize(context).x;
        // The height is requested for the screen width. Both values go into the image's layout
        // params before loading, so the row already has its final size while the placeholder
        // shows.
        int imageHeight = DocumentItemHelper.getIconHeightForGivenWidth(documentItem, screenWidth);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = screenWidth;
        params.height = imageHeight;
        imageView.setLayoutParams(params);
        
        progressView.setVisibility(VISIBLE);
        // List positions start at 0 but the loader gets pageIndex + 1, so row 0 requests page 1.
        // The placeholder and failure drawables fill the image while the bitmap is pending or when
        // it cannot be loaded.
        SkydroidImageLoader.getInstance().loadThumbnailWithDimensions(
                imageView, documentItem, screenWidth, imageHeight, pageIndex + 1,
                R.drawable.placeholder_background, R.drawable.failure_page_background,
                SkydroidImageLoader.LandscapeDisplay.FILL, thumbnailListener);
    }
    
}
