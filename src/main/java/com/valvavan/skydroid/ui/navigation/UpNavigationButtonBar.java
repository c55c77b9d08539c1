/*
 * A bar of six navigation buttons inflated from one layout, with one click listener setter per
 * button and a select method that leaves exactly one button active. Callers choose a button by the
 * public INDEX constants: select resolves the index to a button, deactivates every button, then
 * activates the chosen one. The folders button can be hidden, but select still accepts its index
 * and activates it while it is hidden.
 */
package com.valvavan.skydroid.ui.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.valvavan.skydroid.R;

public class UpNavigationButtonBar extends FrameLayout {

    /**
     * Indices accepted by select; music is 2 and documents 3, which differs from the order of the
     * fields below, so callers must use the constants rather than count positions.
     */
    public static final int INDEX_ACTIVITY = 0;
    public static final int INDEX_GALLERY = 1;
    public static final int INDEX_MUSIC = 2;
    public static final int INDEX_DOCUMENTS = 3;
    public static final int INDEX_COLLECTIONS = 4;
    public static final int INDEX_FOLDERS = 5;

    private UpNavigationButton activityButton;
    private UpNavigationButton galleryButton;
    private UpNavigationButton documentsButton;
    private UpNavigationButton musicButton;
    private UpNavigationButton collectionsButton;
    private UpNavigationButton foldersButton;

    public UpNavigationButtonBar(Context context) {
        this(context, null);
    }

    public UpNavigationButtonBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UpNavigationButtonBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.up_navigation_button_bar, this);
        // The layout must hold an UpNavigationButton under each of these ids, or the casts or the
        // calls below throw during construction.
        activityButton = (UpNavigationButton) findViewById(R.id.navigation_activity);
        galleryButton = (UpNavigationButton) findViewById(R.id.navigation_gallery);
        documentsButton = (UpNavigationButton) findViewById(R.id.navigation_documents);
        musicButton = (UpNavigationButton) findViewById(R.id.navigation_music);
        collectionsButton = (UpNavigationButton) findViewById(R.id.navigation_collections);
        foldersButton = (UpNavigationButton) findViewById(R.id.navigation_folders);

        // Each button gets its own spoken label here, separate from the description that each
        // button gives its inner highlight from its type.
        activityButton.setContentDescription(getResources().getString(R.string.navigation_activity));
        galleryButton.setContentDescription(getResources().getString(R.string.navigation_gallery));
        documentsButton.setContentDescription(getResources().getString(R.string.navigation_documents));
        musicButton.setContentDescription(getResources().getString(R.string.navigation_music));
        collectionsButton.setContentDescription(getResources().getString(R.string.navigation_collections));
        foldersButton.setContentDescription(getResources().getString(R.string.navigation_folders));
    }

    /**
     * Each setter replaces the listener of a single button; the bar itself keeps no listener.
     */
    public void setActivityClickListener(OnClickListener listener) {
        activityButton.setOnClickListener(listener);
    }

    public void setGalleryClickListener(OnClickListener listener) {
        galleryButton.setOnClickListener(listener);
    }

    public void setDocumentsClickListener(OnClickListener listener) {
        documentsButton.setOnClickListener(listener);
    }

    public void setMusicClickListener(OnClickListener listener) {
        musicButton.setOnClickListener(listener);
    }

    public void setCollectionsClickListener(OnClickListener listener) {
        collectionsButton.setOnClickListener(listener);
    }

    public void setFoldersClickListener(OnClickListener listener) {
        foldersButton.setOnClickListener(listener);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden folders button takes no space in the bar's layout.
     */
    public void setFoldersVisible(boolean visible) {
        if(visible) {
            foldersButton.setVisibility(VISIBLE);
        } else {
            foldersButton.setVisibility(GONE);
        }
    }

    public void select(int index) {
        UpNavigationButton navigationButton;
        // The index is resolved before anything is deselected, so an unknown index throws
        // IllegalArgumentException and leaves the current selection as it was. For example,
        // select(INDEX_MUSIC) passes 2, picks musicButton, clears all six buttons and then
        // activates musicButton.
        switch (index) {
            case INDEX_ACTIVITY:
                navigationButton = activityButton;
                break;
            case INDEX_GALLERY:
                navigationButton = galleryButton;
                break;
            case INDEX_MUSIC:
                navigationButton = musicButton;
                break;
            case INDEX_DOCUMENTS:
                navigationButton = documentsButton;
                break;
            case INDEX_COLLECTIONS:
                navigationButton = collectionsButton;
                break;
            case INDEX_FOLDERS:
                navigationButton = foldersButton;
                break;
            default:
                throw new IllegalArgumentException("Must be registered index for navigation");
        }
        deselectAll();
        navigationButton.setActive(true);
    }

    /**
     * Sets every button inactive, which restores each button's idle icon where it has a type and
     * hides each highlight.
     */
    private void deselectAll() {
        activityButton.setActive(false);
        galleryButton.setActive(false);
        documentsButton.setActive(false);
        musicButton.setActive(false);
        collectionsButton.setActive(false);
        foldersButton.setActive(false);
    }

}
