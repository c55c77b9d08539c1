/*
 * Forwards the gesture callbacks it overrides from TouchView to the shared SkydroidEventBus as
 * ShrinkControllerEvent objects. Other components can then react to taps, presses, releases,
 * cancels, moves and shrink progress without holding this view. Shrink progress is published
 * through publishAsync, and every other event through publish.
 */
package com.valvavan.skydroid.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.valvavan.skydroid.events.ShrinkControllerEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;

public class SingleFilePagerTouchView extends TouchView {

  public SingleFilePagerTouchView(Context context) {
    this(context, null);
  }

  public SingleFilePagerTouchView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SingleFilePagerTouchView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public boolean handleSingleTap(MotionEvent e) {
    SkydroidEventBus.getInstance().publish(new ShrinkControllerEvent(ShrinkControllerEvent.Action.ON_TAP));
    return true;
  }
  
  @Override
  protected void onShrinkProgress(float progressScale) {
    // TouchView's own shrink handling runs before the scale value is broadcast.
    super.onShrinkProgress(progressScale);
    SkydroidEventBus.getInstance().publishAsync(ShrinkControllerEvent.createOnScale(progressScale));
  }

  @Override
  public boolean onDown(MotionEvent event) {
    SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(
        ShrinkControllerEvent.Action.ON_DOWN, event));
    return true;
  }

  @Override
  public boolean handleActionCancel(MotionEvent event) {
    SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(
        ShrinkControllerEvent.Action.ON_CANCEL, event));
    return true;
  }

  @Override
  public boolean handleActionUp(MotionEvent event) {
    SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createWithAction(
        ShrinkControllerEvent.Action.ON_UP, event));
    return true;
  }

  @Override
  public boolean handleActionMove(MotionEvent event) {
    // Moves are not forwarded while the content is zoomed past 1.0 or more than one finger is
    // down. For example, a two-finger drag at scale 1.0 returns false and publishes nothing.
    if (getScale() > 1.0f || event.getPointerCount() > 1) {
      return false;
    }
    SkydroidEventBus.getInstance().publish(ShrinkControllerEvent.createOnMove(event, true, true));
    return true;
  }
}
