package com.valvavan.skydroid.preview.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valvavan.skydroid.data.DocumentItem;

/**
 * Adapter for the {@link LollipopPdfPageView} list: one row per page of the PDF, each rendered
 * locally by the {@link PdfRenderer}.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentPdfPagePreviewAdapter extends BaseAdapter {

    private final Context context;
    private final PdfRenderer pdfRenderer;
    private final DocumentItem documentItem;
    private final int displayMode;

    public DocumentPdfPagePreviewAdapter(Context context, PdfRenderer pdfRenderer, DocumentItem documentItem, int displayMode) {
        this.context = context;
        this.pdfRenderer = pdfRenderer;
        this.documentItem = documentItem;
        this.displayMode = displayMode;
    }

    @Override
    public int getCount() {
        return pdfRenderer.getPageCount();
    }

    @Override
    public boolean isEnabled(int position) {
        // Page rows cannot be selected or clicked.
        return false;
    }

    @Override
    public Object getItem(int position) {
        // Rows are bound by position alone.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rendered again for the new position.
        DocumentPdfListItemView item = (DocumentPdfListItemView) convertView;
        if (item == null) {
            item = new DocumentPdfListItemView(context, displayMode, documentItem);
        }
        item.renderPage(pdfRenderer, position);
        return item;
    }
}
