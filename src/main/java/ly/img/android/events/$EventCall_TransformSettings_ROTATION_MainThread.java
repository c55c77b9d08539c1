/*
 * Declares onRotationMainThread and one dispatcher instance for every implementer. Its call passes
 * each object from the listener's iteration to that method in order.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ROTATION_MainThread<T> extends Iterable<Object> {
    void onRotationMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ROTATION_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ROTATION_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onRotationMainThread(obj);
            }
        }
    };
}
