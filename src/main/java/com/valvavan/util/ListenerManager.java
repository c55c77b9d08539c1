/*
 * Holds listeners for notification. The first listener is stored in a plain field, and everything
 * moves to a CopyOnWriteArrayList once a second one is added. Adds and removes synchronize on the
 * manager. fireAll snapshots the field or a list iterator under that lock and then calls the
 * operation outside it, so changes made during a fire do not affect the current pass. A Throwable
 * from one listener is logged and the remaining listeners still run.
 */
package com.valvavan.util;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ListenerManager<T> {

  /**
   * At most one of the two fields is non-null at a time. After the list exists, this field stays
   * null.
   */
  private T singleListener;
  private List<T> listeners;

  public void addListener(T listener) {
    if (listener == null) {
      throw new IllegalArgumentException("singleListener cannot be null");
    }

    synchronized (this) {

      if ((singleListener == null) && (listeners == null)) {
        // optimization: store only one singleListener for simple use cases
        singleListener = listener;
      } else {

        // if there is already a singleListener, move it into the managed list
        if (listeners == null) {
          // Once created, the list is kept even after it empties, so later adds go to the list and
          // hasListeners stays true.
          listeners = new CopyOnWriteArrayList<T>();
          listeners.add(singleListener);
          singleListener = null;
        }

        listeners.add(listener);
      }
    }
  }

  /**
   * In single mode the match is by identity. In list mode it uses equals and removes only the
   * first occurrence, because addListener accepts duplicates.
   */
  public boolean removeListener(T listener) {
    if (listener == null) {
      throw new IllegalArgumentException("singleListener cannot be null");
    }

    synchronized (this) {
      if (listeners != null) {
        return listeners.remove(listener);
      } else if (singleListener == listener) {
        singleListener = null;

        return true;
      }

      return false;
    }
  }

  /**
   * Reads both fields without taking the lock.
   */
  public boolean hasListeners() {
    return ((singleListener != null) || (listeners != null));
  }

  public void fireAll(FireOperation<T> fireOperation) {
    if (fireOperation == null) {
      throw new IllegalArgumentException("fireOperation cannot be null");
    }

    T singleListener;
    Iterator<T> listenersIterator = null;

    synchronized (this) {
      singleListener = this.singleListener;

      if (listeners != null) {
        // The copy-on-write iterator sees the list as it is at this moment.
        listenersIterator = listeners.iterator();
      }
    }

    if (singleListener != null) {

      try {
        fireOperation.fireListener(singleListener);
      } catch (Throwable t) {
        UpLog.logDebug("caught exception while executing singleListener: " + singleListener, t);
      }
    } else if (listenersIterator != null) {
      while (listenersIterator.hasNext()) {
        T listener = listenersIterator.next();

        try {
          fireOperation.fireListener(listener);
        } catch (Throwable t) {
          UpLog.logDebug("caught exception while executing singleListener: " + listener, t);
        }
      }
    }
  }

  /**
   * Called once per listener by fireAll.
   */
  public static interface FireOperation<T> {
    public void fireListener(T listener);
  }
}
