/*
 * Pairs the onHorizontalFlip callback with one static dispatcher that loops over the listener as
 * an Iterable, calling onHorizontalFlip once per yielded object, in iteration order.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_HORIZONTAL_FLIP<T> extends Iterable<Object> {
    void onHorizontalFlip(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_HORIZONTAL_FLIP<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_HORIZONTAL_FLIP<Object> listener) {
            for (Object obj : listener) {
                listener.onHorizontalFlip(obj);
            }
        }
    };
}
