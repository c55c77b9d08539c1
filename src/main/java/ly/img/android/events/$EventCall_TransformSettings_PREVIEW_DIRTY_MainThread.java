/*
 * Pairs onPreviewDirtyMainThread with a shared, implicitly static dispatcher. It iterates the
 * listener as an Iterable and hands every yielded object to that callback.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_PREVIEW_DIRTY_MainThread<T> extends Iterable<Object> {
    void onPreviewDirtyMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_PREVIEW_DIRTY_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_PREVIEW_DIRTY_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onPreviewDirtyMainThread(obj);
            }
        }
    };
}
