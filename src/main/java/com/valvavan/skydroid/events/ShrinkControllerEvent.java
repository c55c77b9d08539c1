/*
 * Event sent to the shrink controller. Each Action carries its own payload fields. The factory
 * methods fill only the fields their action needs. Each getter throws
 * UnsupportedOperationException when the event's action does not carry that field, so a listener
 * must check getAction first.
 */
package com.valvavan.skydroid.events;

import android.view.MotionEvent;

import com.valvavan.skydroid.data.DocumentItem;

/**
 * Event for communication with the shrink controller
 */
public class ShrinkControllerEvent extends SkydroidEvent {

  private int pagerPosition;
  private DocumentItem document;
  private boolean horizontalMove;
  private boolean verticalMove;
  private float scale;
  private MotionEvent motionEvent;
  private Action action;

  /**
   * Sets only the action. Payload fields stay at their defaults, so getMotionEvent on an ON_DOWN
   * event built this way returns null.
   */
  public ShrinkControllerEvent(Action action) {
    this.action = action;
  }

  /**
   * Creates an event for an action that
   * does not require a document item
   */
  public static ShrinkControllerEvent createWithAction(Action action,
                                                       MotionEvent motionEvent) {
    // ON_MOVE is refused here so that move events always go through createOnMove, which sets the
    // direction flags.
    if (action == Action.ON_MOVE) {
      throw new IllegalArgumentException("Use ShrinkControllerEvent.onMove(...) to send MOVE events");
    }

    // Any action other than ON_MOVE is accepted; for PAGER_ITEM_SELECTED or ON_SCALE, the matching
    // getters then return defaults (position 0, null document, scale 0).
    ShrinkControllerEvent event = new ShrinkControllerEvent(action);
    event.motionEvent = motionEvent;
    return event;
  }

  /**
   * Creates an event for onMove action
   */
  public static ShrinkControllerEvent createOnMove(MotionEvent motionEvent,
                                                   boolean horizontalMove,
                                                   boolean verticalMove) {
    // The MotionEvent itself must be a move; passing an ACTION_DOWN event, for example, throws.
    if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE) {
      throw new UnsupportedOperationException();
    }

    ShrinkControllerEvent event = new ShrinkControllerEvent(Action.ON_MOVE);
    event.motionEvent = motionEvent;
    event.horizontalMove = horizontalMove;
    event.verticalMove = verticalMove;
    return event;
  }

  /**
   * Creates an event for pager item selection
   */
  public static ShrinkControllerEvent createPagerItemSelected(int pagerPosition,
                                                              DocumentItem document) {
    ShrinkControllerEvent event = new ShrinkControllerEvent(Action.PAGER_ITEM_SELECTED);
    event.pagerPosition = pagerPosition;
    event.document = document;
    return event;
  }

  public static ShrinkControllerEvent createOnScale(float scale) {
    ShrinkControllerEvent event = new ShrinkControllerEvent(Action.ON_SCALE);
    event.scale = scale;
    return event;
  }

  public float getScale() {
    // The scale can only be read on ON_SCALE events.
    if (getAction() != Action.ON_SCALE) {
      throw new UnsupportedOperationException();
    }
    return scale;
  }

  public Action getAction() {
    return action;
  }

  public MotionEvent getMotionEvent() {
    // Readable only for ON_MOVE, ON_DOWN, ON_UP and ON_CANCEL; every other action throws, ON_TAP
    // included.
    if ((getAction() != Action.ON_MOVE) &&
        (getAction() != Action.ON_DOWN) &&
        (getAction() != Action.ON_UP) &&
        (getAction() != Action.ON_CANCEL)) {
      throw new UnsupportedOperationException();
    }
    return motionEvent;
  }

  public int getPagerPosition() {
    // The pager position and the document are both readable only on PAGER_ITEM_SELECTED events.
    if (getAction() != Action.PAGER_ITEM_SELECTED) {
      throw new UnsupportedOperationException();
    }
    return pagerPosition;
  }

  public DocumentItem getDocument() {
    if (getAction() != Action.PAGER_ITEM_SELECTED) {
      throw new UnsupportedOperationException();
    }
    return document;
  }

  public boolean getHorizontalMove() {
    // The direction flags are readable only on ON_MOVE events, which createOnMove builds.
    if (getAction() != Action.ON_MOVE) {
      throw new UnsupportedOperationException();
    }
    return horizontalMove;
  }

  public boolean getVerticalMove() {
    if (getAction() != Action.ON_MOVE) {
      throw new UnsupportedOperationException();
    }
    return verticalMove;
  }

  public enum Action {
    PAGER_ITEM_SELECTED,
    PAGER_DISABLE,
    PAGER_ENABLE,
    ON_MOVE,
    ON_TAP,
    ON_DOWN,
    ON_UP,
    ON_CANCEL,
    ON_SCALE
  }
}
