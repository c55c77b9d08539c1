/*
 * Shows a PDF document as a zoomable, scrolling list of pages on Lollipop and later. When attached
 * without an adapter, it downloads the payload to a file on the download executor, opens a
 * PdfRenderer on it, gives the list a DocumentPdfPagePreviewAdapter and notifies loadedCallback.
 * On detach it saves the first visible position, drops the adapter and closes the renderer, so
 * reattaching downloads again and restores the position through setSelection. A null adapter is
 * the shared sign of "not loaded", checked both on attach and when the download finishes.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.AbsListView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.ZoomableListView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import valvavan.core.UpException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopPdfPageView extends AbstractContentPageView {
	private static final String TAG = LollipopPdfPageView.class.getSimpleName();

	private ZoomableListView listView;
	private PdfRenderer pdfRenderer;
	/**
	 * This is the first visible list position, saved on detach and applied after the next load. It
	 * is 0 before any detach, so the first load starts at the first page.
	 */
	private int scrollPosition = 0;
	private Context context;
	private int pageIndex;
	private DocumentItem documentItem;
	private final ContainerPageView.PageViewLoadedCallback loadedCallback;
	/**
	 * This is the header row height plus tiny padding; for example, a 48 px row and 4 px of
	 * padding give 52 px of top space.
	 */
	private int topPadding;

	public LollipopPdfPageView(Context context, int pageIndex, DocumentItem documentItem, ContainerPageView.PageViewLoadedCallback viewLoadedCallback) {
		super(context);
		this.context = context;
		this.pageIndex = pageIndex;
		this.documentItem = documentItem;
		this.loadedCallback = viewLoadedCallback;
		topPadding = getResources().getDimensionPixelSize(R.dimen.up_row_height) + getResources().getDimensionPixelSize(R.dimen.tiny_padding);
		setupView();
	}

	protected View setupView() {
		inflate(context, R.layout.preview_multi_page, this);
		listView = (ZoomableListView) findViewById(R.id.previewMultiPageListView);
		// With clipping to padding off, pages scroll through the padding area instead of being cut
		// at its edge.
		listView.setClipToPadding(false);
		return this;
	}

	private int getTopPadding() {
		return topPadding;
	}

	/**
	 * Each call starts a new download and replaces the list's scroll listener.
	 */
	public void loadPdf() {
		new SkydroidAsyncTask() {
			@Override
			protected Object doInBackgroundWithValvavan(SkydroidValvavan skydroidValvavan, Object[] params) throws UpException {
				return downloadPayload(skydroidValvavan, (Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				openRenderer((Uri) result);
			}

			protected Uri downloadPayload(SkydroidValvavan skydroidValvavan, Void... params) throws UpException {
				try {
					// Downloads the payload to a local file and returns its URI; any failure is
					// rethrown as UpException.
					return new PayloadDownloader(LollipopPdfPageView.this.getContext(), documentItem).downloadPayloadToFile(skydroidValvavan, PayloadDownloader.UriType.FILE, null);
				} catch (Exception e) {
					throw new UpException(e);
				}
			}

			protected void openRenderer(final Uri uri) {

				// If the download gives no file, no adapter is set and loadedCallback is not
				// called. Neither happens for a view detached meanwhile (it downloads again when
				// reattached) or one that already shows a renderer from an earlier download.
				if (LollipopPdfPageView.this.getContext() != null && uri != null
						&& LollipopPdfPageView.this.isAttachedToWindow() && listView.getAdapter() == null) {
					try {
						// Opens the downloaded file read-only; the renderer built on this
						// descriptor is closed in onDetachedFromWindow.
						final ParcelFileDescriptor pdfDescriptor = ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
						pdfRenderer = new PdfRenderer(pdfDescriptor);
						listView.setAdapter(new DocumentPdfPagePreviewAdapter(LollipopPdfPageView.this.context, pdfRenderer, documentItem, pageIndex));
						// Restores the position saved at the last detach, or 0 on the first load.
						listView.setSelection(scrollPosition);
						if(loadedCallback != null) {
							loadedCallback.onPageLoaded();
						}
					} catch (FileNotFoundException e) {
						UpLog.debug(TAG, "File not found", e);
					} catch (IOException e) {
						UpLog.debug(TAG, "IOException", e);
					}
				}
			}
		}.executeOnExecutor(SkydroidExecutors.getDownloadExecutor(), new Void[0]);

		// Restores the top padding once the first page reaches it
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Acts only while the first page is visible, and only once the list has a child
				// laid out.
				if (firstVisibleItem == 0) {

					final View firstChild = absListView.getChildAt(0);

					if (firstChild == null) {
						return;
					}

					if (absListView.getPaddingTop() != topPadding) {
						// For example, with topPadding at 52 and the current padding at 0, the
						// padding is reset to 52 once the first page's top is at 52 or less; a
						// child whose top is lower than that leaves the padding unchanged.
						if (firstChild.getTop() <= topPadding) {
							absListView.setPadding(absListView.getPaddingLeft(), topPadding, absListView.getPaddingRight(), absListView.getPaddingBottom());
						}
					}
				}
			}

		});

	}

    @Override
    public List<Animator> createAnimators(float translationPercentX, float translationPercentY) {
        // This view has no animators; it returns a new empty list.
        return Lists.newArrayList();
    }

    @Override
	protected void updatePadding() {

		listView.setClipChildren(false);
		final int vPadding = getResources().getDimensionPixelSize(R.dimen.tiny_padding);
		// With no software nav bar, only the top inset and the tiny bottom padding apply.
		switch (DisplayHelper.getInstance().getSoftwareNavLocation(getContext())) {

			case NONE:
				listView.setPadding(0, getTopPadding(), 0, vPadding);
				break;
			case RIGHT:
				// On the right or left side, the navigation bar width becomes that side's padding
				// while the top keeps the header inset.
				listView.setPadding(0, getTopPadding(), DisplayHelper.getInstance().getNavigationBarWidth(getContext()), vPadding);
				break;
			case LEFT:
				listView.setPadding(DisplayHelper.getInstance().getNavigationBarWidth(getContext()), getTopPadding(), 0, vPadding);
				break;
			case BOTTOM:
				// For example, 4 px of tiny padding and a 96 px navigation bar give 100 px of
				// bottom padding.
				listView.setPadding(0,getTopPadding(), 0, vPadding + DisplayHelper.getInstance().getNavigationBarHeight(getContext()));
				break;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A non-null adapter means the pages are still loaded, so no new download starts.
		if (listView.getAdapter() == null) {
			loadPdf();
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (listView != null) {
			// The position is read before the adapter is cleared, while the list still holds its
			// pages.
			scrollPosition = listView.getFirstVisiblePosition();
			listView.setAdapter(null);
		}
		if (pdfRenderer != null) {
			// The renderer opened in openRenderer is closed here; the field is then set to null so
			// no closed renderer stays referenced until the next load.
			pdfRenderer.close();
			pdfRenderer = null;
		}
	}

	@Override
	protected boolean isContentZoomed() {
		// Zoom state is held by the list, so the page reports and resets zoom through it.
		return listView.isZoomed();
	}

	@Override
	protected void resetContentZoom() {
		listView.resetZoom();
	}

	@Override
	public void setCustomPivot(float dx, float dy) {
		// No op
	}

	@Override
	public void setChildrenTouchEnabled(boolean enabled) {
		// No op
	}
}
