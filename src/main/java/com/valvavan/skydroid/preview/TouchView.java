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
						&& event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// This is set only on ACTION_DOWN and released on ACTION_UP below, so the
					// parent can intercept again once the gesture ends.
					getParent().requestDisallowInterceptTouchEvent(true);
				} else {
					if (getScale() < 1f && event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
						UpLog.debug("TouchView", "scale < 1");
						c(1f);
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
	protected float a(final float x, final float y) {
		// When already zoomed in this returns 1, otherwise 2.25, so repeated double taps alternate
		// between the original scale and a fixed zoom.
		if (getScale() > 1f && f != 1) {
			f = 1;
			return 1f;
		} else {
			f = -1;
			return 2.25f;
		}
	}

	@Override
	protected void a(final float newScale) {
		// This fires on every call above the threshold, not only on the first crossing, so the
		// listener can receive repeated requests.
		if (newScale > zoomThreshold && previewListener != null) {
			previewListener.onHighDetailRequested();
		}
	}

	@Override
	public boolean a(MotionEvent event) {
		return false;
	}

	public boolean handleActionMove(MotionEvent event) {
		return false;
	}

	public boolean handleActionCancel(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// b is fed first so that isInProgress reflects this event before deciding whether c sees
		// it.
		b.onTouchEvent(event);
		if (!b.isInProgress()) {
			c.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			boolean result = d(event);
			return result;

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

}
