/*
 * Couples onOrientation with a shared dispatcher whose call iterates the given listener and
 * invokes onOrientation with every object it yields, in order.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_ORIENTATION<T> extends Iterable<Object> {
    void onOrientation(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_ORIENTATION<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_ORIENTATION<Object> listener) {
            for (Object obj : listener) {
                listener.onOrientation(obj);
            }
        }
    };
}
