/*
 * Defines onOrientationOffsetMainThread and a single dispatcher. Its call iterates the listener
 * itself and passes each yielded element to that method; a listener that yields nothing gets no
 * calls.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ORIENTATION_OFFSET_MainThread<T> extends Iterable<Object> {
    void onOrientationOffsetMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ORIENTATION_OFFSET_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ORIENTATION_OFFSET_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onOrientationOffsetMainThread(obj);
            }
        }
    };
}
