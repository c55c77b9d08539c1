package com.valvavan.skydroid.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.valvavan.skydroid.preview.interfaces.PreviewWithHD;
import com.valvavan.util.UpLog;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable image view that keeps the parent from intercepting gestures while zoomed in or
 * pinching, and asks its listener for higher detail when the scale passes zoomThreshold.
 */
public class TouchView extends ImageViewTouch {

	/**
	 * A scale above this value fires onHighDetailRequested. With the max scale at 3.0, only scales
	 * in (2.0, 3.0] reach it.
	 */
	private final float zoomThreshold = 2.0f;
	private PreviewWithHD previewListener;
	private String sourceName;
	
	public TouchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupTouchListener();
	}

	public TouchView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchView(Context context) {
		this(context, null);
	}

	private void setupTouchListener() {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// keep the parent from intercepting touches while zoomed in or pinching
				if ((getScale() > 1f || event.getPointerCount() >= 2)
						&& (event.getActionMasked() == MotionEvent.ACTION_DOWN
						|| event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
					// This is set only on ACTION_DOWN or ACTION_POINTER_DOWN and released on
					// ACTION_UP below, so the parent can intercept again once the gesture ends.
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					if (getScale() < 1f && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
						UpLog.debug("TouchView", "scale < 1");
						zoomTo(1f);
						return true;
					}
					if (event.getActionMasked() == MotionEvent.ACTION_UP) {
						getParent().requestDisallowInterceptTouchEvent(false);
					}
				}
				return false;
			}
		});
		setMinScale(1.0f);
		setMaxScale(3.0f);
	}

	public void setPreviewListener(PreviewWithHD previewListener) {
		this.previewListener = previewListener;
	}

	// double tap toggles between a fixed zoom level and the original scale
	@Override
	protected float onDoubleTapPost(final float scale, final float maxZoom, final float minScale) {
		// When already zoomed in this returns 1, otherwise 2.25, so repeated double taps alternate
		// between the original scale and a fixed zoom.
		if (getScale() > 1f) {
			mDoubleTapDirection = 1;
			return 1f;
		} else {
			mDoubleTapDirection = -1;
			return 2.25f;
		}
	}

	@Override
	protected void onZoom(final float newScale) {
		super.onZoom(newScale);
		// This fires on every call above the threshold, not only on the first crossing, so the
		// listener can receive repeated requests.
		if (newScale > zoomThreshold && previewListener != null) {
			previewListener.onHighDetailRequested();
		}
		onShrinkProgress(newScale);
	}

	/**
	 * Called with the new scale on every zoom step. Subclasses pass it on.
	 */
	protected void onShrinkProgress(float progressScale) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		return handleSingleTap(event);
	}

	/**
	 * A confirmed tap (not part of a double tap). True marks it as handled.
	 */
	public boolean handleSingleTap(MotionEvent event) {
		return false;
	}

	public boolean handleActionUp(MotionEvent event) {
		return onUp(event);
	}

	public boolean handleActionMove(MotionEvent event) {
		return false;
	}

	public boolean handleActionCancel(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector is fed first so that isInProgress reflects this event before deciding
		// whether the gesture detector sees it.
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			return handleActionUp(event);

		case MotionEvent.ACTION_MOVE:
			return handleActionMove(event);

		case MotionEvent.ACTION_CANCEL:
			return handleActionCancel(event);
		default:
		}
		// Other actions are consumed, so the view keeps receiving the rest of the gesture after
		// ACTION_DOWN.
		return true;
	}


	/**
	 * The point of the image at the centre of the view, as a fraction of the image's width (0 is
	 * its left edge, 1 its right edge).
	 */
	public float getZoomScrollX() {
		android.graphics.RectF rect = getBitmapRect();
		return rect == null || rect.width() <= 0 ? 0.5f : (getWidth() / 2f - rect.left) / rect.width();
	}

	/**
	 * The point of the image at the centre of the view, as a fraction of the image's height.
	 */
	public float getZoomScrollY() {
		android.graphics.RectF rect = getBitmapRect();
		return rect == null || rect.height() <= 0 ? 0.5f : (getHeight() / 2f - rect.top) / rect.height();
	}

	/**
	 * Zooms to scale and scrolls so the image point given by getZoomScrollX/Y of another view sits
	 * at the centre, the scroll animated over durationMs.
	 */
	public void applyZoomState(float scale, float scrollX, float scrollY, int durationMs) {
		zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
		android.graphics.RectF rect = getBitmapRect();
		if (rect == null) {
			return;
		}
		float dx = getWidth() / 2f - (rect.left + scrollX * rect.width());
		float dy = getHeight() / 2f - (rect.top + scrollY * rect.height());
		if (durationMs > 0) {
			scrollBy(dx, dy, durationMs);
		} else {
			scrollBy(dx, dy);
		}
	}

	public void animateZoomTo(float scale, float durationMs) {
		zoomTo(scale, (long) durationMs);
	}
}
