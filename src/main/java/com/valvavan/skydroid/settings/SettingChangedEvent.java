/*
 * Events that carry a changed setting as a key plus a typed value, both fixed at construction. The
 * constructors are package-private, so only code in this package creates them. Each nested
 * subclass looks up its key as a string resource through the application instance and carries a
 * Boolean value.
 */
package com.valvavan.skydroid.settings;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.events.SkydroidEvent;

public abstract class SettingChangedEvent<T> extends SkydroidEvent {

    private final String key;
    private final T value;

    SettingChangedEvent(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public final String getKey() {
        return key;
    }

    public final T getValue() {
        return value;
    }

    public static class CellularUpload extends SettingChangedEvent<Boolean> {
        CellularUpload(boolean value) {
            super(SkydroidApplication.getInstance().getString(R.string.settings_cellular_uploads_key), value);
        }
    }

    public static class AutoUploadPhotos extends SettingChangedEvent<Boolean> {
        AutoUploadPhotos(boolean value) {
            super(SkydroidApplication.getInstance().getString(R.string.settings_auto_upload_photos_key), value);
        }
    }

}
