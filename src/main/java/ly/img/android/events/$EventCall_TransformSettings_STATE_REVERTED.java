/*
 * Combines onStateReverted with a static dispatcher whose call iterates the listener itself and
 * invokes onStateReverted once for each object it yields.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_STATE_REVERTED<T> extends Iterable<Object> {
    void onStateReverted(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_STATE_REVERTED<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_STATE_REVERTED<Object> listener) {
            for (Object obj : listener) {
                listener.onStateReverted(obj);
            }
        }
    };
}
