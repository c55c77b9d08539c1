package ly.img.android.sdk.utils;

import android.os.Handler;
import android.os.Looper;

/*
 * Stand-in for the photo-editor SDK's TimeOutObject (the SDK core is not served).
 * Calls its callback once a scheduled time has passed; scheduling again restarts the wait.
 */
public class TimeOutObject<T> {
    public interface Callback<T> {
        void onTimeOut(T obj);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback<T> callback;
    private T pending;
    private final Runnable fire = new Runnable() {
        @Override
        public void run() {
            T target = pending;
            pending = null;
            if (callback != null && target != null) {
                callback.onTimeOut(target);
            }
        }
    };

    public TimeOutObject<T> setCallback(Callback<T> callback) {
        this.callback = callback;
        return this;
    }

    public void schedule(int delayMillis, T target) {
        pending = target;
        handler.removeCallbacks(fire);
        handler.postDelayed(fire, delayMillis);
    }
}
