/*
 * Defines onStateRevertedMainThread plus a single shared dispatcher. Its call treats the listener
 * as its own element source and feeds each yielded object to that callback, in iteration order.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_STATE_REVERTED_MainThread<T> extends Iterable<Object> {
    void onStateRevertedMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_STATE_REVERTED_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_STATE_REVERTED_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onStateRevertedMainThread(obj);
            }
        }
    };
}
