/*
 * Renders one PDF page directly into a screen-wide bitmap and shows it in an image view with a
 * progress indicator. renderPage opens the page on the given renderer, sizes the bitmap from the
 * page's aspect ratio, renders the page, closes it and resizes the image view to match. The bitmap
 * is kept between calls and reused while its size is unchanged; a configuration change drops it so
 * the next render allocates a new one.
 */
package com.valvavan.skydroid.preview.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.view.SkydroidProgressView;
import com.valvavan.util.Preconditions;

/**
 * PdfRenderer became available in Lollipop (API 21), which this annotation declares as the target
 * level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentPdfListItemView extends FrameLayout {

    private final Context context;
    private final DocumentItem documentItem;
    private final int displayMode;

    private int cachedWidth;
    private int cachedHeight;
    /**
     * Reused across renderPage calls while the width and height stay the same, and dropped on a
     * configuration change.
     */
    private Bitmap cachedBitmap;


    private final ImageView imageView;
    private final SkydroidProgressView progressView;

    public DocumentPdfListItemView(Context context, int displayMode, DocumentItem documentItem) {
        super(context);
        this.context = context;
        Preconditions.checkNotNull(documentItem);
        this.documentItem = documentItem;
        this.displayMode = displayMode;
        
        inflate(getContext(), R.layout.preview_multi_page_list_item, this);
        imageView = (ImageView) findViewById(R.id.previewMultiPageListItemImageView);
        progressView = (SkydroidProgressView) findViewById(R.id.previewMultiPageProgress);
        setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.normal_padding));
        setForegroundGravity(Gravity.CENTER_HORIZONTAL);
    }
    
    public void renderPage(PdfRenderer renderer, int pageIndex) {
        progressView.setVisibility(VISIBLE);
        PdfRenderer.Page page = renderer.openPage(pageIndex);
        float aspectRatio = (float) page.getWidth() / (float) page.getHeight();
        int screenWidth = DisplayHelper.getInstance().getScreenSize(context).x;
        // A 612 x 792 page has an aspect ratio of about 0.773, so a screen 1080 px wide gives a
        // height of 1397 px after truncation.
        int screenHeight = (int)(screenWidth / aspectRatio);
        if (cachedWidth != screenWidth || cachedHeight != screenHeight
                || cachedBitmap == null) {
            cachedWidth = screenWidth;
            cachedHeight = screenHeight;
            // PdfRenderer renders only into ARGB_8888 bitmaps.
            cachedBitmap = Bitmap.createBitmap(screenWidth, screenHeight,
                    Bitmap.Config.ARGB_8888);
        } else {
            // A reused bitmap still holds the previous page's pixels, so it is cleared to white
            // before rendering.
            cachedBitmap.eraseColor(getResources().getColor(R.color.white));
        }
        page.render(cachedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The renderer allows only one open page at a time, so the page is closed before returning
        // to leave the renderer ready for the next page.
        page.close();
        progressView.setVisibility(GONE);
        // When the bitmap is reused, the same object is set again; it has already been redrawn in
        // place.
        imageView.setImageBitmap(cachedBitmap);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        imageView.setLayoutParams(params);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen width can change with the configuration, so clearing the bitmap forces a
        // fresh allocation at the next render.
        cachedBitmap = null;
    }
}
