package ly.img.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import ly.img.android.sdk.models.state.manager.SettingsList;

/*
 * Stand-in for the photo-editor SDK's PhotoEditorBuilder (the SDK core is not served).
 * Starts the editor activity with a settings list; the result comes back to the caller's
 * onActivityResult with the request code (RESULT_IMAGE_PATH in the data on RESULT_OK).
 */
public class PhotoEditorBuilder {
    private final Activity activity;
    private SettingsList settingsList = new SettingsList();

    public PhotoEditorBuilder(@NonNull Activity activity) {
        this.activity = activity;
    }

    public PhotoEditorBuilder setSettingsList(@NonNull SettingsList settingsList) {
        this.settingsList = settingsList;
        return this;
    }

    public Intent getIntent() {
        return new Intent(activity, PhotoEditorActivity.class).putExtra(PhotoEditorActivity.EXTRA_SETTINGS_LIST, settingsList);
    }

    public void startActivityForResult(@NonNull Activity caller, int requestCode) {
        caller.startActivityForResult(getIntent(), requestCode);
    }
}
