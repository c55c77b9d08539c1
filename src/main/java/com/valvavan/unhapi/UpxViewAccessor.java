/*
 * Keeps one process-wide accessor that creates UpxView objects. getInstance returns the volatile
 * field when it is set. Otherwise it calls loadInstance, which forces the UpxView class to
 * initialize through this class's loader and then returns whatever setInstance stored, which is
 * null if nothing called it during that initialization. setInstance accepts one assignment only
 * and throws on a second.
 */
package com.valvavan.unhapi;

import valvavan.unhapi.UpxView;
import valvavan.views.ViewId;

public abstract class UpxViewAccessor {
  public abstract UpxView createView(ViewId viewId,
                                     String viewDescription,
                                     UpxView.Type viewType);

  private static volatile UpxViewAccessor instance;

  public static UpxViewAccessor getInstance() {
    UpxViewAccessor result = instance;
    if (result != null) {
      return result;
    }
    return loadInstance();
  }

  private static synchronized UpxViewAccessor loadInstance() {
    try {
      Class.forName(UpxView.class.getName(), true,
          UpxViewAccessor.class.getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    return instance;
  }

  /** Sets the singleton instance for the accessor. */
  public static synchronized void setInstance(UpxViewAccessor accessor) {
    if (UpxViewAccessor.instance != null) {
      throw new IllegalStateException("Accessor instance already set");
    }
    UpxViewAccessor.instance = accessor;
  }
}
