/*
 * Declares a one-argument callback and a single shared dispatcher. The dispatcher iterates the
 * listener itself and passes each element it yields to onCropRectTranslateMainThread; an empty
 * iteration makes no calls.
 */
package ly.img.android.events;

import ly.img.android.sdk.models.EventCall;

public interface $EventCall_TransformSettings_CROP_RECT_TRANSLATE_MainThread<T> extends Iterable<Object> {
    void onCropRectTranslateMainThread(T self);

    EventCall dispatcher = new EventCall<$EventCall_TransformSettings_CROP_RECT_TRANSLATE_MainThread<Object>>() {
        @Override
        public void call($EventCall_TransformSettings_CROP_RECT_TRANSLATE_MainThread<Object> listener) {
            for (Object obj : listener) {
                listener.onCropRectTranslateMainThread(obj);
            }
        }
    };
}
