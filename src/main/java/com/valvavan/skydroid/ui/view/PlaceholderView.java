package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.util.DisplayHelper;

/**
 * A placeholder view shown for a category group.
 */
public class PlaceholderView extends FrameLayout {

    // The icon in this view
    private ImageView iconView;
    // The title text in this view, displayed below the icon
    private UpTextView titleView;
    // The subtitle (description) text in this view, displayed below the title
    private UpTextView subtitleView;
    // The container of the placeholder content.
    private FrameLayout container;
    // The action button, shown only for the Photos and Videos group
    UpTextView actionButton;
    // A recorded top offset, if available.
    private int topOffset;

    /**
     * Instantiates a new Library placeholder view.
     *
     * @param context the context
     */
    public PlaceholderView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new Library Placeholder view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public PlaceholderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new Library placeholder view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public PlaceholderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.library_placeholder, this);
        container = (FrameLayout) findViewById(R.id.container);
        titleView = (UpTextView) findViewById(R.id.title);
        subtitleView = (UpTextView) findViewById(R.id.description);
        iconView = (ImageView) findViewById(R.id.icon);
        actionButton = (UpTextView) findViewById(R.id.placeholder_button);

        setBackgroundColor(getResources().getColor(R.color.background));
    }

    /**
     * Shows the group.
     *
     * @param group the group
     */
    public void showGroup(CategoryGroup group) {

        // The button will remain hidden unless it is the Photos and Videos group.
        actionButton.setVisibility(GONE);

        // The default case clears only the icon. Title and subtitle keep whatever an earlier call
        // set.
        switch (group) {

            case DOCUMENTS:
                titleView.setText(R.string.group_documents_title);
                subtitleView.setText(R.string.group_documents_description);
                iconView.setImageResource(R.drawable.ic_hero_document);
                break;

            case PHOTOS_AND_VIDEOS:
                titleView.setText(R.string.group_photos_videos_title);
                subtitleView.setText(R.string.group_photos_videos_description);
                iconView.setImageResource(R.drawable.ic_hero_photo);
                actionButton.setText(this.getResources().getString(R.string.group_photos_videos_action));
                actionButton.setVisibility(VISIBLE);
                // The upload button is enabled only while photo upload is not yet turned on. A new
                // listener replaces the previous one on every call.
                actionButton.setEnabled(!SkydroidSettings.getInstance().isAutoUploadPhotosEnabled());
                actionButton.setOnClickListener(new PlaceholderClickListener(this));
                break;

            case MUSIC:
                titleView.setText(R.string.group_music_title);
                subtitleView.setText(R.string.group_music_description);
                iconView.setImageResource(R.drawable.ic_hero_music);
                break;

            case COLLECTION:
                titleView.setText(R.string.group_collection_title);
                subtitleView.setText(R.string.group_collection_description);
                iconView.setImageResource(R.drawable.ic_hero_collection);
                break;

            default:
                // Resource id 0 removes the image.
                iconView.setImageResource(0);
        }
    }

    /**
     * Gets the container.
     *
     * @return the container
     */
    public FrameLayout getContainer() {
        return container;
    }

    /**
     * Gets the title view.
     *
     * @return the title view
     */
    public UpTextView getTitleView() {
        return titleView;
    }


    /**
     * Gets the subtitle view.
     *
     * @return the subtitle view
     */
    public UpTextView getSubtitleView() {
        return subtitleView;
    }

    /**
     * Gets the icon view.
     *
     * @return the icon view
     */
    public ImageView getIconView() {
        return iconView;
    }


    /**
     * Gets the Photo and Video upload button.
     *
     * @return the button
     */
    public UpTextView getActionButton() {
        return actionButton;
    }

    /**
     * Sets the top offset for this view and updates its padding.
     */
    public void setTopOffset(int height) {
        // Stored so the padding can be rebuilt for the new orientation when the configuration
        // changes.
        topOffset = height;
        int eightDp = this.getResources().getDimensionPixelSize(R.dimen.escape_padding_size);
        int top = eightDp + height;
        int right = eightDp;
        int bottom = eightDp;
        int left = eightDp;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            bottom += DisplayHelper.getInstance().getNavigationBarHeight(this.getContext());
        }
        setPadding(left, top, right, bottom);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation decides the bottom padding, so the padding is recomputed from the stored
        // offset.
        setTopOffset(topOffset);
    }
}
