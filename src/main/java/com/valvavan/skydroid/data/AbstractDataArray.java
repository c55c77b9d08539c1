package com.valvavan.skydroid.data;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.ui.adapters.IEmptyCheck;
import com.valvavan.util.ListenerManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import valvavan.core.UpException;

/**
 * Abstract implementation of a data array to use as an adapter to display the data.
 *
 */
public abstract class AbstractDataArray<T>
    implements CategoryGroup.Provider, DataArray<T>, IEmptyCheck {
  /**
   * Limit applied by setDefaultLimit.
   */
  private static final int DEFAULT_LOAD_LIMIT = 20;
  private long lastModifiedTimeInMillis = 0;
  /**
   * Shared placeholder value for the listener map. Only the keys matter.
   */
  private Object available = new Object();

  private List<T> children;

  /**
   * Listeners are held weakly, so one that is no longer referenced elsewhere drops out without
   * being removed. The map is null until the first listener is added.
   */
  private WeakHashMap<OnDataChangedListener<T>, Object> listenerManager;

  @Override
  public void subscribe(OnDataChangedListener observer) {
    addOnDataChangedListener(observer);
  }

  @Override
  public synchronized void closeSubscription() {
    // Drops all listeners. The next addOnDataChangedListener starts a new map.
    this.listenerManager = null;
  }

  @Override
  public final T getDataItem(int index) {
    // Throws while no children are loaded, because children stays null until setChildren runs.
    return this.children.get(index);
  }

  @Override
  public final int childrenCount() {
    return (this.children == null) ? 0 : this.children.size();
  }

  @Override
  public final boolean hasLoadedChildren() { return (this.children != null); }

  @Override
  public final List<T> getChildren() {
    return this.children;
  }

  protected void setChildren(List<T> children) {
    // Callers of getChildren cannot mutate the list. The time stamp drives isModifiedSince.
    this.children = Collections.unmodifiableList(children);
    this.lastModifiedTimeInMillis = System.currentTimeMillis();
  }

  @Override
  public boolean isEmpty() {
    return childrenCount() == 0;
  }

  protected final void callOnAdded(final List<T> items) {
    fireListener(listener -> listener.onAdded(items));
  }

  protected final void callOnInserted(final List<T> items) {
    fireListener(listener -> listener.onInserted(items));
  }

  private void fireListener(ListenerManager.FireOperation<OnDataChangedListener<T>> notification) {
    HashSet<OnDataChangedListener<T>> listeners = null;
    synchronized (this) {
      if (this.listenerManager != null) {
        listeners = new HashSet<OnDataChangedListener<T>>(listenerManager.keySet());
      }
    }
    if (listeners != null) {
      // Iterates over a copy, so a listener that adds or removes listeners while being notified
      // does not disturb the loop. A null key exists only if null was added.
      for (OnDataChangedListener<T> listener : listeners) {
        if (listener != null) {
          notification.fireListener(listener);
        }
      }
    }
  }

  protected final void callOnRemoved(final List<T> items) {
    fireListener(listener -> listener.onRemoved(items));
  }

  protected final void callOnUpdated(final List<T> items) {
    fireListener(listener -> listener.onUpdated(items));
  }

  protected final void callOnError(final Exception e) {
    fireListener(listener -> listener.onError(e));
  }

  protected static SkydroidValvavan valvavan() throws UpException {
    // An UpException is rethrown unchanged, and any other exception is wrapped in one.
    try {
      return SkydroidValvavan.<Void, SkydroidValvavan>doWithSessionOrThrow((valvavan, voids) -> valvavan, failure -> {throw failure;});
    }
    catch (UpException e) {
      throw e;
    }
    catch (Exception e) {
      throw new UpException(e);
    }
  }

  /**
   * A human-readable name to identify this data array.
   *
   * @return this data array's name
   */
  public String getDebugName() {
    return getName();
  }

  /**
   * @param observer to add
   */
  public void addOnDataChangedListener(OnDataChangedListener<T> observer) {
    synchronized (this) {
      // Created on first registration. Firing and removal treat a null map as having no listeners.
      if (this.listenerManager == null) {
        this.listenerManager = new WeakHashMap<>();
      }
      this.listenerManager.put(observer, available);
    }
  }

  /**
   * @param observer to remove
   */
  public synchronized void removeOnDataChangedListener(OnDataChangedListener<T> observer) {
    if (this.listenerManager != null) {
      this.listenerManager.remove(observer);
    }
  }

  /**
   * @param time last time data array was retrieved for view
   * @return true if time provided is less than the last modified time
   */
  @Override
  public boolean isModifiedSince(long time) {
    // Strictly less: a time equal to the last change counts as unmodified. Before any setChildren
    // the stamp is 0, so no non-negative time counts as modified.
    return time < lastModifiedTimeInMillis;
  }

  @Override
  public DataController getDataController() {
    return DataControllerDummy.getDataController();
  }

  /**
   * Get the sort order implementation for the results within the array
   *
   * @return results comparator for the sort
   */
  public abstract Comparator<T> getResultsComparator();

  /**
   * Whether this data array supports incremental updates. Unless overridden, this method returns {@code false}.
   *
   * @return {@code true} if incremental updates are supported
   */
  protected boolean supportsIncrementalUpdates() {
    return false;
  }

  /**
   * Reloads the data; does nothing unless overridden.
   */
  public void reloadData() {}

  public abstract String getName();

  public void setDefaultLimit() {
    setSubscriptionLimit(DEFAULT_LOAD_LIMIT);
  }
}
