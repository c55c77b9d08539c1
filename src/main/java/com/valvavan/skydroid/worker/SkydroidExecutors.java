package com.valvavan.skydroid.worker;

import android.os.Process;
import android.support.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's shared executors. Each one has its own named daemon threads; the background ones run
 * at background thread priority, the foreground one (work the user waits for) at default priority.
 */
public final class SkydroidExecutors {

  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  private static final int POOL_SIZE = Math.max(2, Math.min(CPU_COUNT, 4));
  private static final long KEEP_ALIVE_SECONDS = 30;

  private static final ExecutorService BACKGROUND =
      newPool("skydroid-background", POOL_SIZE, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService DEFAULT =
      newPool("skydroid-default", POOL_SIZE, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService FOREGROUND =
      newPool("skydroid-foreground", POOL_SIZE, Process.THREAD_PRIORITY_DEFAULT);
  private static final ExecutorService UPLOAD =
      newPool("skydroid-upload", 2, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService IMAGE_LOADER =
      newPool("skydroid-image", POOL_SIZE, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService DOWNLOAD =
      newPool("skydroid-download", 2, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService TASK =
      newPool("skydroid-task", POOL_SIZE, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService TREE_LOADING =
      newPool("skydroid-tree", 1, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ExecutorService SEARCH =
      newPool("skydroid-search", 1, Process.THREAD_PRIORITY_BACKGROUND);
  private static final ScheduledExecutorService SCHEDULED = newScheduledExecutor();

  private SkydroidExecutors() {
  }

  /** General background work: queries, file work, one-off tasks. */
  public static Executor getBackgroundExecutor() {
    return BACKGROUND;
  }

  /** Short tasks with no more specific executor. */
  public static Executor getExecutor() {
    return DEFAULT;
  }

  /** Work the user is waiting for (opening, sharing a file). */
  public static Executor getForegroundExecutor() {
    return FOREGROUND;
  }

  /** Runs the upload runnables of the upload service. */
  public static Executor getUploadExecutor() {
    return UPLOAD;
  }

  public static Executor getImageLoaderExecutor() {
    return IMAGE_LOADER;
  }

  public static Executor getDownloadExecutor() {
    return DOWNLOAD;
  }

  public static Executor getTaskExecutor() {
    return TASK;
  }

  /** One thread, so tree loads run in order. */
  public static Executor getTreeLoadingExecutor() {
    return TREE_LOADING;
  }

  /** One thread, so searches run in order. */
  public static Executor getSearchExecutor() {
    return SEARCH;
  }

  /** A shared scheduler for delayed and periodic work. */
  public static ScheduledExecutorService getScheduledExecutor() {
    return SCHEDULED;
  }

  /** A new single-thread scheduler owned (and shut down) by the caller. */
  public static ScheduledThreadPoolExecutor newScheduledExecutor() {
    return new ScheduledThreadPoolExecutor(1, newThreadFactory("skydroid-scheduled", Process.THREAD_PRIORITY_BACKGROUND));
  }

  private static ExecutorService newPool(String name, int size, int priority) {
    ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), newThreadFactory(name, priority));
    executor.allowCoreThreadTimeOut(true);
    return executor;
  }

  private static ThreadFactory newThreadFactory(final String name, final int priority) {
    return new ThreadFactory() {
      private final AtomicInteger count = new AtomicInteger(1);

      @Override
      public Thread newThread(@NonNull final Runnable runnable) {
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            Process.setThreadPriority(priority);
            runnable.run();
          }
        }, name + "-" + count.getAndIncrement());
        thread.setDaemon(true);
        return thread;
      }
    };
  }
}
