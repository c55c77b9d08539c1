package ly.img.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import ly.img.android.opengl.GlWorker;

/*
 * Stand-in for the photo-editor SDK's ThreadUtils (the SDK core is not served).
 * The main-thread hand-over, one background worker whose named tasks replace a waiting task of the
 * same name, and the GL worker stand-in.
 */
public class ThreadUtils {

    /** A task meant for the main thread. */
    public abstract static class MainThreadRunnable implements Runnable {
    }

    /** A worker task; a task still waiting is replaced by a newer task with the same id. */
    public abstract static class ReplaceThreadRunnable implements Runnable {
        private final String id;

        public ReplaceThreadRunnable(@NonNull String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /** The background worker of the editor. */
    public static class Worker {
        private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull Runnable r) {
                Thread thread = new Thread(r, "ImglyWorker");
                thread.setDaemon(true);
                return thread;
            }
        });
        private final Map<String, ReplaceThreadRunnable> waiting = new LinkedHashMap<>();

        public void addTask(final ReplaceThreadRunnable task) {
            synchronized (waiting) {
                boolean queued = waiting.containsKey(task.getId());
                waiting.put(task.getId(), task);
                if (queued) {
                    return;
                }
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ReplaceThreadRunnable current;
                    synchronized (waiting) {
                        current = waiting.remove(task.getId());
                    }
                    if (current != null) {
                        current.run();
                    }
                }
            });
        }

        public void notifySurfaceCreated() {
        }

        public void notifySurfaceDestroyed() {
        }
    }

    private static final Worker worker = new Worker();
    private static final GlWorker glWorker = new GlWorker();
    private static Handler mainHandler;

    public static Worker getWorker() {
        return worker;
    }

    public static GlWorker getGlWorker() {
        return glWorker;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task at once on the main thread, else posts it there. */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            synchronized (ThreadUtils.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
            mainHandler.post(runnable);
        }
    }

    public static void postToMainThread(Runnable runnable) {
        synchronized (ThreadUtils.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(runnable);
    }
}
