/*
 * Hands an external task queue manager to native code by looking up its scheduler reference in the
 * SchedulerRegistry singleton and passing both to the native registration, returning that call's
 * long result.
 */
package com.valvavan.hapi;

import valvavan.hapi.UpTaskQueueManager;

/**
 * Registers an external task queue manager with the native hapi.
 */
public final class UpTaskDelegateSupport {
  private UpTaskDelegateSupport() {

  }

  public static long registerTaskQueue(UpTaskQueueManager delegate) {
    SchedulerRegistry scheduler = SchedulerRegistry.getInstance();
    return registerDelegate(scheduler.getSchedulerReference(delegate), delegate);
  }

  private static native long registerDelegate(long schedulerReference,
                                              UpTaskQueueManager delegate);
}
