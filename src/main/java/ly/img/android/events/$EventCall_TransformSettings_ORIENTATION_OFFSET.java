/*
 * Combines onOrientationOffset with a static dispatcher that treats the listener as its own
 * source, calling onOrientationOffset for each object the listener yields.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ORIENTATION_OFFSET<T> extends Iterable<Object> {
    void onOrientationOffset(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ORIENTATION_OFFSET<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ORIENTATION_OFFSET<Object> listener) {
            for (Object obj : listener) {
                listener.onOrientationOffset(obj);
            }
        }
    };
}
