/*
 * A single mosaic tile that lays out a thumbnail, an optional overlay across the bottom of the
 * image, and an optional line of text below it. The parent sets its size through setSize;
 * onMeasure ignores the parent's width and uses that exact size for the image and overlay, adding
 * only the bottom text's height. setData stores the item and picks what the overlay and bottom
 * text show: a video duration or transcoding spinner, a GIF label, a file name, or the owner's
 * first name loaded asynchronously. resetImage chooses the placeholder, and the two load methods
 * then fetch the stored item's thumbnail with it, so setData and resetImage must come before
 * either load.
 */
package com.valvavan.skydroid.mosaic.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.VideoDocumentItem;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.ui.view.BlurrableImageView;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.ViewUtil;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;

import java.util.List;

import valvavan.UserId;
import valvavan.fodos.TypeCategory;

/**
 * The individual items within a mosaic row.
 */

public class MosaicRowItemView extends ViewGroup {
    private BlurrableImageView imageView;
    private View additionalInfoOverlay;
    private TextView additionalInfoText;
    private LoaderView additionalInfoLoader;
    private TextView bottomText;

    /**
     * Set only by resetImage; it is 0 until then, and the load methods pass that value on.
     */
    private int placeholderResId;
    private boolean showInvertedColors;
    /**
     * Read only in setData, so it has to be set before setData to take effect.
     */
    private boolean showDocumentOwners;

    /**
     * Both are 0 until setSize is called, and the tile then measures 0 pixels wide.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Stored by setData and read by both load methods.
     */
    private DocumentItem currentItem;

    public MosaicRowItemView(Context context) {
        this(context, null);
    }

    public MosaicRowItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MosaicRowItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.view_mosaic_item, this);

        imageView = (BlurrableImageView) findViewById(R.id.listItemImage);
        additionalInfoOverlay = findViewById(R.id.additionalInfoOverlay);
        additionalInfoText = (TextView) findViewById(R.id.additionalInfoText);
        additionalInfoLoader = (LoaderView) findViewById(R.id.additionalInfoLoader);
        bottomText = (TextView) findViewById(R.id.owner);

        // The whole tile starts hidden; something outside this class has to make it visible.
        this.setVisibility(View.GONE);

        // Both start GONE, so onMeasure and onLayout skip them until setData turns them on.
        this.additionalInfoOverlay.setVisibility(View.GONE);
        this.bottomText.setVisibility(View.GONE);
    }

    /**
     * Sets the width and height for the item.
     */
    public void setSize(int rowWidth, int rowHeight) {
        // The parameters are this tile's own width and height; requestLayout makes onMeasure run
        // again with them.
        this.itemWidth = rowWidth;
        this.itemHeight = rowHeight;
        this.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both specs are EXACTLY, so the measured width is always itemWidth, whatever the parent
        // offers.
        int iconWidthSpec = MeasureSpec.makeMeasureSpec(this.itemWidth, MeasureSpec.EXACTLY);
        int iconHeightSpec = MeasureSpec.makeMeasureSpec(this.itemHeight, MeasureSpec.EXACTLY);

        int width = MeasureSpec.getSize(iconWidthSpec);
        int height = 0;

        measureChildWithMargins(imageView, iconWidthSpec, 0, iconHeightSpec, 0);
        // The height includes the image's vertical margins.
        height += ViewUtil.getOuterMeasuredHeight(imageView);

        if (additionalInfoOverlay.getVisibility() != GONE) {
            // The overlay is drawn on top of the image, so it is measured but adds nothing to the
            // height.
            measureChildWithMargins(additionalInfoOverlay, iconWidthSpec, 0, iconHeightSpec, 0);
        }

        // only measure bottom text if it's visible
        if (bottomText.getVisibility() != GONE) {
            // Measured against the parent's height with the image's height already counted as
            // used. For example, a 120 px image and a 30 px text give a height of 150 plus
            // padding.
            measureChildWithMargins(bottomText, iconWidthSpec, 0, heightMeasureSpec, height);
            height += ViewUtil.getOuterMeasuredHeight(bottomText);
        }

        setMeasuredDimension(width, height + getPaddingBottom() + getPaddingTop());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Image at the top, overlay at the bottom, bottom text below the image
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int yOffset = paddingTop;

        ViewUtil.layoutWithMargins(
                imageView, paddingLeft, yOffset, imageView.getMeasuredWidth(),
                imageView.getMeasuredHeight()
        );

       // Accounts for the case when additionalInfoOverlay.visibility = View.GONE
        if (additionalInfoOverlay.getVisibility() != GONE) {
            // Placed so its lower edge sits at the image's bottom less its own bottom padding,
            // which overlaps the lower part of the image.
            ViewUtil.layoutWithMargins(
                    additionalInfoOverlay, paddingLeft,
                    imageView.getBottom() - additionalInfoOverlay.getPaddingBottom() - additionalInfoOverlay.getMeasuredHeight(),
                    additionalInfoOverlay.getMeasuredWidth(),
                    additionalInfoOverlay.getMeasuredHeight()
            );
        }

        // Moves below the image and its margins, so with paddingTop 0 and a 120 px image the
        // bottom text starts at y 120.
        yOffset += ViewUtil.getMeasuredHeightWithMargins(imageView);

        // Accounts for the case when bottomText.visibility = View.GONE
        if (bottomText.getVisibility() != GONE) {
            ViewUtil.layoutWithMargins(
                    bottomText, paddingLeft,
                    yOffset, bottomText.getMeasuredWidth(),
                    bottomText.getMeasuredHeight()
            );
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        // measureChildWithMargins casts each child's params to MarginLayoutParams, so both
        // factories must produce that type.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    public BlurrableImageView getImageView() {
        return imageView;
    }

    private View getAdditionalInfoOverlay() {
        return additionalInfoOverlay;
    }

    private TextView getAdditionalInfoTextView() {
        return additionalInfoText;
    }

    private TextView getBottomText() {
        return bottomText;
    }

    private LoaderView getAdditionalInfoLoaderView() {
        return additionalInfoLoader;
    }

    /**
     * Set extra metadata for an item to place at the bottom of the item in the view.
     */
    public void setData(final DocumentItem item) {
        // keep a reference to the current DocumentItem for loading its image
        this.currentItem = item;

        // getAdditionalInfo returns absent for anything that is not a video or an animated GIF,
        // and the overlay is then hidden.
        Optional<AdditionalInfo> optAdditionalInfo = getAdditionalInfo(item);
        if (optAdditionalInfo.isPresent()) {
            showAdditionalInfo(this.additionalInfoOverlay,
                    this.additionalInfoText,
                    this.additionalInfoLoader,
                    optAdditionalInfo.get()
            );
        } else {
            this.additionalInfoOverlay.setVisibility(View.GONE);
        }

        // show either the file name of a document or the first name of its owner
        if (item.isDocument()) {
            // A document shows its name without extension, in light text on dark gray.
            this.bottomText.setText(item.getFilenameNoExtension());

            bottomText.setTextColor(getContext()
                    .getResources()
                    .getColor(R.color.normal_text_color_dark_bg));
            bottomText.setVisibility(View.VISIBLE);
            bottomText.setBackgroundColor(getContext()
                    .getResources()
                    .getColor(R.color.dark_gray));
        } else {
            // Other items show the owner's first name only when owners are enabled and an owner id
            // exists; pending UpShot items show a fixed label instead, and otherwise the text is
            // hidden.
            if (this.showDocumentOwners) {
                final UserId ownerId = item.getOwnerId();
                if (ownerId != null) {
                    SkydroidValvavan.doWithSession((session, params) -> {
                        // The lookup finishes later, so the check inside onLoaded is what stops a
                        // recycled tile from showing another item's owner. That tag is not set in
                        // this class.
                        UserInfoCache.obtainUsersAsync(session, Lists.newArrayList(ownerId), item
                                        .getViewId(),
                                new UserInfoCache.OnUsersLoaded() {
                                    @Override
                                    public void onLoaded(List<UserInfo> users) {
                                        // Only apply the result if this view still shows the item.
                                        if (users != null && !users.isEmpty() && item.equals
                                                (getTag(R.id.listItemImage))) {
                                            String firstName = users.get(0).getFirstName();
                                            bottomText.setText(firstName);
                                            bottomText.setVisibility(VISIBLE);
                                            bottomText.setBackgroundColor(getContext()
                                                    .getResources()
                                                    .getColor(R.color.metadata_dark_gray));
                                        }
                                    }

                                    // On failure the bottom text is left as it was.
                                    @Override
                                    public void onFailed(Exception ex) {
                                    }
                                });
                        // The value returned from the session callback is not used here.
                        return null;
                    });
                } else if (item instanceof UpShotDocumentItem) {
                    bottomText.setText(R.string.upshot_pending_upload);
                    bottomText.setVisibility(View.VISIBLE);
                } else {
                    bottomText.setVisibility(GONE);
                }
            } else {
                bottomText.setVisibility(GONE);
            }
        }

        // Ties the image view to this item through a string of the item's hash code.
        this.imageView.setCustomTag(String.valueOf(item.hashCode()));
    }

    public void startImageLoad() {
        // Uses the item from the last setData and the placeholder from the last resetImage.
        SkydroidImageLoader.getInstance().loadThumbnailWithoutListener(
                imageView,
                currentItem,
                placeholderResId
        );
    }

    public void startDisplaySizedImageLoad() {
        SkydroidImageLoader.getInstance().loadDisplaySizedThumbnail(imageView,
                currentItem,
                placeholderResId
        );
    }

    public void setShowDocumentOwners(boolean shouldShowDocumentOwners) {
        this.showDocumentOwners = shouldShowDocumentOwners;
    }

    public void setShowInvertedColors(boolean shouldShowInvertedColors) {
        this.showInvertedColors = shouldShowInvertedColors;
    }

    public void resetImage() {
        imageView.setImageBitmap(null);
        // Inverted colors choose the dark placeholder; the id is stored so the later loads use the
        // same one.
        placeholderResId = (showInvertedColors ? R.drawable.placeholder_background_dark : R.drawable.placeholder_background);
        imageView.setBackgroundResource(placeholderResId);
    }

    private static void showAdditionalInfo(@NonNull View overlay,
                                           @NonNull TextView text,
                                           @NonNull View loader,
                                           @NonNull AdditionalInfo info) {
        overlay.setVisibility(View.VISIBLE);
        // When the info has no text, the text view is hidden.
        if (info.hasText()) {
            text.setVisibility(View.VISIBLE);
            text.setText(info.text);
        } else {
            text.setVisibility(View.GONE);
        }
        // The loader is set independently of the text, so a tile can show the spinner with no
        // label.
        loader.setVisibility(info.loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Examples: a transcoding landscape video with aspect ratio 1.78 gets the label and the
     * loader, a transcoding portrait one at 0.56 gets only the loader, a finished video gets its
     * duration with no loader, and an animated GIF gets the GIF label.
     */
    private Optional<AdditionalInfo> getAdditionalInfo(final DocumentItem item) {
        String text = null;
        boolean loading = false;
        if (item instanceof VideoDocumentItem) {
            final VideoDocumentItem video = ((VideoDocumentItem) item);

            // check if the backend is still transcoding this video
            if (video.isTranscodingInProgress()) {
                // show a text label only for landscape items; the loader is shown either way
                if (video.getIconAspectRatio() > 1) {
                    text = getContext().getResources()
                            .getString(R.string.video_transcoding_in_progress_label);
                }
                loading = true;
            } else {
                // If the duration label is empty, hasText is false and showAdditionalInfo hides
                // the text view.
                text = video.getVideoDurationLabel();
            }
        } else {
            if (!isAnimatedGif(item)) {
                return Optional.absent();
            }
            text = getContext().getResources().getString(R.string.gif_label);
        }

        return Optional.of(new AdditionalInfo(text, loading));
    }

    private static boolean isAnimatedGif(final DocumentItem item) {
        // All three conditions must hold, so a GIF with a duration of 0 counts as static and gets
        // no overlay.
        return (
                TypeCategory.IMAGE == item.getTypeCategory()
                        && "image/gif".equals(item.getMimeType())
                        && item.getDurationInMillis() > 0
        );
    }

    /**
     * An immutable pair of the overlay's label and whether its loader is shown.
     */
    private static final class AdditionalInfo {
        public final String text;
        public final boolean loading;

        public AdditionalInfo(String text, boolean loading) {
            this.text = text;
            this.loading = loading;
        }

        public boolean hasText() {
            // Both null and "" count as no text.
            return !TextUtils.isEmpty(text);
        }
    }
}
