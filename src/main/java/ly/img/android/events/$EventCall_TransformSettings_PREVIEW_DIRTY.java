/*
 * Holds the onPreviewDirty callback and one dispatcher whose call loops over the listener's
 * elements, invoking onPreviewDirty once for each element, in iteration order.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_PREVIEW_DIRTY<T> extends Iterable<Object> {
    void onPreviewDirty(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_PREVIEW_DIRTY<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_PREVIEW_DIRTY<Object> listener) {
            for (Object obj : listener) {
                listener.onPreviewDirty(obj);
            }
        }
    };
}
