/*
 * Couples onRotation with a dispatcher that walks the listener's own iterator, calling onRotation
 * with each element; an empty iteration makes no calls.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ROTATION<T> extends Iterable<Object> {
    void onRotation(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ROTATION<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ROTATION<Object> listener) {
            for (Object obj : listener) {
                listener.onRotation(obj);
            }
        }
    };
}
