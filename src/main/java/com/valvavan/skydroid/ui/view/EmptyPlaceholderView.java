/*
 * A placeholder shown for an empty content category. setPlaceholderCategoryGroup first resets the
 * views, then picks a background, illustration, texts and buttons for the group.
 * setShowSimpleEmptyView hides everything except one line of text, and each of the two calls
 * undoes the other's visibility settings. setPinnedHeaderPadding pads the content clear of the
 * pinned header and the bottom bars. The primary button asks for read-storage permission and turns
 * on automatic photo upload once it is granted; the secondary button launches an import.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.menu.LaunchImportOnClickListener;
import com.valvavan.skydroid.util.DisplayHelper;

public class EmptyPlaceholderView extends FrameLayout {
    private final ImageView backgroundImage;
    private final ImageView backgroundPattern;
    private final UpTextView emptyText;
    private final UpTextView primaryMessage;
    private final UpTextView secondaryMessage;
    private final UpTextView primaryButton;
    private final UpTextView secondaryButton;

    /**
     * Static and shared by every instance, so it takes its context from the clicked view rather
     * than holding one.
     */
    private static View.OnClickListener permissionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ForegroundPermissionsChecker.Builder
                    .of(v.getContext())
                    .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                        @Override
                        public void onPermissionGranted() {
                            // Runs only if the read-storage permission is granted.
                            SkydroidSettings.getInstance().setAutoUploadPhotosEnabled(true);
                        }
                    })
                    .buildAndCheckReadStoragePermission();
        }
    };

    private int pinnedHeaderPadding;

    public EmptyPlaceholderView(final Context context) {
        this(context, null);
    }

    public EmptyPlaceholderView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyPlaceholderView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        this.inflate(context, R.layout.view_empty_placeholder, this);

        backgroundImage = (ImageView) findViewById(R.id.backgroundImage);
        backgroundPattern = (ImageView) findViewById(R.id.backgroundPattern);
        emptyText = (UpTextView) findViewById(R.id.emptyText);
        primaryMessage = (UpTextView) findViewById(R.id.primaryMessage);
        secondaryMessage = (UpTextView) findViewById(R.id.secondaryMessage);
        primaryButton = (UpTextView) findViewById(R.id.primaryButton);
        secondaryButton = (UpTextView) findViewById(R.id.secondaryButton);
    }

    public void setPlaceholderCategoryGroup(final CategoryGroup categoryGroup) {
        // reset almost everything to be hidden
        setBackground(null);
        backgroundPattern.setVisibility(GONE);
        backgroundImage.setVisibility(VISIBLE);
        primaryMessage.setVisibility(VISIBLE);
        secondaryMessage.setVisibility(VISIBLE);
        primaryButton.setVisibility(GONE);
        secondaryButton.setVisibility(VISIBLE);
        emptyText.setVisibility(GONE);

        // A group without a case keeps the reset visibility, along with whatever texts and images
        // the views already held.
        switch (categoryGroup) {
            case PHOTOS_AND_VIDEOS:
                setBackground(getResources().getDrawable(R.drawable.pattern_photo_video));
                backgroundImage.setImageResource(R.drawable.empty_photo);
                primaryMessage.setText(R.string.placeholder_text_title_gallery);
                secondaryMessage.setText(R.string.placeholder_text_body_gallery);
                // The upload button is shown only while automatic photo upload is off.
                primaryButton.setVisibility(SkydroidSettings.getInstance().isAutoUploadPhotosEnabled() ? View.GONE : VISIBLE);
                break;
            case DOCUMENTS:
                setBackground(getResources().getDrawable(R.drawable.pattern_docs));
                backgroundImage.setImageResource(R.drawable.empty_docs);
                primaryMessage.setText(R.string.placeholder_text_title_docs);
                secondaryMessage.setText(R.string.placeholder_text_body_docs);
                break;
            case MUSIC:
                backgroundPattern.setVisibility(VISIBLE);
                backgroundPattern.setImageResource(R.drawable.empty_music_background);
                backgroundImage.setImageResource(R.drawable.empty_music);

                primaryMessage.setText(R.string.placeholder_text_title_music);
                secondaryMessage.setText(R.string.placeholder_text_body_music);
                break;
            case COLLECTION:
                backgroundPattern.setVisibility(VISIBLE);
                backgroundPattern.setImageResource(R.drawable.empty_loop_background);
                backgroundImage.setImageResource(R.drawable.empty_loop);

                primaryMessage.setText(R.string.placeholder_text_title_loops);
                secondaryMessage.setText(getContext().getString(R.string.placeholder_text_body_loops));
                secondaryButton.setVisibility(GONE);
                break;
            case ACTIVITY:
            case UPSHOT:
                setBackgroundColor(getResources().getColor(R.color.light_gray));
                // Resource id 0 clears the illustration.
                backgroundImage.setImageResource(0);

                primaryMessage.setText(R.string.search_empty_text);
                secondaryMessage.setText("");
                primaryButton.setVisibility(GONE);
                secondaryButton.setVisibility(GONE);
                break;
        }
        // Both listeners are attached for every group, including groups where the buttons stay
        // hidden.
        primaryButton.setOnClickListener(permissionClickListener);
        secondaryButton.setOnClickListener(importClickListener);
    }

    public void setShowSimpleEmptyView(@StringRes final int stringRes) {
        // Make everything "empty" again
        emptyText.setVisibility(VISIBLE);
        emptyText.setText(stringRes);

        setBackground(null);
        backgroundPattern.setVisibility(GONE);
        backgroundImage.setVisibility(GONE);
        primaryMessage.setVisibility(GONE);
        secondaryMessage.setVisibility(GONE);
        primaryButton.setVisibility(GONE);
        secondaryButton.setVisibility(GONE);
    }

    public UpTextView getTitleTextView() {
        return primaryMessage;
    }

    public UpTextView getBodyTextView() {
        return secondaryMessage;
    }

    public UpTextView getActionButton() {
        return primaryButton;
    }

    public UpTextView getSecondaryButton() {
        return secondaryButton;
    }

    /**
     * The top padding clears the pinned header. The bottom padding clears the navigation bar, or
     * uses MainActivity's offset when getBottomBar returns non-null. Example: header 120 and a
     * bottom bar of 96 with no MainActivity give padding (0, 120, 0, 96).
     */
    public void setPinnedHeaderPadding(final int pinnedHeaderHeight) {
        pinnedHeaderPadding = pinnedHeaderHeight;
        int navigationBarHeight = 0;
        // The navigation bar height counts only when the software navigation sits at the bottom.
        // Otherwise it stays 0.
        final DisplayHelper.SoftwareNavLocation location = DisplayHelper.getInstance().getSoftwareNavLocation(getContext());
        if (location == DisplayHelper.SoftwareNavLocation.BOTTOM) {
            navigationBarHeight = DisplayHelper.getInstance().getNavigationBarHeight(getContext());
        }
        int bottomPadding = navigationBarHeight;
        if((getContext() instanceof MainActivity) && ((MainActivity)getContext()).getBottomBar() != null){
            // Inside MainActivity with a bottom bar, the bar's height for that navigation location
            // replaces the navigation bar height instead of adding to it.
            bottomPadding = ((MainActivity) getContext()).getBottomBar().getHeightForLocation(location);
        }
        setPadding(0, pinnedHeaderHeight, 0, bottomPadding);
        // Lets content draw into the padded areas, so it can scroll under the header and bars.
        setClipToPadding(false);
    }

    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // A new import launcher is built on each click from the view's context, with ACTIVITY
            // as the analytics source.
            LaunchImportOnClickListener onClickListener = new LaunchImportOnClickListener(getContext(), null, AbstractAnalyticsEvent.Source.ACTIVITY, null);
            onClickListener.onClick(v);
        }
    };
}
