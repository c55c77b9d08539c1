/*
 * Shows one image or video document as a pager page: a thumbnail is loaded into a temporary touch
 * view first, then a default preview is faded in over it. For documents in the DOCUMENTS UI
 * category, a fitted high-detail image is then loaded back into the temporary view, and the zoom
 * state is carried across each swap. When the page is minimized, its child layout and failure view
 * are scaled (the child layout also translated) toward a top target, either at once or through
 * returned animators. configureForType decides per type category whether zoom gestures are allowed
 * and whether a play button launches the video player. updateDocument reuses the page for another
 * document by clearing the images and HD flags and then reloading.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.analytics.ConsumeContentAnalyticsEvent;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.VideoDocumentItem;
import com.valvavan.skydroid.manager.UpDocumentManager;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.preview.SingleFilePagerTouchView;
import com.valvavan.skydroid.preview.SingleFileUtils;
import com.valvavan.skydroid.preview.TouchView;
import com.valvavan.skydroid.preview.interfaces.PreviewWithHD;
import com.valvavan.skydroid.runtimepermissions.ForegroundPermissionsChecker;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;
import com.valvavan.skydroid.video.PlayerActivity;
import com.valvavan.util.UpLog;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.fodos.TypeCategory;
import valvavan.hapi.queries.UiCategory;

/**
 * This view is for displaying a single media (image or video) DocumentItem at a time.
 */
public class MediaSinglePageView extends AbstractContentPageView implements
        PreviewWithHD {

    /**
     * hdRequested blocks a second high-detail load while one is pending. hdFailed stays set once a
     * load fails until updateDocument clears it, so this view does not retry for the same document.
     */
    private static final String TAG = MediaSinglePageView.class.getSimpleName();

    private boolean hdRequested = false;
    private boolean hdFailed = false;
    /**
     * Gates double-tap and scaling in setImageTouchEnabled; configureForType sets it false only
     * for MOVIE, so a later setChildrenTouchEnabled(true) still cannot turn zoom on for a movie.
     */
    private boolean imageTouchAllowed = true;

    /**
     * A value of -1 or lower makes loadInitialPreview skip loading entirely.
     */
    private int pageIndex;
    private Context context;
    private DocumentItem documentItem;
    /**
     * Receives the first thumbnail, is hidden once the preview has faded in, and is then reused as
     * the target of the high-detail load.
     */
    private SingleFilePagerTouchView temporaryThumbnail;
    /**
     * The layout may or may not make this a SingleFilePagerTouchView, so every touch-specific call
     * on it checks the type first.
     */
    private ImageView previewImage;
    /**
     * Starts hidden; loadThumbnail hides it again on each load and shows it only when a non-movie
     * thumbnail fails.
     */
    private PreviewFailureSinglePageView failureView;
    private FrameLayout childLayout;
    private ImageView videoPlayImage;
    private LoaderView loader;
    /**
     * The platform's short animation time, used as the length of the preview fade-in.
     */
    private long animDuration;

    /**
     * Length of the zoom-state copies and the base of the delays used when swapping in the
     * high-detail image.
     */
    private final int maxTransitionDuration = 200;

    public MediaSinglePageView(Context context, int pos,
                               DocumentItem documentItem) {
        // Not top-aligned by default.
        this(context, pos, documentItem, false); // default value for top-aligned option
    }

    public MediaSinglePageView(final Context context, int pos,
                               DocumentItem documentItem, boolean topAligned) {
        super(context, topAligned);
        this.documentItem = documentItem;
        this.pageIndex = pos;
        this.context = context;
        animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // Runs last because it inflates the layout and starts loading, which reads documentItem
        // and pageIndex.
        initViews();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies touch rules and loader style after a configuration change; for a movie this
        // also repeats the storage permission check.
        configureForType();
    }

    protected DocumentItem getDocumentItem() {
        return documentItem;
    }

    protected long getAnimDuration() {
        return animDuration;
    }

    protected ImageView getTemporaryImageView() {
        return temporaryThumbnail;
    }

    private void initViews() {
        // Subclasses may supply another layout through getLayoutResId, but it must still contain
        // every id looked up below.
        inflate(getContext(), getLayoutResId(), this);
        childLayout = (FrameLayout) findViewById(R.id.childFrameLayout);
        previewImage = (ImageView) findViewById(R.id.previewSinglePageImageView);
        temporaryThumbnail = (SingleFilePagerTouchView) findViewById(R.id.previewSinglePageTemporaryThumbnail);
        videoPlayImage = (ImageView) findViewById(R.id.videoPlayImage);

        failureView = new PreviewFailureSinglePageView(getContext(),
                documentItem);
        failureView.setVisibility(GONE);
        addView(failureView);
        temporaryThumbnail.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        // Registers this page, a PreviewWithHD, as the preview listener of the temporary touch
        // view.
        temporaryThumbnail.setPreviewListener(this);
        if (previewImage instanceof SingleFilePagerTouchView) {
            ((SingleFilePagerTouchView) previewImage).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            ((SingleFilePagerTouchView) previewImage).setPreviewListener(this);
        }
        loader = (LoaderView) findViewById(R.id.loader);
        // Runs only after all child views are found, since loading and configureForType touch the
        // loader and the play button.
        loadInitialPreview();
    }

    /**
     * Scale goes linearly from 1 at minimizationLevel 0 to the fit-to-target scale at 1. Example:
     * with view height 1000, pivot Y 0 and topYFraction 0.5, the target is 500; width 800 with
     * aspect ratio 0.5 gives an image height of 1600 and a fit scale of 0.3125. Level 1 then
     * returns 0.3125, and level 0.5 returns 1 - 0.5 * 0.6875 = 0.65625.
     */
    public float computeScale(float minimizationLevel,
                               float topYFraction) {
        // Only scale down when the image is taller than the target height.
        if (!isImageTallerThan(topYFraction)) {
            return 1.0f;
        } else {
            // The scale would normally be 1.0.  Determine the amount we need to drop this
            // to make the height match the top situation, then adjust with minimizationLevel.
            float imageHeight = getImageHeight();

            final float fitToTargetScale = computeScaledHeight(topYFraction) / imageHeight;

            return 1.0f - minimizationLevel * (1.0f - fitToTargetScale);
        }
    }

    private boolean isImageTallerThan(float topYFraction) {
        // The null check comes first so getImageHeight is never reached without a document.
        return (getDocumentItem() != null && getImageHeight() > computeScaledHeight(topYFraction));
    }

    private float computeTranslationY(
            float minimizationLevel, float topYFraction) {
        float scaledHeight = computeScaledHeight(topYFraction);
        float toTopTranslation = getDistanceToTop();

        // Translation can go up, so the number goes negative
        float translationY;
        if (!isImageTallerThan(topYFraction)) {
            // A short image is moved up by half the space left once the target height is taken
            // from the area below the pivot. With height 1000, pivot 0 and target 500, that is
            // 250, so level 1 gives -250.
            float toCenterMagnitude = (getHeight() - getCustomPivotY() - scaledHeight) / 2.0f;
            translationY = -minimizationLevel * toCenterMagnitude;
        } else {
            translationY = -minimizationLevel * toTopTranslation;
        }
        // Clamps the upward move to the image's own distance from the top. With an image height of
        // 400, that distance is 300, so -250 stays; a taller image has distance 0 and is not
        // moved.
        return Math.max(-toTopTranslation, translationY);
    }

    private float getImageHeight() {
        // Width divided by the icon aspect ratio, so the ratio is read as width over height: width
        // 800 and ratio 0.5 give 1600.
        return getWidth() * 1f / getDocumentItem().getIconAspectRatio();
    }

    private float computeScaledHeight(float topYFraction) {
        // The target height is the given fraction of the space below the custom pivot.
        return (getHeight() - getCustomPivotY()) * topYFraction;
    }

    private float getDistanceToTop() {
        float scaledHeight = getImageHeight();

        // Half of the vertical slack between the image and the space below the pivot; 0 when the
        // image fills that space or overflows it.
        return Math.max(0, (getHeight() - getCustomPivotY() - scaledHeight) / 2.0f);
    }

    @Override
    public void setCustomPivot(final float minimizationLevel,
                                final float topYFraction) {
        // Pivots are set before any scale so that scaling happens around the custom pivot point.
        childLayout.setPivotY(getCustomPivotY());
        childLayout.setPivotX(getCustomPivotX());
        failureView.setPivotY(getCustomPivotY());
        failureView.setPivotX(getCustomPivotX());
        // Apply immediately once laid out; otherwise wait for the next layout pass.
        if (getHeight() > 0) {
            float translationY = computeTranslationY(minimizationLevel, topYFraction);
            childLayout.setTranslationY(translationY);
            float scale = computeScale(minimizationLevel, topYFraction);
            childLayout.setScaleX(scale);
            childLayout.setScaleY(scale);
            // The failure view is scaled with the content but not translated.
            failureView.setScaleX(scale);
            failureView.setScaleY(scale);
        } else {
            ViewTreeObserver.OnGlobalLayoutListener listener =
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Re-runs with the same arguments; if the height is still 0 a new
                            // listener is added, and this one is removed either way, so each
                            // listener fires once.
                            setCustomPivot(minimizationLevel, topYFraction);
                            getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    };
            getViewTreeObserver().addOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Returns animators that the caller must start. Before layout the list is empty, and the
     * failure view only gets its pivots here, not animators.
     */
    @Override
    public List<Animator> createAnimators(final float minimizationLevel,
                                           final float topYFraction) {
        childLayout.setPivotY(getCustomPivotY());
        childLayout.setPivotX(getCustomPivotX());
        failureView.setPivotY(getCustomPivotY());
        failureView.setPivotX(getCustomPivotX());

        // Computed before the layout check, but used only when the view has a height.
        float scale = computeScale(minimizationLevel, topYFraction);
        List<Animator> animators = Lists.newArrayList();
        if (getHeight() > 0) {
            float translationY = computeTranslationY(minimizationLevel, topYFraction);
            animators.add(ObjectAnimator.ofFloat(childLayout,
                    View.TRANSLATION_Y, translationY));
            animators.add(ObjectAnimator.ofFloat(childLayout,
                    View.SCALE_X, scale));
            animators.add(ObjectAnimator.ofFloat(childLayout,
                    View.SCALE_Y, scale));
        } else {
            UpLog.warn(TAG, "Failed to retrieve transformation animators");
        }
        return animators;
    }

    @Override
    public void setChildrenTouchEnabled(boolean isEnabled) {
        if (!isEnabled) {
            // Before gestures are blocked, any zoom is animated back to scale 1 over a duration of
            // 150, so a disabled page is never left zoomed in.
            if (previewImage instanceof TouchView) {
                ((TouchView) previewImage).animateZoomTo(1f, 150f);
            }
            temporaryThumbnail.animateZoomTo(1f, 150f);
        }
        setImageTouchEnabled(isEnabled);
        // The play button follows the same enabled state as image touch.
        videoPlayImage.setClickable(isEnabled);
    }

    /**
     * Sets whether or not to allow double-tap zoom and scaling
     */
    private void setImageTouchEnabled(boolean isEnabled) {
        if (previewImage instanceof SingleFilePagerTouchView) {
            ((SingleFilePagerTouchView) previewImage).setDoubleTapEnabled(imageTouchAllowed && isEnabled);
            ((SingleFilePagerTouchView) previewImage).setScaleEnabled(imageTouchAllowed && isEnabled);
        }
        temporaryThumbnail.setDoubleTapEnabled(imageTouchAllowed && isEnabled);
        temporaryThumbnail.setScaleEnabled(imageTouchAllowed && isEnabled);
    }

    public void updateDocument(final DocumentItem doc, int position) {
        this.documentItem = doc;
        this.pageIndex = position;
        // clear images
        this.temporaryThumbnail.setImageBitmap(null);
        // Old bitmaps are cleared so the previous document does not show while the new one loads.
        // hdRequested and hdFailed are reset for the new document.
        this.previewImage.setImageBitmap(null);
        this.hdRequested = false;
        this.hdFailed = false;
        // Hides any loader still showing from a high-detail load of the previous document.
        setLoaderVisible(false);

        // load thumbs
        loadInitialPreview();
    }

    /**
     * Loads the initial thumbnail and configures the view for the document's type.
     */
    protected void loadInitialPreview() {
        // Skips loading when there is no document or no valid page position.
        if (documentItem != null && pageIndex > -1) {
            // Starts the chain: thumbnail, then fadeInPreview, then possibly the high-detail load.
            loadThumbnailView(temporaryThumbnail);
            configureForType();
        }
    }

    private void showTemporaryView(){
        temporaryThumbnail.setVisibility(View.VISIBLE);
    }

    protected void loadThumbnail(ImageView view,
                                 final SkydroidImageLoader.OnThumbnailLoadedListener listener) {
        // Hidden up front so a failure from an earlier load does not cover a new attempt.
        failureView.setVisibility(View.GONE);
        SkydroidImageLoader.getInstance().loadOptimalThumbnail(view,
                documentItem,
                R.drawable.placeholder_background,
                new SkydroidImageLoader.OnThumbnailLoadedListener() {
                    @Override
                    public void onThumbnailLoaded(final ImageView view,
                                                  Bitmap image) {
                        if (listener != null) {
                            // The caller's listener runs before the preview fade starts.
                            listener.onThumbnailLoaded(view, image);
                        }

                        // top loaded image will update once thumb has been loaded
                        fadeInPreview();
                    }

                    @Override
                    public void onLoadFailed() {
                        if (listener != null) {
                            listener.onLoadFailed();
                        }
                        // Movies never show the failure view from here; other types show it on any
                        // thumbnail failure.
                        if (documentItem.getTypeCategory() != TypeCategory.MOVIE) {
                            failureView.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    protected void loadThumbnailView(ImageView view) {
        // Loads with no extra listener; the fade to the preview still follows on success.
        loadThumbnail(view, null);
    }

    /**
     * Loads the default thumbnail into previewImage. It fades in only while the temporary
     * thumbnail is still visible; otherwise the image is set without any animation or visibility
     * change.
     */
    protected void fadeInPreview() {
        SkydroidImageLoader.getInstance()
                .loadDefaultThumbnail(previewImage,
                        documentItem,
                        new SkydroidImageLoader.OnThumbnailLoadedListener() {
                            @Override
                            public void onThumbnailLoaded(final ImageView view,
                                                          Bitmap image) {
                                ObjectAnimator animator;
                                if (temporaryThumbnail.getVisibility() == View.VISIBLE) {
                                    previewImage.setVisibility(View.VISIBLE);
                                    // Copies the user's current zoom onto the preview so the fade
                                    // does not jump in scale or position.
                                    copyZoomState(temporaryThumbnail, previewImage, maxTransitionDuration);
                                    animator = ObjectAnimator.ofFloat(
                                            previewImage,
                                            View.ALPHA,
                                            0.0f, 1.0f);
                                    animator.setDuration(animDuration);
                                    animator.addListener(new AnimatorListenerAdapter() {

                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // we may not need this image view anymore.
                                            temporaryThumbnail.setVisibility(View.GONE);
                                            // Only documents in the DOCUMENTS UI category request
                                            // the high-detail image automatically once the fade
                                            // ends.
                                            if (documentItem.getUiCategory() == UiCategory.DOCUMENTS) {
                                                onHighDetailRequested();
                                            }
                                        }
                                    });
                                    animator.start();
                                }
                            }

                            @Override
                            public void onLoadFailed() {
                                // If the preview fails, the temporary thumbnail is kept visible as
                                // the shown image.
                                showTemporaryView();
                            }
                        });
    }

    private void launchPlayer() {
        Intent intent = new Intent(context, PlayerActivity.class);
        // check if starting from Activity or Service
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The player is started for a result, so the hosting activity receives it.
            activity.startActivityForResult(intent, 1337);
        } else { // assume service begun launch
            // A non-activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity; CLEAR_TASK
            // also clears any existing task for it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * MOVIE disables touch while a movie is shown. Every other type re-enables touch and hides
     * the play button.
     */
    private void configureForType() {
        // The MOVIE branch never hides the play button; the other two branches always do.
        switch (documentItem.getTypeCategory()) {
            case MOVIE:
                imageTouchAllowed = false;
                setImageTouchEnabled(false);
                // Every MOVIE item is expected to be a VideoDocumentItem; any other class would
                // throw here.
                final VideoDocumentItem videoItem = (VideoDocumentItem) documentItem;
                // After read-storage permission is granted, the play button is shown only if the
                // item reports a local video asset URI.
                ForegroundPermissionsChecker.Builder.of(context)
                        .setGrantedListener(new ForegroundPermissionsChecker.PermissionGrantedListener() {
                            @Override
                            public void onPermissionGranted() {
                                // File should be available from document
                                if (videoItem.getLocalVideoAssetUriString(getContext()) != null) {
                                    setupPlayButton();
                                }
                            }
                        })
                        .buildAndCheckReadStoragePermissionFor(
                                context.getString(R.string.request_permissions_explanation_external_storage_for_video_playback_text));

                // Independent of the permission result, the button is shown when the item is not
                // HLS-playable or is already transcoded; otherwise the loader is shown only while
                // transcoding is in progress.
                if (!videoItem.isHLSPlayable() || videoItem.isTranscoded()) {
                    setupPlayButton();
                } else if (videoItem.isTranscodingInProgress()) { // transcoding indicator
                    loader.setVisibility(VISIBLE);
                }
                // set indicator style
                loader.setStyle("light");
                break;
            case IMAGE:
                imageTouchAllowed = true;
                setImageTouchEnabled(true);
                // Set indicator style
                loader.setStyle("light");
                videoPlayImage.setVisibility(GONE);
                break;
            default:
                // Allow image manipulation for anything else.
                imageTouchAllowed = true;
                setImageTouchEnabled(true);
                // set indicator style
                loader.setStyle("dark");
                videoPlayImage.setVisibility(GONE);
        }
    }

    /**
     * Can run twice for one item (once from the permission grant and once from the checks above);
     * each call simply sets the same listener again.
     */
    private void setupPlayButton() {
        videoPlayImage.setVisibility(VISIBLE);
        videoPlayImage.setClickable(true);
        videoPlayImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log recent playback in stream
                RecentActivityUtils.applyLegacyFilters(documentItem, null, null, null, ActivityContext.SourceFilter.VIEW, null);
                ConsumeContentAnalyticsEvent.logStartVideo(documentItem);

                UpDocumentManager.getInstance().setDocument(documentItem);
                // stop any audio playback
                stopPlaybackService();

                // launch video player activity
                launchPlayer();
            }
        });
    }

    private void stopPlaybackService() {
        // stop the audio notification and service
        Intent close = new Intent("com.valvavan.skydroid.service.MediaPlaybackService.ACTION_CLOSE");
        close.setClass(context, MediaPlaybackService.class);
        context.startService(close);
    }

    protected void setLoaderVisible(boolean shouldShow) {
        loader.setVisibility(shouldShow ? VISIBLE : GONE);
    }

    @Override
    public void onHighDetailRequested() {
        // hdRequested stays true after a success, so each document gets at most one high-detail
        // load until updateDocument resets it.
        if (!hdRequested && !hdFailed) {
            hdRequested = true;
            setLoaderVisible(true);
            // The fitted image is loaded into temporaryThumbnail, which is hidden after the fade
            // and is brought forward again on success.
            SkydroidImageLoader.getInstance().loadFittedThumbnail(
                    temporaryThumbnail,
                    documentItem, true, 0, SkydroidImageLoader.LandscapeDisplay.FIT,
                    new SkydroidImageLoader.OnThumbnailLoadedListener() {
                        @Override
                        public void onThumbnailLoaded(final ImageView thumbnail,
                                                      Bitmap bitmap) {
                            setLoaderVisible(false);
                            // bring the loaded image forward
                            temporaryThumbnail.setVisibility(VISIBLE);
                            // Waits 300 (the transition length plus 100) before copying the
                            // preview's zoom onto the new image.
                            temporaryThumbnail.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Skips the swap if the view has no context by the time the
                                    // delayed task runs.
                                    if (getContext() != null) {
                                        // hide the preview once the transition has run
                                        previewImage.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs after the zoom copy has had its full
                                                // transition time, then hides the old preview and
                                                // drops its bitmap.
                                                previewImage.setVisibility(GONE);
                                                previewImage.setImageBitmap(null);
                                            }
                                        }, maxTransitionDuration);
                                        // transition to new temporary
                                        copyZoomState(previewImage, temporaryThumbnail, maxTransitionDuration);
                                    }
                                }
                            }, maxTransitionDuration + 100);
                        }

                        @Override
                        public void onLoadFailed() {
                            setLoaderVisible(false);
                            Toast.makeText(context, R.string.failedHDPreview, Toast.LENGTH_SHORT).show();
                            hdRequested = false;
                            // Marking the failure blocks further attempts for this document, so
                            // the toast is not repeated.
                            hdFailed = true;
                        }
                    });
        }
    }

    /**
     * Does nothing unless both views are SingleFilePagerTouchView; the scale and scroll are
     * applied over the given duration.
     */
    private void copyZoomState(ImageView fromView, ImageView toView, int maxTransitionDuration) {
        if (fromView instanceof SingleFilePagerTouchView &&
                toView instanceof SingleFilePagerTouchView) {
            SingleFilePagerTouchView previousTouch = (SingleFilePagerTouchView) fromView;
            SingleFilePagerTouchView newTouch = (SingleFilePagerTouchView) toView;
            newTouch.applyZoomState(previousTouch.getScale(),
                    previousTouch.getZoomScrollX(),
                    previousTouch.getZoomScrollY(),
                    maxTransitionDuration);
        }
    }

    /**
     * Either image view counts, because either one may be the visible image at a given point in
     * the swap.
     */
    private boolean isZoomed() {
        // check image view is zoomed
        return isViewZoomed(previewImage) || isViewZoomed(temporaryThumbnail);
    }

    private boolean isViewZoomed(ImageView view) {
        boolean result = false;
        if (view instanceof SingleFilePagerTouchView) {
            float scale = ((SingleFilePagerTouchView) view).getScale();
            // is zoomed in
            result = !SingleFileUtils.isNearlyEqual(scale, 1.0f) && scale >= 1.0f;
        }
        return result;
    }

    /**
     * Both views are reset, so whichever one is visible ends at scale 1, animated over 200.
     */
    private void resetAllZoom() {
        resetImageZoom(previewImage);
        resetImageZoom(temporaryThumbnail);
    }

    private void resetImageZoom(ImageView imageView) {
        if (imageView instanceof SingleFilePagerTouchView) {
            ((SingleFilePagerTouchView) imageView).animateZoomTo(1.0f, 200f);
        }
    }

    @Override
    protected boolean isContentZoomed() {
        // Answers the AbstractContentPageView hook from the zoom of both image views.
        return isZoomed();
    }

    @Override
    protected void resetContentZoom() {
        resetAllZoom();
    }

    protected int getLayoutResId() {
        // Overridable; the layout must provide the child frame, both image views, the play image
        // and the loader.
        return R.layout.view_preview_single_page_media;
    }

    public View getView() {
        // The page is its own view.
        return this;
    }
}
