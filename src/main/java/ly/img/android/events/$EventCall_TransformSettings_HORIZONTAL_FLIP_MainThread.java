/*
 * Exposes onHorizontalFlipMainThread together with a dispatcher field, which is implicitly static
 * and final. Its call walks the listener's own iterator and hands each element to that callback.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread<T> extends Iterable<Object> {
    void onHorizontalFlipMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_HORIZONTAL_FLIP_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onHorizontalFlipMainThread(obj);
            }
        }
    };
}
