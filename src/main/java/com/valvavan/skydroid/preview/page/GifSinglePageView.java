/*
 * Shows a single GIF page. The first fade-in request downloads the document payload on the
 * download executor, decodes it into a GifDrawable, stores it and fades it in over the temporary
 * image. If there is no stream or decoding fails, it uses the parent page's own fade-in instead.
 * The gifDrawable field decides which path fadeInPreview takes, so it must be set before the
 * second fadeInPreview call.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.PayloadDownloader;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import valvavan.core.UpException;

public class GifSinglePageView extends MediaSinglePageView {
	public static final String GIF_MIME_TYPE = "image/gif";
	private GifDrawable gifDrawable;

	public GifSinglePageView(final Context context, final int pageIndex, final DocumentItem documentItem) {
		super(context, pageIndex, documentItem);

		// The callback gives the same answers for every touch: the GIF never consumes it, always
		// counts as being at its top and its bottom, and may always start a shrink.
		getPreviewImageView().setOnTouchListener(new PageViewOnTouchListener(getContext(), new PageViewOnTouchListener.ScrollingPageViewCallback() {
			@Override 	public boolean consumesTouch() 	{ return false; }
			@Override 	public boolean canStartShrink() 	{ return true; }
			@Override 	public boolean isAtTop() 		{ return true; }
			@Override 	public boolean isAtBottom() 		{ return true; }
		}));
	}

	@Override
	protected void fadeInPreview() {
		// A stored drawable means the download has already run. When it is null, this is the first
		// call, so the else branch starts the download, and the task's result calls back into this
		// method.
		if (gifDrawable != null) {
			getPreviewImageView().setImageDrawable(gifDrawable);
			getPreviewImageView().setVisibility(View.VISIBLE);

			ObjectAnimator iconFadeInAnimator = ObjectAnimator.ofFloat(getPreviewImageView(), View.ALPHA, 0f, 1f);
			iconFadeInAnimator.setDuration(getAnimDuration());
			iconFadeInAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The temporary image stays under the GIF until the fade ends, so it is hidden
					// only once the GIF is fully opaque.
					getTemporaryImageView().setVisibility(View.GONE);
				}

			});
			iconFadeInAnimator.start();
		} else {
			// The task is sized to the screen width, with the height that DocumentItemHelper gives
			// for this item at that width.
			GetGifPayloadTask getGifPayloadTask = new GetGifPayloadTask(getContext(), getDocumentItem(), getScreenDimens().x, DocumentItemHelper.getIconHeightForGivenWidth(getDocumentItem(), getScreenDimens().x));
			getGifPayloadTask.executeOnExecutor(SkydroidExecutors.getDownloadExecutor(), new Void[0]);
		}
	}

	@Override
	public void onHighDetailRequested() {
		// No-op for gifs
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.view_preview_single_page_gif;
	}

	private GifImageView getPreviewImageView() {
		View view = findViewById(R.id.previewSinglePageImageView);
		if(view instanceof GifImageView) {
            return (GifImageView) view;
        }
		// The layout from getLayoutResId must hold a GifImageView under this id; any other view,
		// or no view, fails here.
		throw new IllegalStateException("GifSinglePageView");
	}

	public void setGifDrawable(GifDrawable gifDrawable) {
		this.gifDrawable = gifDrawable;
	}

	// Downloads the gif payload in the background and decodes it into a GifDrawable
	private final class GetGifPayloadTask extends SkydroidAsyncTask {
		private final Context context;
		/**
		 * The item is held weakly so a pending download does not keep it alive; if it has been
		 * collected, the task returns null and the page uses the fallback.
		 */
		private final WeakReference<DocumentItem> itemRef;
		private final int width;
		private final int height;

		public GetGifPayloadTask(final Context context, final DocumentItem item, final int width, final int height) {
			super();
			this.context = context;
			this.itemRef = new WeakReference<>(item);
			this.width = width;
			this.height = height;
		}

		@Override
		protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] params) throws UpException {
			return downloadPayload(valvavan, (Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			renderGif((InputStream) result);
		}

		@Override
		protected void onPreExecute() {
			setLoaderVisible(true);
		}

		protected InputStream downloadPayload(SkydroidValvavan valvavan, Void... voidList) throws UpException {
			final DocumentItem item = itemRef.get();
			// Returning null here leads renderGif to the parent's fade-in rather than a GIF.
			if (context == null || item == null) {
				return null;
			}
			try {
				return PayloadDownloader.downloadPayload(valvavan, item, null);
			} catch (final Exception e) {
				// Every failure, checked or unchecked, is rethrown as UpException to fit the
				// task's background contract.
				throw new UpException(e);
			}
		}

		protected void renderGif(final InputStream inputStream) {
			// The loader is hidden first, on both the success and the fallback paths.
			setLoaderVisible(false);
			if (inputStream == null) {
				GifSinglePageView.super.fadeInPreview();
				return;
			}
			try {
                final GifDrawable gifDrawable = new GifDrawable(inputStream);
				// This must come before fadeInPreview; with the field still null, that call would
				// start another download instead of showing the GIF.
				setGifDrawable(gifDrawable);
				GifSinglePageView.this.fadeInPreview();
			} catch (final IOException e) {
				UpLog.logDebug(GifSinglePageView.class, "IOException creating GifDrawable", e);
				try {
					// The stream is closed here only when decoding fails; on success it is not
					// closed in this method.
					inputStream.close();
				} catch (final IOException closeException) {
					UpLog.logDebug(GifSinglePageView.class, "IOException closing gif stream", closeException);
				}
				GifSinglePageView.super.fadeInPreview();
			}
		}

	}
}
