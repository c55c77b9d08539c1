/*
 * Pans and pinch-zooms the drawn content of a list, keeping the list's own scrolling and clicks
 * working underneath. Touch events go to the list, a scale detector and a gesture detector.
 * Pinches change the scale and its pivot, single-finger drags change the pan offset, and double
 * taps animate between scale 1 and 2. dispatchDraw reads the shared scale, pivot and pan fields,
 * clamps the pan, and draws children through that transform. It also publishes
 * ShrinkControllerEvents on the event bus when the pager should be enabled or disabled, on taps
 * and on scale changes.
 */
package com.valvavan.skydroid.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ListView;

import com.google.common.collect.Lists;
import com.google.common.primitives.Floats;
import com.valvavan.skydroid.events.ShrinkControllerEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.preview.SingleFileUtils;

public class ZoomableListView extends ListView {

  /**
   * Each pinch step is clamped to this range, and double tap and resetZoom only animate to values
   * inside it.
   */
  private static final float MIN_SCALE = 1.f;
  private static final float MAX_SCALE = 3.f;
  private static final int INVALID_POINTER_ID = -1;
  private ScaleGestureDetector scaleDetector;
  private float lastTouchX;
  private float lastTouchY;

  /**
   * Scale seen at the end of the last dispatchDraw; when the current scale differs, one more
   * redraw is requested.
   */
  private float previousScaleFactor = 1.f;
  /**
   * ObjectAnimator resolves these names to setScaleFactor, setPosX and setPosY by reflection, so
   * renaming those setters breaks animateScaleTo.
   */
  private static final String PROP_SCALE_FACTOR = "scaleFactor";
  private static final String PROP_POS_X = "posX";
  private float posX;
  private static final String PROP_POS_Y = "posY";
  private float posY;

  private float scaleFactor = 1.f;
  private int activePointerId = INVALID_POINTER_ID;
  /**
   * Pivot of the scale in view pixels, taken from the pinch focus or the double-tap point.
   */
  private float focusX = 0.f;
  private float focusY = 0.f;
  /**
   * Records which pager event was published last, so each event is sent once per change of state
   * rather than on every frame.
   */
  private boolean pagerEnabled;

  public ZoomableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ZoomableListView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public ZoomableListView(Context context) {
    this(context, null);
  }

  {
    scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    gestureDetector = new GestureDetector(getContext(), new GestureListener());
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    canvas.save(Canvas.MATRIX_SAVE_FLAG);

    canvas.translate(posX, posY);
    canvas.scale(scaleFactor, scaleFactor, focusX, focusY);

    canvas.restore();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save(Canvas.MATRIX_SAVE_FLAG);

    // The pager is enabled only at exactly scale 1 and disabled as soon as the scale rises above
    // it.
    if (scaleFactor == 1 && !pagerEnabled) {
      pagerEnabled = true;
      SkydroidEventBus.getInstance().publish(new ShrinkControllerEvent(ShrinkControllerEvent.Action.PAGER_ENABLE));
    } else if (scaleFactor > 1 && pagerEnabled) {
      pagerEnabled = false;
      SkydroidEventBus.getInstance().publish(new ShrinkControllerEvent(ShrinkControllerEvent.Action.PAGER_DISABLE));
    }

    // At scale 1 any leftover pan is dropped, so the unzoomed list is never drawn shifted.
    if (scaleFactor == 1) {
      posX = 0;
      posY = 0;
    } else {
      // Pan is limited to (scale − 1) × focus one way and −(scale − 1) × (size − focus) the other
      // on each axis. At scale 2 with focusX 300 in a 1000-wide view, posX stays within −700..300.
      float maxOffset = (scaleFactor - 1) * focusX;
      float minOffset = -(scaleFactor - 1) * (getWidth() - focusX);
      if (posX > maxOffset) {
        posX = maxOffset;
      } else if (posX < minOffset) {
        posX = minOffset;
      }

      maxOffset = (scaleFactor - 1) * focusY;
      minOffset = -(scaleFactor - 1) * (getHeight() - focusY);
      if (posY > maxOffset) {
        posY = maxOffset;
      } else if (posY < minOffset) {
        posY = minOffset;
      }
    }

    // The translate and scale must come before super.dispatchDraw and the restore must come after
    // it, or the children are drawn untransformed.
    canvas.translate(posX, posY);
    canvas.scale(scaleFactor, scaleFactor, focusX, focusY);
    super.dispatchDraw(canvas);

    canvas.restore();
    // A scale change during this pass, such as from an animator, schedules one more pass so the
    // new scale is drawn.
    if (Floats.compare(previousScaleFactor, scaleFactor) != 0) {
      previousScaleFactor = scaleFactor;
      invalidate();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The list handles the event first, so scrolling and item clicks still work; the detectors
    // then see the same event.
    super.onTouchEvent(ev);
    final int action = ev.getAction();
    scaleDetector.onTouchEvent(ev);
    gestureDetector.onTouchEvent(ev);
    int pointerIndex;
    float x, y, dx, dy;

    switch (action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        x = ev.getX();
        y = ev.getY();
        lastTouchX = x;
        lastTouchY = y;
        activePointerId = ev.getPointerId(0);
        break;
      case MotionEvent.ACTION_MOVE:
        // Only single-finger moves pan, because pinches are handled by ScaleListener. Example: a
        // finger moving from x 100 to 130 adds 30 to posX, and the next dispatchDraw clamps the
        // result.
        if (ev.getPointerCount() == 1) {
          pointerIndex = ev.findPointerIndex(activePointerId);
          x = ev.getX(pointerIndex);
          y = ev.getY(pointerIndex);

          dx = x - lastTouchX;
          dy = y - lastTouchY;

          posX += dx;
          posY += dy;
          lastTouchX = x;
          lastTouchY = y;
          invalidate();
        }
        break;
      case MotionEvent.ACTION_UP:
        activePointerId = INVALID_POINTER_ID;
        // Re-enables the list that ACTION_POINTER_DOWN disabled when a second finger touched.
        setEnabled(true);
        break;
      case MotionEvent.ACTION_CANCEL:
        activePointerId = INVALID_POINTER_ID;
        break;
      case MotionEvent.ACTION_POINTER_UP:
        pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
          // When the tracked finger lifts, the other of the first two pointers takes over, and the
          // last touch point is reset to it so the pan does not jump.
          final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
          lastTouchX = ev.getX(newPointerIndex);
          lastTouchY = ev.getY(newPointerIndex);
          activePointerId = ev.getPointerId(newPointerIndex);
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        setEnabled(false);
        break;
    }
    return true;
  }

  /**
   * Animates the scale to the target and both pan offsets back to 0 together; when the animation
   * ends, it publishes the final scale and redraws.
   */
  private void animateScaleTo(final float newScaleFactor) {
    final AnimatorSet animatorSet = new AnimatorSet();
    animatorSet.playTogether(Lists.<Animator>newArrayList(
            ObjectAnimator.ofFloat(ZoomableListView.this, PROP_SCALE_FACTOR, newScaleFactor),
            ObjectAnimator.ofFloat(ZoomableListView.this, PROP_POS_X, 0),
            ObjectAnimator.ofFloat(ZoomableListView.this, PROP_POS_Y, 0)
    ));
    animatorSet.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        SkydroidEventBus.getInstance().publishAsync(ShrinkControllerEvent.createOnScale(newScaleFactor));
        invalidate();
      }
    });
    animatorSet.start();
  }

  private void setFocus(float x, float y) {
    focusX = x;
    focusY = y;
  }

  public void setScaleFactor(float scaleFactor) {
    this.scaleFactor = scaleFactor;
  }

  public float getScaleFactor() {
    return scaleFactor;
  }

  public float getPosX() {
    return posX;
  }

  public void setPosX(float posX) {
    this.posX = posX;
  }

  public float getPosY() {
    return posY;
  }

  public void setPosY(float posY) {
    this.posY = posY;
  }

  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      SkydroidEventBus.getInstance().publish(new ShrinkControllerEvent(ShrinkControllerEvent.Action.ON_TAP));
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      // A double tap at scale 1 zooms to 2 around the tapped point; at any larger scale it zooms
      // back out to 1.
      if (scaleFactor == 1) {
        setFocus(e.getX(), e.getY());
        animateScaleTo(2);
        return true;
      } else if (scaleFactor > 1) {
        animateScaleTo(1);
        return true;
      }
      return false;
    }
  }

  private GestureDetector gestureDetector;

  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // Scale factors multiply across pinch steps. Example: 2.5 × 1.4 = 3.5, which the next line
      // clamps to 3.
      scaleFactor *= detector.getScaleFactor();

      scaleFactor = Math.max(MIN_SCALE, Math.min(scaleFactor, MAX_SCALE));

      setFocus(detector.getFocusX(), detector.getFocusY());
      SkydroidEventBus.getInstance().publishAsync(ShrinkControllerEvent.createOnScale(scaleFactor));

      invalidate();
      return true;

    }
  }

  /**
   * Compares with a tolerance, because animated and multiplied scales may not land exactly on 1.
   */
  public boolean isZoomed() {
    return !SingleFileUtils.isNearlyEqual(getScaleFactor(), 1.f);
  }

  public void resetZoom() {
    animateScaleTo(MIN_SCALE);
  }

}
