/*
 * An abstract row view that shows a collection's title and a strip of thumbnail previews.
 * Subclasses choose the layout, sizes and placeholder by overriding the protected getters. bind
 * stores the collection as the view's tag and sets the title. If the children are not loaded yet,
 * it hides the photo strip and subscribes a listener; otherwise it registers the listener and
 * draws the thumbnails at once. bindChildren draws only while the collection still equals the tag,
 * so late data for a row that was rebound is ignored. unbind removes the listener.
 */
package com.valvavan.skydroid.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.AudioAlbumItem;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.SimpleOnDataChangedListener;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.mosaic.view.ThumbnailListViewer;
import com.valvavan.skydroid.music.model.ArtistCluster;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

import valvavan.views.ViewType;

public abstract class BaseCondensedView extends LinearLayout {

    /**
     * Holds the collection most recently bound, which is also stored as the tag. It becomes null
     * after unbind.
     */
    protected AbstractDataArray currentCollection;
    private TextView titleView;
    private LinearLayout photoContainer;
    private ThumbnailListViewer thumbnailViewer;
    /**
     * The adapter position from the last bind. It is passed to the selection listener and to the
     * thumbnail viewer.
     */
    private int position;

    /**
     * A listener for data changed events.
     */
    private OnDataChangedListener dataChangedListener = new SimpleOnDataChangedListener() {
        // Fires when the collection's data changes and redraws the thumbnails. bindChildren
        // ignores the call if the view has since been bound to another collection.
        @Override
        public void onDataChanged() {
            if (getContext() != null)
                bindChildren(currentCollection);
        }
    };

    private final SelectionHelper.OnClusteredItemSelectedListener selectionListener;
    private final CategoryGroup categoryGroup;
    private final boolean compact;

    public BaseCondensedView(Context context, SelectionHelper.OnClusteredItemSelectedListener selectionListener, CategoryGroup categoryGroup, boolean compact) {
        this(context, null, selectionListener, categoryGroup, compact);
    }

    public BaseCondensedView(Context context, AttributeSet attrs, SelectionHelper.OnClusteredItemSelectedListener selectionListener, CategoryGroup categoryGroup, boolean compact) {
        this(context, attrs, 0, selectionListener, categoryGroup, compact);
    }

    public BaseCondensedView(Context context, AttributeSet attrs, int defStyle, SelectionHelper.OnClusteredItemSelectedListener selectionListener, CategoryGroup categoryGroup, boolean compact) {
        super(context, attrs, defStyle);
        this.selectionListener = selectionListener;
        this.categoryGroup = categoryGroup;
        this.compact = compact;
        // initViews runs inside the constructor, so overridden getters run before any subclass field
        // is initialised. They must not read subclass state.
        initViews();
    }

    private void initViews() {
        // The layout is inflated first because the lookups and the thumbnail viewer below need its
        // children.
        inflate(getContext(), getRowLayout(), this);

        setOrientation(VERTICAL);
        titleView = (TextView) findViewById(R.id.collectionTitle);
        photoContainer = (LinearLayout) findViewById(R.id.photoContainer);
        // The thumbnail viewer takes its width, height and placeholder from overridable getters,
        // which is why those getters must not rely on subclass fields.
        thumbnailViewer = new ThumbnailListViewer(getContext(), photoContainer, getVariablePreviewWidth(), getPhotoContainerHeight(), getPlaceholderResId());

        // The row click listener is installed only when a selection listener was given. It reports
        // this view, the stored position, 0, null and the current collection.
        if (getSelectionListener() != null) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getSelectionListener().onItemSelectedInArray(BaseCondensedView.this, position, 0, null, getCurrentCollection());
                }
            });
        }

        // This runs last and can be overridden. The default sets a full-width row of
        // up_row_height.
        applyLayoutParams();
    }

    protected int getPhotoContainerHeight() {
        // The photo strip is one normal padding shorter than the row.
        return getResources().getDimensionPixelSize(R.dimen.up_row_height) - getResources().getDimensionPixelSize(R.dimen.normal_padding);
    }

    protected void applyLayoutParams() {
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.up_row_height)));
    }

    public TextView getCollectionTitle() {
        return titleView;
    }

    public LinearLayout getPhotoContainer() {
        return photoContainer;
    }

    /**
     * Bind an {@link com.valvavan.skydroid.data.AbstractDataArray}'s data to this view.
     *
     * @param collection {@code non-null} the collection to bind.
     */
    public void bind(AbstractDataArray collection, int position) {
        this.position = position;
        currentCollection = collection;
        setTag(currentCollection);

        String title = collection.getName();

        // A name of "_none" becomes a localised placeholder: unknown artist for MUSIC collections
        // and unknown for everything else.
        if ("_none".equals(title)) {
            if (collection.getCategoryGroup() == CategoryGroup.MUSIC) {
                title = SkydroidApplication.getInstance().getResources().getString(R.string.unknown_artist);
            } else {
                title = SkydroidApplication.getInstance().getResources().getString(R.string.unknown);
            }
        }
        titleView.setText(title);
        titleView.setTextColor(getResources().getColor(R.color.normal_text_color_light_bg));

        // Only HOME-type view clusters fail this check, and for them the strip is hidden.
        if (shouldShow(currentCollection)) {
            // When the children are not loaded, the strip is hidden, the default limit is applied
            // and the listener is subscribed, so the thumbnails appear later through
            // onDataChanged. When they are loaded, the listener is registered and the thumbnails
            // are drawn now.
            if (!currentCollection.hasLoadedChildren()) {
                if (!currentCollection.hasLoadedChildren()) {
                    photoContainer.setVisibility(View.GONE);
                }
                currentCollection.setDefaultLimit();
                currentCollection.subscribe(dataChangedListener);
            } else {
                currentCollection.addOnDataChangedListener(dataChangedListener);
                bindChildren(currentCollection);
            }
        } else {
            photoContainer.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings(value = {"unchecked"})
    protected void bindChildren(AbstractDataArray collection) {
        // Compares against the tag with equals rather than identity, so data for a collection this
        // view no longer shows is dropped.
        if (collection.equals(getTag())) {
            if (collection.childrenCount() > 0) {
                // Artist clusters show the first track of each album that has tracks, not the
                // cluster's own children. For example, three albums with one of them empty give
                // two thumbnails.
                if (collection instanceof ArtistCluster) {
                    List albumTracks = Lists.newArrayList();
                    for (AudioAlbumItem album : ((ArtistCluster) collection).getArtistItem().getAlbumList()) {
                        if (album.getTrackList() != null && !album.getTrackList().isEmpty()) {
                            albumTracks.add(album.getTrackList().get(0));
                        }
                    }
                    thumbnailViewer .showItems(albumTracks, position);
                } else {
                    thumbnailViewer.showItems(collection.getChildren(), position);
                }
            } else {
                // A collection with no children hides the strip.
                photoContainer.setVisibility(View.GONE);
            }
        }
    }

    protected boolean isCompact() {
        return compact;
    }

    protected SelectionHelper.OnClusteredItemSelectedListener getSelectionListener() {
        return selectionListener;
    }

    protected AbstractDataArray getCurrentCollection() {
        return currentCollection;
    }

    protected int getVariablePreviewWidth() {
        // The preview width is 40% of the screen width, truncated. For example, 1080 px gives 432.
        return (int) (DisplayHelper.getInstance().getScreenSize(getContext()).x * 0.4f);
    }

    protected CategoryGroup getCategoryGroup() {
        return categoryGroup;
    }

    /**
     * Only ViewCluster items of type HOME are hidden, and every other collection is shown.
     */
    protected boolean shouldShow(AbstractDataArray collection) {
        if (collection instanceof ViewCluster) {
            return ((ViewCluster) collection).getType() != ViewType.HOME;
        } else {
            return true;
        }
    }

    protected int getPlaceholderResId() {
        return R.drawable.placeholder_background_dark;
    }

    protected int getRowLayout() {
        return R.layout.view_floating_collection_row;
    }

    /**
     * Removes the listener from the collection and clears the reference. The tag still holds the
     * last collection.
     */
    public void unbind() {
        if (currentCollection != null) {
            currentCollection.removeOnDataChangedListener(dataChangedListener);
            currentCollection = null;
        }
    }
}
