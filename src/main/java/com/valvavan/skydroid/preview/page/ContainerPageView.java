/*
 * Hosts one preview page. Construction inflates a thumbnail, a progress container and a loader,
 * then picks a content view from the document's available preview kinds, type category and MIME
 * type and adds it on top of them. Loading ends through finishLoading, which posts a single fade:
 * the content goes to full opacity, the thumbnail is hidden, and the page index is reported once
 * to the event listener. A delayed thumbnail fetch and finishLoading share the synchronized
 * loadScheduled flag, so the fetch starts only if finishLoading has not run since the delay was
 * scheduled. Shrink scaling, animators, touch and back presses are passed through to the content
 * view.
 */
package com.valvavan.skydroid.preview.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.preview.MediaPagerAdapter;
import com.valvavan.skydroid.preview.SingleFilePagerTouchView;
import com.valvavan.skydroid.preview.interfaces.SingleFileViewAnimator;
import com.valvavan.skydroid.ui.view.LoaderView;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.UiThreadHelper;
import com.valvavan.skydroid.util.imageloader.SkydroidImageLoader;
import com.valvavan.util.UpLog;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.util.List;

import valvavan.hapi.queries.PreviewKind;

/**
 * A container for different preview views.
 */
public class ContainerPageView extends FrameLayout implements SingleFileViewAnimator {

    /**
     * These MIME rules decide text previews. A type that starts with the text prefix counts as
     * plain text unless it is one of the two rich-text types; rich text falls back to a media page
     * view.
     */
    public static final String MIME_PDF = "application/pdf";
    public static final String MIME_TEXT_PREFIX = "text/";
    public static final String[] RICH_TEXT_MIME_TYPES = {"text/rtf", "text/richtext"};

    private static final String TAG = "ContainerPageView";

    private DocumentItem documentItem;
    private int pageIndex;
    private MediaPagerAdapter.MediaPagerEventListener eventListener;
    private boolean fullScreen;

    /**
     * Each updateContentView call sets this to a new view, and the constructor makes that call, so
     * it is null only during construction.
     */
    private AbstractContentPageView contentView = null;
    private SingleFilePagerTouchView thumbnailView;
    private FrameLayout progressContainer;
    private LoaderView loaderView;

    /**
     * The thumbnail's scale at full shrink progress. computeScale maps progress 0 to 1 and
     * progress 1 to this value.
     */
    private float contentShrinkScale = .58f;
    private boolean shrunk;

    /** Protected by synchronized (this) */
    private boolean loadScheduled = false;
    /**
     * Keeps notifyLoaded to a single report of the page index, because both a loaded thumbnail and
     * the end of the fade call it.
     */
    private boolean callbackSent = false;

    public interface PageViewLoadedCallback {
        void onPageLoaded();
    }

    /**
     * Ends loading through finishLoading, so it is subject to the same one-shot guard on
     * loadScheduled.
     */
    private PageViewLoadedCallback pageLoadedCallback = new PageViewLoadedCallback() {
        @Override
        public void onPageLoaded() {
            finishLoading();
        }
    };

    public ContainerPageView(Context context, DocumentItem documentItem, int pageIndex,
            MediaPagerAdapter.MediaPagerEventListener eventListener) {
        this(context, documentItem, pageIndex, eventListener, false);
    }

    public ContainerPageView(Context context, DocumentItem documentItem, int pageIndex,
                             MediaPagerAdapter.MediaPagerEventListener eventListener, boolean fullScreen) {
        super(context);
        this.documentItem = documentItem;
        this.pageIndex = pageIndex;
        this.eventListener = eventListener;
        this.fullScreen = fullScreen;
        // The views have to exist before updateContentView runs, because applyShrinkState scales
        // the thumbnail and the default branch may schedule a thumbnail fetch into it.
        initViews();
        updateContentView();
    }

    private void initViews() {
        inflate(getContext(), R.layout.preview_top_view, this);
        progressContainer = (FrameLayout) findViewById(R.id.previewProgress);
        thumbnailView = (SingleFilePagerTouchView) findViewById(R.id.previewLoadingThumbnail);
        thumbnailView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        loaderView = (LoaderView) findViewById(R.id.previewPageProgress);
    }

    /**
     * Creates new page view and updates view layouts.
     */
    private void updateContentView() {
        // Removes the previous content view, so a rebuild after a failed thumbnail load does not
        // leave two content views stacked.
        if (contentView != null) {
            removeView(contentView);
        }
        long availablePreviews = documentItem.getPreviewKindsAvailable();
        // When no preview kinds are available, every category gets a media page view.
        if (PreviewKind.matches(availablePreviews, PreviewKind.NONE)) {
            contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
        } else {
            switch (documentItem.getTypeCategory()) {
                case MOVIE:
                    contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
                    break;
                // Audio is logged as unexpected but still gets a media page view instead of
                // failing.
                case AUDIO:
                    UpLog.debug(TAG, "ContainerPageView should not be used for AUDIO files");
                    contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
                    break;
                case TEXT:
                    // Plain text goes to a web view: as HTML when an HTML preview is available, as
                    // raw text otherwise.
                    if (isPlainTextMime(documentItem.getMimeType())) {
                        contentView = new WebViewPageView(getContext());
                        if (PreviewKind.matches(availablePreviews, PreviewKind.HTML)) {
                            ((WebViewPageView) contentView).loadHtmlPreview(documentItem);
                        } else {
                            ((WebViewPageView) contentView).loadPlainTextPreview(documentItem);
                        }
                    } else {
                        contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
                    }
                    break;
                case IMAGE:
                    // The match is case-sensitive, so only the exact string image/gif selects the
                    // GIF view; every other image uses the media view.
                    if ("image/gif".equals(documentItem.getMimeType())) {
                        contentView = new GifSinglePageView(getContext(), pageIndex, documentItem);
                    } else {
                        contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
                    }
                    break;
                default:
                    // Remaining categories schedule a thumbnail fetch 300 ms ahead. Documents with
                    // more than one page then get the list view, and single pages get the media
                    // view.
                    loadThumbnailDelayed(300);
                    if (documentItem.getNumberOfPages() > 1) {
                        contentView = new DocumentMultiPageView(getContext(), pageIndex, documentItem);
                        // The list view starts fully transparent so that the fade in
                        // setLoadingState brings it in. It is filled by setupListView before it is
                        // added.
                        contentView.setAlpha(0);
                        ((DocumentMultiPageView) contentView).setupListView();
                    } else {
                        contentView = new MediaSinglePageView(getContext(), pageIndex, documentItem, fullScreen);
                    }
            }
        }
        // Called before addView so that a rebuilt content view picks up the current shrink scale
        // and touch state.
        applyShrinkState();
        addView(contentView);
        finishLoading();
    }

    private boolean isPlainTextMime(@Nullable String mimeType) {
        if (mimeType != null) {
            // Lower-casing first makes the check case-insensitive: Text/Plain passes, TEXT/RTF is
            // rejected as rich text, and a null type returns false.
            final String finalMimeType = mimeType.toLowerCase();
            return finalMimeType.startsWith(MIME_TEXT_PREFIX) && !RICH_TEXT_MIME_TYPES[0].equals(finalMimeType) && !RICH_TEXT_MIME_TYPES[1].equals(finalMimeType);
        }
        return false;
    }

    /**
     * Loads a thumbnail after x delay in milliseconds.
     * @param milliseconds Delay time in milliseconds.
     */
    public void loadThumbnailDelayed(int milliseconds) {
        // Clearing the flag re-arms both the delayed fetch and finishLoading; otherwise
        // finishLoading does nothing after one load has ended.
        synchronized (this) {
            loadScheduled =  false;
        }
        UiThreadHelper.getInstance().runDelayed(new Runnable() {
                @Override
                public void run() {
                    // Locks the same monitor as finishLoading, so the flag check and the start of
                    // the fetch cannot interleave with finishLoading setting the flag.
                    synchronized (ContainerPageView.this) {
                        if (!loadScheduled) {
                            SkydroidImageLoader.getInstance().loadOptimalThumbnail(thumbnailView, documentItem, 0,
                                    new SkydroidImageLoader.OnThumbnailLoadedListener() {
                                        @Override
                                        public void onThumbnailLoaded(ImageView view, Bitmap result) {
                                            // A loaded thumbnail reports the page as changed
                                            // straight away, without waiting for the fade.
                                            notifyLoaded();
                                        }

                                        @Override
                                        public void onLoadFailed() {
                                            // On failure the loader fades out and the content view
                                            // is rebuilt, which runs the category choice,
                                            // applyShrinkState and finishLoading again.
                                            setLoadingState(false);
                                            updateContentView();
                                        }
                                    });
                            // Shows the progress views once the fetch has started. The loader
                            // stays visible until the fade-out begins.
                            setLoadingState(true);
                        }
                    }
                }
        }, milliseconds);
    }

    /**
     * Ends the loading state once, on the UI thread.
     */
    public void finishLoading() {
        synchronized (this) {
            // The fade is posted only when the flag was clear. Repeated calls therefore fade once,
            // until loadThumbnailDelayed clears the flag again.
            if (!loadScheduled) {
                loadScheduled = true;
                UiThreadHelper.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingState(false);
                    }
                });
            }
        }
    }

    /**
     * Shows the progress views or fades in the contentView depending on loading.
     *
     * @param loading true = loading. false = finished.
     */
    private void setLoadingState(final boolean loading) {
        if (loading) {
            progressContainer.setVisibility(View.VISIBLE);
            loaderView.setVisibility(View.VISIBLE);
        } else {
            // Fades the content in and the thumbnail out together.
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(contentView, View.ALPHA, 1),
                    ObjectAnimator.ofFloat(thumbnailView, View.ALPHA, 0));
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    loaderView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    thumbnailView.setVisibility(View.GONE);
                    // Alpha is restored after the thumbnail is hidden, so it is fully opaque the
                    // next time it is shown.
                    thumbnailView.setAlpha(1);
                    notifyLoaded();
                }
            });
            // Without a content view the animation never starts, so its listener never runs and
            // the thumbnail stays as it is.
            if (contentView != null) {
                animatorSet.start();
            }
        }
    }

    /**
     * Scales linearly from 1 at progress 0 down to contentShrinkScale at progress 1. With the
     * default .58, progress 0.5 gives 1 - 0.5 * 0.42 = 0.79.
     */
    public float computeScale(float progress) {
        return 1 - progress * (1 - contentShrinkScale);
    }

    @Override
    public void setCustomPivot(float progress, float scaleX) {
        // Only the thumbnail is scaled here, about the top centre, with pivot X at half the width
        // and pivot Y at 0. The content view applies its own scaling from progress and scaleX.
        thumbnailView.setPivotX(getCustomPivotX());
        thumbnailView.setPivotY(getCustomPivotY());
        thumbnailView.setScaleX(computeScale(progress));
        thumbnailView.setScaleY(computeScale(progress));
        if (contentView != null) {
            contentView.setCustomPivot(progress, scaleX);
        } else {
            UpLog.debug(TAG, "previewContentView was null when setting scale");
        }
    }

    @Override
    public List<Animator> createAnimators(float progressFromNeutral, float scaleX) {
        return contentView != null
                ? contentView.createAnimators(progressFromNeutral, scaleX)
                : Lists.<Animator>newArrayList();
    }

    /** Returns half the screen width. */
    @Override
    public float getCustomPivotX() {
        // Measured on every call, unlike the screen size that AbstractContentPageView caches.
        return DisplayHelper.getInstance().getScreenSize(getContext()).x / 2f;
    }

    @Override
    public float getCustomPivotY() {
        return 0;
    }

    @Override
    public void setChildrenTouchEnabled(boolean enabled) {
        if (contentView != null) {
            contentView.setChildrenTouchEnabled(enabled);
        }
    }

    /**
     * Only records the flag; it takes effect at the next applyShrinkState call.
     */
    public void setShrunk(boolean shrunk) {
        this.shrunk = shrunk;
    }

    public void setContentShrinkScale(float contentShrinkScale) {
        this.contentShrinkScale = contentShrinkScale;
    }

    public void applyShrinkState() {
        if (shrunk) {
            // Shrunk means full progress with touch turned off. Unshrunk resets progress to 0 and
            // turns touch back on.
            setCustomPivot(1, this.contentShrinkScale);
            setChildrenTouchEnabled(false);
        } else {
            setCustomPivot(0, this.contentShrinkScale);
            setChildrenTouchEnabled(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (contentView != null) {
            // The content view receives every touch that reaches this container, and the event
            // then gets the default handling as well.
            contentView.dispatchTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    private void notifyLoaded() {
        // Fires once per instance, and only when a listener was supplied.
        if (eventListener != null && !callbackSent) {
            eventListener.onPageChanged(pageIndex);
            callbackSent = true;
        }
    }

    public DocumentItem getDocumentItem() {
        return documentItem;
    }

    public boolean handleBackPress() {
        // Returns true only when the content was zoomed and has just been reset, so the caller can
        // consume the back press.
        return contentView != null ? contentView.resetZoomIfZoomed() : false;
    }

}
