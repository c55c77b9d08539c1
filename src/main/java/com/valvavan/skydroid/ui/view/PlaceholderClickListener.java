package com.valvavan.skydroid.ui.view;

import android.view.View;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.settings.SkydroidSettings;

/**
 * The photos placeholder's button: turns photo upload on, then shows the group again, which
 * disables the button.
 */
class PlaceholderClickListener implements View.OnClickListener {

    private final PlaceholderView placeholderView;

    PlaceholderClickListener(PlaceholderView placeholderView) {
        this.placeholderView = placeholderView;
    }

    @Override
    public void onClick(View v) {
        SkydroidSettings.getInstance().setAutoUploadPhotosEnabled(true);
        placeholderView.showGroup(CategoryGroup.PHOTOS_AND_VIDEOS);
    }
}
