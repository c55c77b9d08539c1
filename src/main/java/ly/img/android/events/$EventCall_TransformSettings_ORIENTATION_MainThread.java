/*
 * Declares onOrientationMainThread plus one dispatcher instance shared by all implementers. Its
 * call feeds each element from the listener's own iteration into that callback.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ORIENTATION_MainThread<T> extends Iterable<Object> {
    void onOrientationMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ORIENTATION_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ORIENTATION_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onOrientationMainThread(obj);
            }
        }
    };
}
