package com.valvavan.skydroid.events;

import android.os.Handler;
import android.os.Looper;

import com.valvavan.util.ThreadChecker;
import com.valvavan.util.UpLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SkydroidEventBus is an facility to deliver events to the application. Events are processed synchronously
 * in the expected order on the current thread. Refer to {@link #publish(SkydroidEvent)} for
 * additional details.
 */
public final class SkydroidEventBus {

  /**
   * Strong listeners. Referenced listeners will not be subject to GC
   */
  private Map<Class<? extends SkydroidEvent>, List<SkydroidEventListener<? extends SkydroidEvent>>> listeners;

  /**
   * Weak listeners. Listeners can be dropped by GC if they are
   * no longer referenced anywhere
   */
  private Map<Class<? extends SkydroidEvent>, List<WeakReference<SkydroidEventListener<? extends SkydroidEvent>>>> weakListeners;

  /**
   * publishAsync always dispatches through this main-looper handler, whichever thread posts.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private SkydroidEventBus() {
    listeners = new HashMap<>();
    weakListeners = new HashMap<>();
  }

  /**
   * The holder class defers creating the bus until first use and relies on class loading for
   * thread safety.
   */
  public static SkydroidEventBus getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * The listener is keyed by the exact class given, but also receives events of its subclasses.
   * Returns false if an equal listener is already registered for that class.
   */
  public <T extends SkydroidEvent> boolean register(SkydroidEventListener<? extends T> listener,
                                                    Class<? extends T> clazz) {
    if (listener == null) {
      throw new IllegalArgumentException("listener cannot be null");
    }
    if (clazz == null) {
      throw new IllegalArgumentException("clazz cannot be null");
    }
    synchronized (listeners) {
      //noinspection unchecked
      List<SkydroidEventListener<T>> listenerList = (List) listeners.get(clazz);
      if (listenerList == null) {
        listenerList = new ArrayList<>();
        listeners.put(clazz, (List) listenerList);
      }

      if (listenerList.contains(listener)) {
        return false;
      }

      //noinspection unchecked
      listenerList.add((SkydroidEventListener<T>) listener);
      return true;
    }
  }

  /**
   * Same contract as register, but the listener is held only weakly. Weak duplicates are detected
   * by identity, not equals.
   */
  public <T extends SkydroidEvent> boolean registerWeak(SkydroidEventListener<? extends T> listener,
                                                        Class<? extends T> clazz) {
    if (listener == null) {
      throw new IllegalArgumentException("listener cannot be null");
    }
    if (clazz == null) {
      throw new IllegalArgumentException("clazz cannot be null");
    }
    synchronized (weakListeners) {
      //noinspection unchecked
      List<WeakReference<SkydroidEventListener<T>>> wListenerList = (List) weakListeners.get(clazz);
      if (wListenerList == null) {
        wListenerList = new ArrayList<>();
        //noinspection unchecked
        weakListeners.put(clazz, (List) wListenerList);
      }

      // Cleared references for this class are pruned only here and in unregisterWeak;
      // collectListeners just skips them.
      boolean found = false;
      List<WeakReference<SkydroidEventListener<T>>> toRemove = null;
      for (int i = 0; i < wListenerList.size(); i++) {
        WeakReference<SkydroidEventListener<T>> curr = wListenerList.get(i);
        SkydroidEventListener<T> currListener = curr.get();
        if (currListener == null) {
          // referenced listener was GC'd, will be removed from the list
          if (toRemove == null) {
            toRemove = new ArrayList<>();
          }
          toRemove.add(curr);
        } else {
          if (listener == currListener) {
            found = true;
          }
        }
      }
      // remove chewed up weak references
      if (toRemove != null) {
        wListenerList.removeAll(toRemove);
      }

      // if no new weak reference was added (because same listener was already present) return false
      if (found) {
        return false;
      }

      // if listener is not already there, add it
      //noinspection unchecked
      wListenerList.add(new WeakReference(listener));
      return true;
    }
  }

  /**
   * Affects strong registrations only. A weak registration needs unregisterWeak.
   */
  public <T extends SkydroidEvent> boolean unregister(SkydroidEventListener<? extends T> listener,
                                                      Class<? extends T> clazz) {
    if (listener == null) {
      throw new IllegalArgumentException("listener cannot be null");
    }
    if (clazz == null) {
      throw new IllegalArgumentException("clazz cannot be null");
    }
    synchronized (listeners) {
      //noinspection unchecked
      List<SkydroidEventListener<T>> listenerList = (List)listeners.get(clazz);
      return listenerList != null && listenerList.remove(listener);
    }
  }

  public <T extends SkydroidEvent> boolean unregisterWeak(SkydroidEventListener<? extends T> listener,
                                                          Class<? extends T> clazz) {
    if (listener == null) {
      throw new IllegalArgumentException("listener cannot be null");
    }
    if (clazz == null) {
      throw new IllegalArgumentException("clazz cannot be null");
    }
    synchronized (weakListeners) {
      //noinspection unchecked
      List<WeakReference<SkydroidEventListener<T>>> wListenerList = (List) weakListeners.get(clazz);
      if (wListenerList != null) {
        // Find weak reference that match incoming listener
        WeakReference<SkydroidEventListener<T>> toRemove = null;
        // registerWeak prevents duplicates, so at most one reference can match.
        for (int i = 0; i < wListenerList.size(); i++) {
          WeakReference<SkydroidEventListener<T>> curr = wListenerList.get(i);
          if (listener == curr.get()) {
            toRemove = curr;
          }
        }
        // if weak reference was found, remove it
        if (toRemove != null) {
          // WeakReference uses identity equality, so exactly that entry is removed.
          return wListenerList.remove(toRemove);
        }
      }
      return false;
    }
  }

  /**
   * Publish event to the application. Events are processed synchronously in the expected order on
   * the current thread. Publishing callers get full control when listener returns/completes/throws,
   * and so set of events can be safely pushed to the listener. Since listeners are run
   * synchronously on the current thread, listeners should NOT perform long running tasks on the
   * current thread as it is likely to freeze the UI. Listeners can change state of the application,
   * but shouldn't allow any event bus event processing. In other words listeners shouldn't register
   * new listeners or unregister listeners or publish new events that interfere with the current
   * order of publication.
   *
   * It is bad practice to forward events from listeners unless you KNOW WHAT YOU DO. If you need more
   * control on how events are propagated refer to {@link #publishAsync(SkydroidEvent)}.
   *
   * You should NOT publish events for every single activity that happens in your classes. SkydroidEventBus
   * for centralised events. Switching from callback to bus callbacks will only make your code more
   * messy.
   */
  public void publish(SkydroidEvent event) {
    if (event == null) {
      return;
    }

    // Synchronous dispatch is allowed only on the main thread. Use publishAsync from other
    // threads.
    ThreadChecker.assertOnMainThread();

    List<SkydroidEventListener<? extends SkydroidEvent>> applicableListeners =
        collectListeners(event);
    if (applicableListeners != null) {
      dispatch(event, applicableListeners);
    }
  }

  /**
   * Publishes event to the application. Same as {@link #publish(SkydroidEvent)}, but will invoke
   * listeners on the next iteration of the message loop, allowing current process to complete
   * before event is executed.
   */
  public void publishAsync(final SkydroidEvent event) {
    if (event == null) {
      return;
    }

    // Listeners are collected now, not at dispatch time. A listener unregistered before the post
    // runs is still called, and a weak listener is kept reachable until then.
    final List<SkydroidEventListener<? extends SkydroidEvent>> applicableListeners =
        collectListeners(event);
    if (applicableListeners != null) {
      // post event as a Runnable on the next iteration of the message loop on the main thread.
      // Does NOT propagate events on the background thread, so ThreadChecker can be used by clients safely
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          dispatch(event, applicableListeners);
        }
      });
    }
  }

  private static void dispatch(SkydroidEvent event,
      List<SkydroidEventListener<? extends SkydroidEvent>> applicableListeners) {
    // all publishing should happen on the main thread, so applicableListeners could be re-used
    for (int i = 0; i < applicableListeners.size(); i++) {
      SkydroidEventListener<? extends SkydroidEvent> listener = applicableListeners.get(i);
      try {
        //noinspection unchecked
        ((SkydroidEventListener<SkydroidEvent>) listener).onEvent(event);
      } catch (Exception e) {
        String listenerStr = String.valueOf(listener);
        UpLog.warn(SkydroidEventBus.class.getSimpleName(), "Caught exception when executing listener:" + listenerStr, e);
      }
    }
  }

  /**
   * Returns set of listeners that should be notified of the an event. Listeners are returned in the
   * order they have been registered. Closer match listeners are stacked in the list first, followed
   * by less-strict super matches.
   *
   * @param event Event
   * @return List of listeners ordered by orders they have been registered
   */
  private List<SkydroidEventListener<? extends SkydroidEvent>> collectListeners(SkydroidEvent event) {
    // Returns null when nothing matches. All strong listeners come first, then weak ones, each
    // walked from the event class up to SkydroidEvent. For a ViewSetPublicEvent, the order is
    // ViewSetPublicEvent, then ViewEvent, then SkydroidEvent. A listener registered at two levels,
    // or both strongly and weakly, is called once per registration.
    List<SkydroidEventListener<? extends SkydroidEvent>> applicableListeners = null;

    synchronized (listeners) {
      // When looking for applicable listeners it will go through following steps
      // 1. Find direct hit listener
      // 2. Find listeners that subscribe to super classes:
      //    every super class that subscribes to the event will fire

      Class eventClass = event.getClass();
      // The walk stops at Object, the first class not assignable to SkydroidEvent.
      while (SkydroidEvent.class.isAssignableFrom(eventClass)) {
        List<SkydroidEventListener<? extends SkydroidEvent>> subList = listeners.get(eventClass);

        if (subList != null) {
          if (applicableListeners == null) {
            applicableListeners = new ArrayList<>();
          }
          applicableListeners.addAll(subList);
        }
        eventClass = eventClass.getSuperclass();
      }
    }

    // The two locks are taken one after the other, never nested, so no lock order between them can
    // deadlock.
    synchronized (weakListeners) {
      Class eventClass = event.getClass();
      while (SkydroidEvent.class.isAssignableFrom(eventClass)) {
        //noinspection unchecked
        List<WeakReference<SkydroidEventListener<? extends SkydroidEvent>>> weakSubList =
            weakListeners.get(eventClass);
        if (weakSubList != null) {
          if (applicableListeners == null) {
            applicableListeners = new ArrayList<>();
          }

          for (int i = 0; i < weakSubList.size(); i++) {
            WeakReference<SkydroidEventListener<? extends SkydroidEvent>> curr = weakSubList.get(i);
            SkydroidEventListener<? extends SkydroidEvent> listener = curr.get();
            if (listener != null) {
              applicableListeners.add(listener);
            }
          }
        }
        eventClass = eventClass.getSuperclass();
      }
    }

    return applicableListeners;
  }

  private static class InstanceHolder {
    public static SkydroidEventBus instance = new SkydroidEventBus();
  }
}
