/*
 * Runs a floating bubble window service built on StandOutWindow: a draggable bubble, a full-screen
 * preview pager, and separate full-screen overlays for onboarding hints, home hints, the current
 * camera and a side drop target. Start data carries an image Uri or a view id. For signed-in users
 * the image is loaded and the onboarding moved on, while a view id opens the preview. Touches on
 * the bubble go to a gesture detector and a velocity tracker. Dragging past a threshold shows the
 * side overlay, and on release the bubble snaps to a screen edge unless the finger ended over the
 * side target. Onboarding progress is kept in AppSettings, and listener and runnable helpers that
 * receive this instance move it forward; event-bus listeners and a local broadcast receiver are
 * registered in onCreate and unregistered in onDestroy.
 */
package com.valvavan.skydroid.floating.window;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.VelocityTrackerCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valvavan.skydroid.auth.AuthManager;
import com.valvavan.skydroid.data.Cluster;
import com.valvavan.skydroid.data.UpShotDocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.events.EventBus;
import com.valvavan.skydroid.events.EventListener;
import com.valvavan.skydroid.floating.onboarding.HomeOnboardingState;
import com.valvavan.skydroid.floating.onboarding.OnboardingChangedEvent;
import com.valvavan.skydroid.floating.onboarding.OnboardingState;
import com.valvavan.skydroid.floating.state.ClusterTracker;
import com.valvavan.skydroid.floating.state.FloatingStateEvent;
import com.valvavan.skydroid.floating.state.FloatingWindowState;
import com.valvavan.skydroid.floating.state.WindowVisibility;
import com.valvavan.skydroid.floating.view.UpShotBubble;
import com.valvavan.skydroid.floating.view.UpShotCurrentCameraOverlayView;
import com.valvavan.skydroid.floating.view.UpShotOnboardingOverlayView;
import com.valvavan.skydroid.floating.view.UpShotPreviewPager;
import com.valvavan.skydroid.floating.view.UpShotSideOverlayView;
import com.valvavan.skydroid.settings.AppSettings;
import com.valvavan.skydroid.ui.animation.EaseInInterpolator;
import com.valvavan.skydroid.ui.animation.EaseOutInterpolator;
import com.valvavan.skydroid.upload.UploadCompletedEvent;
import com.valvavan.skydroid.util.ScreenUtils;
import com.valvavan.util.AppLog;

import java.util.concurrent.TimeUnit;

import valvavan.hapi.queries.UpViewType;

import wei.mark.standout.StandOutWindow;

/**
 * Floating window service hosting the bubble, its preview pager and the onboarding overlays.
 */
public class UpShotWindow extends StandOutWindow {

	private static final String LOG_TAG = "UpShotWindow";

	/**
	 * Bundle keys read in the start handler a(int, int, Bundle, Class, int).
	 */
	public static final String EXTRA_IMAGE_URI = "extra_upshot_window_img_uri";
	public static final String EXTRA_VIEW_ID = "extra_upshot_window_view_id";

	/**
	 * Share of the bubble's size left on screen when docked. For a 100 px bubble on a 1080 px wide
	 * portrait screen, the right dock is 1080 - 80 = 1000 and the left dock is -20, so 80 px stay
	 * visible either way.
	 */
	public static final float BUBBLE_OFFSET_RATIO = 0.8f;

	/**
	 * Passed as both velocities after a configuration change. With zero drag distances, the edge
	 * is then picked by which half of the screen the bubble sits in, and the snap lasts at most
	 * 300 ms.
	 */
	public static final float NO_POSITION = -1.0f;

	/**
	 * Speed threshold in pixels per millisecond, because velocities are computed with a 1 ms unit.
	 * A release faster than this, with a long enough drag, picks the edge in the drag direction.
	 */
	public static final float EDGE_RATIO = 0.2f;

	/**
	 * Raw screen coordinates of the last ACTION_DOWN, used to measure drag distance on move and
	 * up.
	 */
	private int touchDownX, touchDownY;

	/**
	 * Created in setupPreviewPager, so scheduleAutoHide, cancelAutoHide and
	 * showCameraOverlayDelayed only work after that has run.
	 */
	Handler mainHandler;

	UpShotPreviewPager previewPager;

	/**
	 * Created lazily by showOnboarding and removed and nulled on CLEAR, so the next visible state
	 * builds a fresh view.
	 */
	UpShotOnboardingOverlayView onboardingOverlay;
	/**
	 * Managed the same way by showHomeOnboarding.
	 */
	UpShotOnboardingOverlayView homeOverlay;
	/**
	 * Set when the side overlay is added, so repeated move events add it only once.
	 * hideSideOverlay does nothing while this is false.
	 */
	boolean sideOverlayShown;
	UpShotSideOverlayView sideOverlay;
	/**
	 * Keeps showCameraOverlay from adding the camera view a second time. hideCameraOverlay only
	 * fades when it is true.
	 */
	boolean cameraOverlayShown;
	UpShotCurrentCameraOverlayView cameraOverlay;
	private UpShotBubble bubble;

	/**
	 * Whether the latest drag position lies inside the side target. When true, release skips the
	 * edge snap and hideSideOverlay hides the bubble.
	 */
	boolean overSideOverlay;
	private GestureDetector gestureDetector;
	/**
	 * Gets this window. Touches it consumes never reach the drag handling in the touch method.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureListener(
			this);
	/**
	 * Becomes true once movement passes the threshold and stays true until up or cancel, so later
	 * small moves keep updating the side overlay.
	 */
	boolean dragging = false;

	/**
	 * Obtained on the first ACTION_DOWN and cleared on later ones instead of being obtained again.
	 */
	private VelocityTracker velocityTracker;
	/**
	 * Latest velocities in pixels per millisecond. They are reset on each ACTION_DOWN and read
	 * when the bubble snaps on release.
	 */
	float velocityX = 0.0f, velocityY = 0.0f;

	/**
	 * Handles start data. It refreshes the bubble on every call, even for signed-out users, and
	 * stops there when no one is signed in. An image Uri shows a one-time confirm hint (the plain
	 * one when there is no unconfirmed cluster, the shared one otherwise) or clears the hint, then
	 * loads the image. A view id clears onboarding and opens the preview, and both can apply in
	 * one call.
	 */
	@Override
	public void a(final int id,
			final int requestCode,
			final Bundle data,
			final Class<? extends StandOutWindow> aclass,
			final int startId) {
		final Uri imageUri;
		final String viewId;
		imageUri = data.getParcelable(EXTRA_IMAGE_URI);
		viewId = data.getString(EXTRA_VIEW_ID);
		refreshBubble();

		if (!AuthManager.isSignedIn()) {
			return;
		}

		/* Handle an incoming image. */
		if (imageUri != null) {
			final Cluster cluster = ClusterTracker.getInstance().getCurrentCluster();
			final AppSettings appSettings = AppSettings.getInstance();
			// Each seen flag is set before showOnboarding runs, so even if the hint is filtered
			// out there, later images go straight to CLEAR.
			if (cluster == null || ClusterTracker.getInstance().isConfirmed(cluster)) {
				/* No pending cluster. */
				if (!appSettings.hasSeenPhotoConfirm()) {
					appSettings.setSeenPhotoConfirm(true);
					showOnboarding(OnboardingState.TAKE_A_PHOTO_CONFIRM);
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
			} else {
				/* Pending cluster. */
				if (!appSettings.hasSeenSharedPhotoConfirm()) {
					appSettings.setSeenSharedPhotoConfirm(true);
					showOnboarding(OnboardingState.TAKE_A_PHOTO_CONFIRM_SHARED);
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
			}
			// Loading starts after the onboarding state is chosen.
			loadImage(imageUri);
		}

		if (viewId != null) {
			showOnboarding(OnboardingState.CLEAR);
			openPreviewWhenAttached();
		}
	}

	/**
	 * Open the preview once the preview pager is attached to the window.
	 */
	private void openPreviewWhenAttached() {
		if (previewPager == null) {
			return;
		}

		if (previewPager.isOpen()) {
			return;
		}

		if (previewPager.isAttached()) {
			previewPager.open();
		} else {
			previewPager.addOnAttachStateChangeListener(new PreviewAttachListener(this));
		}
	}

	/**
	 * Hands the Uri and this window to LoadImageTask.
	 */
	private void loadImage(Uri uri) {
		new LoadImageTask(this, uri).execute();
	}

	/**
	 * Refresh the bubble for the current cluster.
	 */
	public void refreshBubble() {
		// Passing null makes updateBubble fall back to the current cluster.
		updateBubble((UpShotDocumentItem) null);
	}

	/**
	 * A document's thumbnail takes priority over the current cluster. Nothing changes when the
	 * bubble has not been built yet, or when both the document and the cluster are null.
	 */
	public void updateBubble(UpShotDocumentItem document) {
		if (bubble != null) {
			if (document != null) {
				bubble.loadThumbnail(document);
			} else if (ClusterTracker.getInstance().getCurrentCluster() != null) {
				bubble.setCluster(ClusterTracker.getInstance().getCurrentCluster());
			}
		}
	}

	/**
	 * Builds the window content. The bubble must exist before setupPreviewPager, because the pager
	 * receives it and a runnable is posted on it. In landscape the bubble is turned to match the
	 * rotated layout, and the preview opens at once unless overlays are disabled in settings.
	 */
	@Override
	public void a(final int id, final FrameLayout frame) {
		bubble = new UpShotBubble(this);
		setupPreviewPager();

		/* Rotate if the device is rotated. */
		if (isLandscape()) {
			// The same -90 degree rotation is set again or undone in onConfigurationChanged.
			bubble.setRotation(-90.0f);
		}

		frame.addView(bubble);

		if (isLandscape() && !AppSettings.getInstance().isOverlayDisabled()) {
			openPreviewWhenAttached();
		}
	}

	/**
	 * Create and add the preview pager to the window.
	 */
	public void setupPreviewPager() {
		/* Create layout params for the full-screen pager and add it. */
		final int previewWidth = ScreenUtils.getInstance().getScreenSize(this).x;
		// Height is the screen height less the status bar, plus one pixel. For example, 1920 - 63
		// + 1 = 1858.
		final int previewHeight = ScreenUtils.getInstance().getScreenSize(this).y
				- ScreenUtils.getInstance().getStatusBarHeight(getApplicationContext()) + 1;
		final StandOutLayoutParams params = new StandOutLayoutParams(
				this, 123,

				previewWidth, previewHeight,
				previewWidth, 0
		);

		params.a(false);
		params.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED;

		/* Create the view and its gesture detector, and attach it to the window manager. */
		previewPager = new UpShotPreviewPager(this, g(), bubble, params);
		gestureDetector = new GestureDetector(
				getApplicationContext(), gestureListener);
		mainHandler = new Handler(Looper.getMainLooper());

		// The pager is added with its own full-screen params, apart from the bubble's frame.
		g().addView(previewPager, params);

		/* Continue once the bubble has been laid out. */
		bubble.post(new BubbleAttachRunnable(this));

		/* Resume the onboarding overlay unless it is done. */
		AppSettings appSettings = AppSettings.getInstance();
		// showOnboarding reads previewPager, so this has to follow the pager's creation.
		if (appSettings.getOnboardingState() != OnboardingState.DONE) {
			showOnboarding(appSettings.getOnboardingState());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppLog.info(LOG_TAG, "onCreate");
		// The listener fields are set at construction, so they already exist here even though they
		// are declared further down. Each registration has a matching unregister in onDestroy.
		EventBus.getInstance().register(clusterStateListener,
				FloatingStateEvent.class
		);
		EventBus.getInstance().register(uploadListener,
				UploadCompletedEvent.class
		);
		EventBus.getInstance().register(onboardingEventListener,
				OnboardingChangedEvent.class);

		// Upload completion is also heard through this local broadcast action, in addition to the
		// UploadCompletedEvent listener.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(uploadReceiver,
				new IntentFilter("com.valvavan.skydroid.upload.UploadService.ACTION_UPLOAD_COMPLETED"));
	}

	@Override
	public void onDestroy() {
		AppLog.info(LOG_TAG, "onDestroy");
		EventBus.getInstance().unregister(clusterStateListener,
				FloatingStateEvent.class
		);
		EventBus.getInstance().unregister(uploadListener,
				UploadCompletedEvent.class
		);
		EventBus.getInstance().unregister(onboardingEventListener,
				OnboardingChangedEvent.class);

		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(uploadReceiver);

		// The superclass is destroyed only after every listener and receiver has been removed.
		super.onDestroy();
	}

	/**
	 * Removes both onboarding overlays. CLEAR passes the closed-window and foreground checks, so
	 * this works while the window is closing.
	 */
	public void clearOverlays() {
		showOnboarding(OnboardingState.CLEAR);
		showHomeOnboarding(HomeOnboardingState.CLEAR);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		// Runs only when x(123) is non-null. Dropping the cached layoutParams makes d(123, null)
		// rebuild them for the new orientation. The bubble's rotation is then reapplied, and it
		// snaps to an edge with no fling.
		if (x(123) != null) {
			layoutParams = null;
			d(123, null);
			if (previewPager != null) {
				previewPager.resetLayout();
			}
			if (isLandscape()) {
				bubble.setRotation(-90.0f);
			} else {
				bubble.setRotation(0.0f);
			}
			snapBubbleToEdge(NO_POSITION, NO_POSITION, 0, 0);
		}
	}

	private EventListener<? extends FloatingStateEvent> clusterStateListener = new ClusterStateListener(
			this);
	private BroadcastReceiver uploadReceiver = new UploadCompletedReceiver(this);

	private EventListener<UploadCompletedEvent> uploadListener = new UploadListener(this);

	private EventListener<OnboardingChangedEvent> onboardingEventListener = new OnboardingEventListener(
			this);

	/**
	 * A view counts as attached when it has a window token. A freshly added overlay is not
	 * attached yet, which is why the onboarding code has separate initialized branches.
	 */
	private boolean isAttached(View v) {
		return v != null && v.getWindowToken() != null;
	}

	/**
	 * A cluster counts as pending when it exists but is not yet confirmed, the same test the start
	 * handler uses for images.
	 */
	final boolean hasPendingCluster() {
		Cluster cluster = ClusterTracker.getInstance().getCurrentCluster();
		return cluster != null && !ClusterTracker.getInstance().isConfirmed(cluster);
	}

	private void showOnboarding(OnboardingState onboardingState) {
		// Shows the state at once, with no start delay.
		showOnboarding(onboardingState, 0);
	}

	/**
	 * Guards run before any view is created, so a rejected state leaves the current overlay
	 * untouched. CLEAR is still blocked by an open preview, landscape orientation, or onboarding
	 * already DONE. Each state other than CLEAR restarts the five-second auto-hide timer.
	 */
	private void showOnboarding(OnboardingState onboardingState, final long delay) {
		final AppSettings appSettings = AppSettings.getInstance();

		/* If the preview is opened over the bubble, don't construct or show the onboarding. */
		if (previewPager.isOpen()) {
			return;
		}

		/*
		 * Handle activity state.
		 */
		if (FloatingWindowState.visibility == WindowVisibility.CLOSED
				&& onboardingState != OnboardingState.CLEAR) {
			return;
		}

		/*
		 * Don't show onboarding when app is not in foreground.
		 */
		if (!FloatingWindowState.isInForeground()
				&& onboardingState != OnboardingState.CLEAR) {
			return;
		}

		/*
		 * Don't show onboarding in landscape mode.
		 */
		if (isLandscape()) {
			return;
		}

		/*
		 * Don't show onboarding once it is done.
		 */
		if (appSettings.getOnboardingState() == OnboardingState.DONE) {
			return;
		}

		// The full photo hints are skipped once their confirm step has been seen.
		if (onboardingState == OnboardingState.TAKE_A_PHOTO
				&& appSettings.hasSeenPhotoConfirm()) {
			return;
		}

		if (onboardingState == OnboardingState.TAKE_A_PHOTO_SHARED
				&& appSettings.hasSeenSharedPhotoConfirm()) {
			return;
		}

		/* Create and attach the onboarding view. */
		boolean initialized = false;
		if (onboardingOverlay == null) {
			initialized = true;
			onboardingOverlay = new UpShotOnboardingOverlayView(this);

			int w = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
			int h = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;

			final StandOutLayoutParams params = new StandOutLayoutParams(this,
					123, w, h,
					Integer.MIN_VALUE,
					Integer.MIN_VALUE
			);

			// The overlay is fixed to portrait and does not take touches, so touches go through to
			// the bubble underneath.
			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			params.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED
					| StandOutLayoutParams.FLAG_NOT_TOUCHABLE;
			g().addView(onboardingOverlay, params);
		}

		if (onboardingState != OnboardingState.CLEAR) {
			this.scheduleAutoHide();
		}

		/*
		 * Show onboarding animations.
		 */
		final OnboardingState currentOnboarding = appSettings.getOnboardingState();
		boolean isShrink = onboardingState == OnboardingState.TAKE_A_PHOTO_SMALL
				|| onboardingState == OnboardingState.TAKE_A_PHOTO_SMALL_SHARED;
		boolean wasStore = currentOnboarding == OnboardingState.TAKE_A_PHOTO
				|| currentOnboarding == OnboardingState.TAKE_A_PHOTO_SHARED;

		// Moving from a full photo hint to anything but its small form undoes the shrink transform
		// and empties the texts, so the overlay starts from its full layout.
		if (!isShrink && wasStore) {
			onboardingOverlay.getContentLayout().setTranslationY(0);
			onboardingOverlay.getBackdrop().setTranslationY(0);
			onboardingOverlay.getBackdrop().setScaleY(1.0f);
			onboardingOverlay.getTitleView().setText("");
			onboardingOverlay.getSubtitleView().setText("");
		}

		final boolean hasText;
		final String title;
		final String subtitle;
		final Runnable onboardingAction;
		final AnimatorSet shrinkSet;
		final ObjectAnimator fadeOut;
		final int translation;
		switch (onboardingState) {
			case WELCOME:
				// Fades the overlay's alpha from 0 to 1 over 300 ms. WelcomeAnimatorListener
				// receives the settings and the state.
				onboardingOverlay.getTitleView().setText(
						getResources().getString(2131690018));
				onboardingOverlay.getSubtitleView().setVisibility(View.GONE);
				fadeOut = ObjectAnimator.ofFloat(onboardingOverlay, View.ALPHA, 0,
						1
				);
				fadeOut.setDuration(300);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				fadeOut.addListener(new WelcomeAnimatorListener(this,
						appSettings, onboardingState));
				UpShotWindow.startAnimation(fadeOut, onboardingOverlay);

				break;
			case TAKE_A_PHOTO:
			case TAKE_A_PHOTO_SHARED:

				// A non-empty title means the overlay already shows a hint, so the new one can
				// cross-fade in with the given delay.
				hasText = !TextUtils.isEmpty(onboardingOverlay.getTitleView()
						.getText().toString());

				if (isAttached(onboardingOverlay) && hasText) {
					Animator takePhotoFadeIn = null;
					if (onboardingState == OnboardingState.TAKE_A_PHOTO) {
						takePhotoFadeIn = onboardingOverlay.createFadeSequence(
								getResources().getString(
										2131690010),
								getResources().getString(
										2131690009),
								new PhotoConfirmListener(this, appSettings,
										onboardingState));
					} else if (onboardingState == OnboardingState.TAKE_A_PHOTO_SHARED) {
						takePhotoFadeIn = onboardingOverlay.createFadeSequence(
								getResources().getString(
										2131690003),
								getResources().getString(
										2131690002
								), new SharedConfirmListener(this)

						);
					}

					startAnimationDelayed(takePhotoFadeIn, onboardingOverlay, delay);
					return;
				} else if (initialized || !hasText) {
					title = onboardingState == OnboardingState.TAKE_A_PHOTO ? getString(2131690010)
							: onboardingState == OnboardingState.TAKE_A_PHOTO_SHARED ? getString(2131690003)
							: null;
					subtitle = onboardingState == OnboardingState.TAKE_A_PHOTO ? getString(2131690009)
							: onboardingState == OnboardingState.TAKE_A_PHOTO_SHARED ? getString(2131690002)
							: null;
					onboardingAction = onboardingState == OnboardingState.TAKE_A_PHOTO ? new PhotoRunnable(
							this)
							: onboardingState == OnboardingState.TAKE_A_PHOTO_SHARED
							? new SharedPhotoRunnable(this)
							: null;

					if (!TextUtils.isEmpty(title)) {
						onboardingOverlay.getTitleView().setText(title);
					}
					if (!TextUtils.isEmpty(subtitle)) {
						onboardingOverlay.getSubtitleView().setText(subtitle);
					}
					if (onboardingAction != null) {
						onboardingOverlay.postDelayed(onboardingAction, 2500);
					}
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
				break;
			case TAKE_A_PHOTO_SMALL:
			case TAKE_A_PHOTO_SMALL_SHARED:
				if (isAttached(onboardingOverlay)) {
					int h1 = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;
					// Moves the content up by half the screen height less twice a dimension, for
					// example -1920 / 2 + 2 * 48 = -864 px. The backdrop moves with it and shrinks
					// to half its height over one second.
					translation = -h1 / 2 + 2
							* getResources().getDimensionPixelSize(2131427468);
					final LinearLayout contentLayout = onboardingOverlay
							.getContentLayout();
					final View backdrop = onboardingOverlay.getBackdrop();
					fadeOut = ObjectAnimator.ofFloat(contentLayout,
							View.TRANSLATION_Y, 0,
							translation);
					final ObjectAnimator fadeOut1 = ObjectAnimator.ofFloat(backdrop,
							View.TRANSLATION_Y,
							0, translation);
					final ObjectAnimator expandBackdrop = ObjectAnimator
							.ofFloat(backdrop, View.SCALE_Y, 1, 0.5f);
					shrinkSet = new AnimatorSet();
					shrinkSet.playTogether(fadeOut, fadeOut1,
							expandBackdrop
					);
					shrinkSet.setInterpolator(new EaseOutInterpolator());
					shrinkSet.setDuration(TimeUnit.SECONDS.toMillis(1));
					shrinkSet.addListener(new ShrinkAnimatorListener(this,
							appSettings));
					UpShotWindow.startAnimationDelayed(shrinkSet, onboardingOverlay, delay);
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
				break;
			case TAKE_A_PHOTO_CONFIRM:
			case TAKE_A_PHOTO_CONFIRM_SHARED:
				// Fades the overlay out over 300 ms, and ConfirmFadeListener finishes the step.
				if (isAttached(onboardingOverlay)) {
					/* Fade the overlay out. */
					fadeOut = ObjectAnimator.ofFloat(onboardingOverlay, View.ALPHA, 1,
							0
					);
					fadeOut.setDuration(300);
					fadeOut.setInterpolator(new DecelerateInterpolator());
					fadeOut.addListener(new ConfirmFadeListener(this,
							appSettings));
					UpShotWindow.startAnimation(fadeOut, onboardingOverlay);
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
				break;
			case TAP_BUBBLE: {
				// There are two variants, chosen by whether a cluster is pending. Each one shows
				// only while its own seen flag is false, and any other case clears the overlay.
				if (!AppSettings.getInstance().hasSeenTapBubble() && !hasPendingCluster()) {
					if (isAttached(onboardingOverlay)) {
						Animator tapBubble = onboardingOverlay.createFadeSequence(
								getResources().getString(2131690014),
								getResources().getString(2131690012
								), null);

						startAnimationDelayed(tapBubble, onboardingOverlay, delay);
						return;
					} else if (initialized) {
						onboardingOverlay.getTitleView().setText(
								getResources().getString(2131690014));
						onboardingOverlay.getSubtitleView().setText(
								getResources().getString(2131690013));
						return;
					} else {
						showOnboarding(OnboardingState.CLEAR);
					}
				} else if (!AppSettings.getInstance().hasSeenTapBubblePending() && hasPendingCluster()) {
					if (isAttached(onboardingOverlay)) {
						Animator tapBubble = onboardingOverlay.createFadeSequence(

								getResources().getString(2131690014),
								getResources().getString(
										2131690011), null);

						startAnimationDelayed(tapBubble, onboardingOverlay, delay);
						return;
					} else if (initialized) {
						onboardingOverlay.getTitleView().setText(
								getResources().getString(2131690014));
						onboardingOverlay.getSubtitleView().setText(
								getResources().getString(2131690013));
						return;
					} else {
						showOnboarding(OnboardingState.CLEAR);
					}
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
				break;
			}
			case GONE:
				if (isAttached(onboardingOverlay)) {
					fadeOut = ObjectAnimator.ofFloat(onboardingOverlay, View.ALPHA, 1,
							0
					);
					fadeOut.setDuration(300);
					fadeOut.setInterpolator(new DecelerateInterpolator());
					fadeOut.addListener(new GoneFadeListener(this
					));
					UpShotWindow.startAnimation(fadeOut, onboardingOverlay);
				} else {
					showOnboarding(OnboardingState.CLEAR);
				}
				break;
			case DONE:
				// DONE is saved first, so every later showOnboarding call stops at the DONE guard.
				AppSettings.getInstance().setOnboardingState(OnboardingState.DONE);
				/* Don't break. Fall through to clear. */
			case CLEAR:

				if (onboardingOverlay != null) {
					// Removing and nulling the view makes the next visible state build and add a
					// new one.
					g().removeView(onboardingOverlay);
					onboardingOverlay = null;
				}
				break;
			default:
				throw new IllegalStateException("State unknown :: " + onboardingState);
		}
	}

	/**
	 * Runs the home hint flow with homeOverlay and HomeOnboardingState. Once HOME_DONE is stored,
	 * only HOME and SWIPE_TO_CREATE are blocked. A stored DONE blocks every state, CLEAR included.
	 * Unlike showOnboarding, there is no foreground, landscape or open-preview check and no
	 * auto-hide.
	 */
	private void showHomeOnboarding(final HomeOnboardingState homeState) {
		final AppSettings appSettings = AppSettings.getInstance();


		if (appSettings.getHomeOnboardingState() == HomeOnboardingState.HOME_DONE) {
			switch (homeState) {
				case HOME:
				case SWIPE_TO_CREATE:
					return;
			}
		}

		if (appSettings.getHomeOnboardingState() == HomeOnboardingState.DONE) {
			return;
		}

		/* Handle activity state. */
		if (FloatingWindowState.visibility == WindowVisibility.CLOSED
				&& homeState != HomeOnboardingState.CLEAR) {
			return;
		}

		/* Create and attach the onboarding view. */
		boolean initialized = false;
		if (homeOverlay == null) {
			initialized = true;
			homeOverlay = new UpShotOnboardingOverlayView(this);

			int w = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
			int h = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;

			final StandOutLayoutParams params = new StandOutLayoutParams(this,
					123, w, h,
					Integer.MIN_VALUE,
					Integer.MIN_VALUE
			);

			params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			params.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED
					| StandOutLayoutParams.FLAG_NOT_TOUCHABLE;
			g().addView(homeOverlay, params);
		}

		/*
		 * Show onboarding animations.
		 */
		final ObjectAnimator fadeOut;
		final Animator swipeLeftFadeOut;

		// firstTime means there are no clusters and none was ever created. With no clusters but
		// one created before, HOME and SWIPE_TO_CREATE fall to their third branch.
		final boolean hasClusters = !appSettings.getClusters().isEmpty();
		final boolean firstTime = !hasClusters && !appSettings.hasCreatedCluster();

		switch (homeState) {
			case HOME:
				if (firstTime) {
					homeOverlay.getTitleView().setText(
							getResources().getString(2131689985));
					homeOverlay.getSubtitleView().setVisibility(View.GONE);
				} else if (hasClusters) {
					homeOverlay.getTitleView().setText(
							getResources().getString(2131689996));
					homeOverlay.getSubtitleView().setVisibility(View.GONE);
				} else {
					// The nested CLEAR nulls homeOverlay, and the null check after the settings
					// update then skips the fade.
					showHomeOnboarding(HomeOnboardingState.CLEAR);
				}
				// Set in all three branches, so the next home step is the swipe hint even when
				// nothing is shown.
				appSettings.setHomeOnboardingState(HomeOnboardingState.SWIPE_TO_CREATE);
				if (homeOverlay == null) {
					/* The overlay was cleared above; nothing to fade in. */
					break;
				}
				fadeOut = ObjectAnimator.ofFloat(homeOverlay, View.ALPHA, 0,
						1
				);
				fadeOut.setDuration(300);
				fadeOut.setInterpolator(new DecelerateInterpolator());
				fadeOut.addListener(new HomeFadeListener(this));
				UpShotWindow.startAnimation(fadeOut, homeOverlay);

				break;
			case SWIPE_TO_CREATE:
				// Cleared here and set again by GONE.
				homeHintGone = false;

				final String swipeLeft;
				if (firstTime) {
					swipeLeft = getResources().getString(
							2131689989);
				} else if (hasClusters) {
					swipeLeft = getResources().getString(
							2131689995);
				} else {
					// With no clusters and an earlier creation, the swipe hint has no subtitle.
					swipeLeft = null;
				}

				if (isAttached(homeOverlay)) {
					swipeLeftFadeOut = homeOverlay.createFadeSequence(
							getResources().getString(2131689990),
							swipeLeft, new SwipeListener(this)

					);

					startAnimation(swipeLeftFadeOut, homeOverlay);
				} else if (initialized) {
					homeOverlay.getTitleView().setText(
							getResources().getString(2131689990));
					homeOverlay.getSubtitleView().setText(swipeLeft);
				} else {
					showHomeOnboarding(HomeOnboardingState.CLEAR);
				}
				break;
			case SHARED:
				if (isAttached(homeOverlay)) {
					// Kept false while the shared hint is visible; slideOutHomeOverlay checks it.
					sharedHidden = false;
					Animator sharedFadeIn = homeOverlay.createFadeSequence(
							getResources().getString(2131689999),
							getResources().getString(
									2131689998
							), new SharedListener(this));

					startAnimation(sharedFadeIn, homeOverlay);
				} else if (initialized) {
					homeOverlay.getTitleView().setText(
							getResources().getString(2131689999));
					homeOverlay.getSubtitleView().setText(
							getResources().getString(2131689998));
					homeOverlay.postDelayed(
							new SharedHideRunnable(this),
							1500);
				} else {
					showHomeOnboarding(HomeOnboardingState.CLEAR);
				}
				break;
			case GONE:
				// Marks both home hints as gone before the 300 ms fade-out.
				homeHintGone = true;
				sharedHidden = true;
				if (isAttached(homeOverlay)) {
					fadeOut = ObjectAnimator.ofFloat(homeOverlay, View.ALPHA, 1,
							0
					);
					fadeOut.setDuration(300);
					fadeOut.setInterpolator(new DecelerateInterpolator());
					fadeOut.addListener(new HomeGoneListener(this
					));
					UpShotWindow.startAnimation(fadeOut, homeOverlay);
				} else {
					showHomeOnboarding(HomeOnboardingState.CLEAR);
				}
				break;
			case HOME_DONE:
			case DONE:
				// HOME_DONE or DONE is saved before the view is removed, and the following home
				// calls are limited by it.
				appSettings.setHomeOnboardingState(homeState);
				/* Don't break. Fall through to clear. */
			case CLEAR:
				if (homeOverlay != null) {
					g().removeView(homeOverlay);
					homeOverlay = null;
				}
				break;
			default:
				throw new IllegalStateException("State unknown :: " + homeState);
		}
	}

	/**
	 * Set to true by GONE and false while the shared hint shows. While true, slideOutHomeOverlay
	 * does not start its animation.
	 */
	boolean sharedHidden = false;
	boolean homeHintGone = false;

	/**
	 * Slide the preview's home view down while the home overlay is shown.
	 */
	final void slideOutHomeOverlay() {
		if (isAttached(homeOverlay)) {
			/* Slide out home view. */
			AppSettings.getInstance().setHomeOnboardingState(HomeOnboardingState.SHARED);
			ObjectAnimator anim = ObjectAnimator.ofFloat(previewPager.getHomeView(),
					View.TRANSLATION_Y, 0, ScreenUtils.getInstance().getSlideDistance(this) * 3.0f);
			anim.setInterpolator(new EaseInInterpolator());
			anim.setDuration(TimeUnit.SECONDS.toMillis(2) + TimeUnit.MILLISECONDS.toMillis(500));
			anim.addListener(new SlideOutListener(this, anim));

			if (!sharedHidden) {
				startAnimation(anim, homeOverlay);
			}
		}
	}

	/**
	 * Guarded by cameraOverlayShown and the overlays-disabled setting. A new layout is added on
	 * each show, while the view itself is reused.
	 */
	private void showCameraOverlay() {
		if (cameraOverlayShown || AppSettings.getInstance().isOverlayDisabled()) {
			return;
		}

		cameraOverlayShown = true;
		if (cameraOverlay == null) {
			cameraOverlay = new UpShotCurrentCameraOverlayView(this);
		}
		int w = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
		int h = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;

		final StandOutLayoutParams params = new StandOutLayoutParams(this, 123, w,
				h, Integer.MIN_VALUE,
				Integer.MIN_VALUE
		);

		params.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED
				| StandOutLayoutParams.FLAG_NOT_TOUCHABLE;
		params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		g().addView(cameraOverlay, params);

		/* Use the cluster's name, or a default title for the home view. */
		Cluster cluster = ClusterTracker.getInstance().getCurrentCluster();
		// Home-type view clusters get a fixed title and other view clusters their own name. A
		// cluster that is not a ViewCluster keeps the title the view already had.
		if (cluster instanceof ViewCluster) {
			String clusterName;
			if (cluster == null || ((ViewCluster) cluster).getType() == UpViewType.HOME) {
				clusterName = getString(2131689521);
			} else {
				clusterName = cluster.getName();
			}

			cameraOverlay.getTitleView()
					.setText(clusterName);

			if (((ViewCluster) cluster).isShared()) {
				// Waits for the share-status task through AuthManager.executeSync. The returned
				// text becomes the subtitle under a visible content layout.
				String linkText = AuthManager.executeSync(new ShareStatusTask(this,
						cluster
				), new Void[] {});

				cameraOverlay.getContentLayout().setVisibility(View.VISIBLE);
				cameraOverlay.getSubtitleView().setText(linkText);
			} else {
				cameraOverlay.getContentLayout().setVisibility(View.GONE);

				// Without sharing there is no subtitle content, and both onboarding overlays are
				// removed so they do not sit over the camera overlay.
				showOnboarding(OnboardingState.CLEAR);
				showHomeOnboarding(HomeOnboardingState.CLEAR);
			}
		}

		ObjectAnimator anim = ObjectAnimator.ofFloat(cameraOverlay, View.ALPHA, 0, 1);
		anim.setDuration(300);
		anim.setInterpolator(new DecelerateInterpolator());
		UpShotWindow.startAnimation(anim, cameraOverlay);
	}

	/**
	 * Fades out only when the overlay is shown. HideCameraListener receives this window to finish
	 * once the fade ends.
	 */
	final void hideCameraOverlay() {
		if (cameraOverlayShown) {
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(cameraOverlay,
					View.ALPHA, 1, 0);
			fadeIn.setDuration(300);
			fadeIn.setInterpolator(new DecelerateInterpolator());
			fadeIn.addListener(new HideCameraListener(this));
			UpShotWindow.startAnimation(fadeIn, cameraOverlay);

		}
	}

	/**
	 * Show the camera overlay, but do not hide it. After one second a runnable takes over the overlay transitions.
	 */
	public void showCameraOverlayDelayed() {
		// Needs mainHandler, so it only works after setupPreviewPager. After one second
		// ShowCameraRunnable takes over.
		showCameraOverlay();

		mainHandler.postDelayed(new ShowCameraRunnable(this),
				TimeUnit.SECONDS.toMillis(1));

	}

	/**
	 * Unlike the other overlays it takes touches and is not fixed to portrait. The target starts
	 * one full screen width (landscape) or height (portrait) away and slides in over 300 ms.
	 */
	private void showSideOverlay() {
		if (sideOverlayShown) {
			return;
		}

		sideOverlayShown = true;
		if (sideOverlay == null) {
			sideOverlay = new UpShotSideOverlayView(this);
		}

		sideOverlay.getTargetView().setVisibility(View.VISIBLE);

		int w = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
		int h = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;

		final StandOutLayoutParams params = new StandOutLayoutParams(this, 123, w,
				h, Integer.MIN_VALUE,
				Integer.MIN_VALUE
		);

		params.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED;
		g().addView(sideOverlay, params);

		ObjectAnimator slide;
		if (isLandscape()) {
			slide = ObjectAnimator.ofFloat(sideOverlay.getTargetView(), View.TRANSLATION_X, w, 0);
			// The offset is set right away, so the target never shows in place before the posted
			// animation starts.
			sideOverlay.getTargetView().setTranslationX(w);
		} else {
			slide = ObjectAnimator.ofFloat(sideOverlay.getTargetView(), View.TRANSLATION_Y, h, 0);
			sideOverlay.getTargetView().setTranslationY(h);
		}

		slide.setDuration(300);
		slide.setInterpolator(new EaseOutInterpolator());

		UpShotWindow.startAnimation(slide, sideOverlay.getTargetView());
	}

	/**
	 * Slides the target 150 dp away instead of a full screen. SideOverlayListener gets snapBubble
	 * for when the slide ends.
	 */
	public void hideSideOverlay(final boolean snapBubble) {
		if (!sideOverlayShown) {
			return;
		}

		ObjectAnimator slide;
		if (isLandscape()) {
			int distance = ScreenUtils.getInstance().dpToPx(getApplicationContext(), 150);
			slide = ObjectAnimator.ofFloat(sideOverlay.getTargetView(), View.TRANSLATION_X, 0, distance);
		} else {
			int distance = ScreenUtils.getInstance().dpToPx(getApplicationContext(), 150);
			slide = ObjectAnimator.ofFloat(sideOverlay.getTargetView(), View.TRANSLATION_Y, 0, distance);
		}

		slide.setDuration(300);
		slide.setInterpolator(new EaseOutInterpolator());
		slide.addListener(new SideOverlayListener(this, snapBubble));

		// When the bubble is dropped on the target, it is hidden at once rather than being
		// snapped.
		if (overSideOverlay && snapBubble) {
			bubble.setVisibility(View.GONE);
		}

		UpShotWindow.startAnimation(slide, sideOverlay.getTargetView());
	}

	public static void startAnimation(Animator animator, View view) {
		// Starts the animator on the view's next animation frame instead of right away.
		view.postOnAnimation(new StartAnimationRunnable(animator));
	}

	public static void startAnimationDelayed(Animator animator, View view, final long delay) {
		// The delay is stored on the animator before posting, so it counts from that next frame.
		animator.setStartDelay(delay);
		view.postOnAnimation(new StartDelayedAnimationRunnable(animator));
	}

	/**
	 * Always reports the touch as handled. Every touch cancels auto-hide. Touches the gesture
	 * detector uses stop here. Others reach the superclass only while the preview is closed, and
	 * then drive the drag, side-overlay and snap logic.
	 */
	@Override
	public boolean a(int id,
			wei.mark.standout.b.b window,
			View view,
			MotionEvent motionEvent) {

		cancelAutoHide();
		StandOutLayoutParams layoutParams = window.a();

		/* Touches consumed by the gesture detector go no further. */
		if (!gestureDetector.onTouchEvent(motionEvent)) {
			/*
			 * Forward touch events to the default implementation unless the
			 * preview is open.
			 */
			if (!previewPager.isOpen()) {
				super.a(id, window, view, motionEvent);
			}

			int pointerIndex = motionEvent.getActionIndex();
			int action = motionEvent.getActionMasked();
			int pointerId = motionEvent.getPointerId(pointerIndex);

			switch (action) {
				case MotionEvent.ACTION_DOWN:
					if (velocityTracker == null) {
						velocityTracker = VelocityTracker.obtain();
					} else {
						velocityTracker.clear();
					}
					velocityTracker.addMovement(motionEvent);

					touchDownX = (int) motionEvent.getRawX();
					touchDownY = (int) motionEvent.getRawY();

					/* Reset velocities. */
					velocityX = 0.0f;
					velocityY = 0.0f;
					break;
				case MotionEvent.ACTION_MOVE:
					velocityTracker.addMovement(motionEvent);
					// A unit of 1 gives velocities in pixels per millisecond, the scale EDGE_RATIO
					// and the snap duration use.
					velocityTracker.computeCurrentVelocity(1);
					velocityX = VelocityTrackerCompat.getXVelocity(velocityTracker, pointerId);
					velocityY = VelocityTrackerCompat.getYVelocity(velocityTracker, pointerId);

					int diffX = (int) motionEvent.getRawX() - touchDownX;
					int diffY = (int) motionEvent.getRawY() - touchDownY;

					// Dragging starts when the move passes layoutParams.g_3 on either axis. For
					// example, with g_3 = 10, a 12 px move along x starts a drag. Once dragging,
					// every move updates the target highlight.
					if (dragging
							|| Math.abs(diffX) >= layoutParams.g_3
							|| Math.abs(diffY) >= layoutParams.g_3) {
						if (previewPager.isOpen()) {
							break;
						}

						showSideOverlay();

						dragging = true;

						overSideOverlay = ScreenUtils.isPointInView(
								motionEvent.getRawX(), motionEvent.getRawY(),
								sideOverlay.getTargetView());
						sideOverlay.setHighlighted(overSideOverlay);
					}

					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					/*
					 * If this was a drag and not a click, snap to nearest edge.
					 */
					if (!previewPager.isOpen() && dragging && !overSideOverlay) {
						int diffXUp = (int) (motionEvent.getRawX() - touchDownX);
						int diffYUp = (int) (motionEvent.getRawY() - touchDownY);
						snapBubbleToEdge(velocityX, velocityY, diffXUp, diffYUp);
					}

					dragging = false;

					// Runs on every up or cancel; after a plain tap the side overlay was never
					// shown, so it does nothing.
					hideSideOverlay(true);
					break;
				default:
					break;
			}
		}
		return true;
	}

	/**
	 * Animate the bubble to its left or right edge (top or bottom in landscape).
	 * @param velocityX the last computed velocity in x direction.
	 * @param velocityY the last computed velocity in y direction.
	 */
	private void snapBubbleToEdge(float velocityX, float velocityY, int diffX,
			int diffY) {
		final wei.mark.standout.b.b bubbleWindow = x(123);
		if (bubbleWindow == null) {
			return;
		}

		boolean landscape = isLandscape();

		final int maxHorizontal;
		if (landscape) {
			maxHorizontal = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;
		} else {
			maxHorizontal = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
		}

		final int maxVertical;
		if (landscape) {
			maxVertical = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;
		} else {
			maxVertical = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y;
		}

		final int startHorizontal;
		if (landscape) {
			startHorizontal = bubbleWindow.a().y;
		} else {
			startHorizontal = bubbleWindow.a().x;
		}

		final int startVertical;
		if (landscape) {
			startVertical = bubbleWindow.a().x;
		} else {
			startVertical = bubbleWindow.a().y;
		}

		int xMin;
		int xMax;
		if (landscape) {
			xMin = (int) -(bubble.getMeasuredHeight() * (1 - BUBBLE_OFFSET_RATIO));
			xMax = (int) (maxHorizontal - bubble.getMeasuredHeight() * BUBBLE_OFFSET_RATIO);
		} else {
			xMin = (int) (maxHorizontal - bubble.getMeasuredWidth() * BUBBLE_OFFSET_RATIO);
			xMax = (int) -(bubble.getMeasuredWidth() * (1 - BUBBLE_OFFSET_RATIO));
		}

		final int xGoal;
		final int swipeMinPx;

		if (landscape) {
			int tempDiff = diffX;
			diffX = diffY;
			diffY = tempDiff;
			float tempSpeed = velocityX;
			velocityX = velocityY;
			velocityY = tempSpeed;
		}

		swipeMinPx = (xMin - xMax) / 5;

		boolean swipeAnimation = startHorizontal >= xMax
				&& startHorizontal < xMin
				|| startHorizontal < xMax
				|| startHorizontal > xMin
				|| startVertical < 0
				|| startVertical > ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y
				- bubble.getMeasuredHeight();
		if (!swipeAnimation) {
			return;
		}
		// A fast release with a drag longer than swipeMinPx goes in the drag direction. Otherwise
		// a long drag still decides, and a short one uses the half of the screen the bubble is in.
		// For example, x = 700 with diffX = -30 goes to the right dock, since 700 >= 540.
		if (velocityX < -EDGE_RATIO && diffX < 0
				&& Math.abs(diffX) > swipeMinPx) {
			xGoal = xMax;
		} else if (velocityX > EDGE_RATIO && diffX > 0
				&& Math.abs(diffX) > swipeMinPx) {
			xGoal = xMin;
		} else {
			if (diffX < 0) {
				if (Math.abs(diffX) > swipeMinPx) {
					xGoal = xMax;
				} else if (startHorizontal < maxHorizontal / 2) {
					xGoal = xMax;
				} else {
					xGoal = xMin;
				}
			} else {
				if (Math.abs(diffX) > swipeMinPx) {
					xGoal = xMin;
				} else if (startHorizontal < maxHorizontal / 2) {
					xGoal = xMax;
				} else {
					xGoal = xMin;
				}
			}
		}

		long duration;
		// Time is the distance over the speed, capped at 300 ms. For example, moving from 700 to
		// 1000 at 2 px/ms takes 150 ms.
		if (Math.abs(velocityX) > 0) {
			duration = Math.min(ANIMATION_DURATION_MS,
					(long) (Math.abs(xGoal - startHorizontal) / Math.abs(velocityX)));
		} else {
			duration = ANIMATION_DURATION_MS;
		}

		final int startY = startVertical;
		final int endY;

		// Vertical motion continues at the speed of velocityY for the whole duration, with its
		// direction taken from diffY. For example, 500 + 1.5 * 150 = 725, kept within 0 to the
		// screen height minus the bubble height.
		if (diffY > 0) {
			endY = (int) (startY + Math.abs(velocityY) * duration);
		} else {
			endY = (int) (startY - Math.abs(velocityY) * duration);
		}

		final int endYUpdate;
		if (endY < 0) {
			endYUpdate = 0;
		} else if (endY > maxVertical - bubble.getMeasuredHeight()) {
			endYUpdate = maxVertical - bubble.getMeasuredHeight();
		} else {
			endYUpdate = endY;
		}

		PropertyValuesHolder valuesX = PropertyValuesHolder.ofInt("x", startHorizontal, xGoal);
		PropertyValuesHolder valuesY = PropertyValuesHolder.ofInt("y", startY, endYUpdate);
		ValueAnimator anim = ValueAnimator.ofPropertyValuesHolder(valuesX, valuesY);
		anim.setInterpolator(new EaseOutInterpolator());
		// SnapUpdateListener gets the orientation so it can map the swapped x and y values back.
		anim.addUpdateListener(new SnapUpdateListener(this, landscape));
		anim.setDuration(duration);
		UpShotWindow.startAnimation(anim, bubble);
	}

	private boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Animate the bubble's x-coordinate to the right edge of the screen.
	 *
	 * @param velocityX the x-velocity; the duration derived from it is capped at 300 ms.
	 */
	private void animateBubbleX(final float velocityX) {
		final wei.mark.standout.b.b bubbleWindow = x(123);
		if (bubbleWindow == null) {
			return;
		}

		long animationDuration;

		int startX = bubbleWindow.a().x;
		int goalX = ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x;

		if (velocityX > 0) {
			animationDuration = Math.min(ANIMATION_DURATION_MS,
					(long) (Math.abs(goalX - startX) / velocityX));
		} else {
			animationDuration = ANIMATION_DURATION_MS;
		}

		int y = bubbleWindow.a().y;

		final ValueAnimator xAnimator = ValueAnimator.ofInt(startX, goalX);
		xAnimator.setInterpolator(new EaseOutInterpolator());
		xAnimator.addUpdateListener(new AnimateXUpdateListener(this, y));
		xAnimator.addListener(new AnimateEndListener(this));
		xAnimator.setDuration(animationDuration);
		xAnimator.start();
	}

	final void scheduleAutoHide() {
		// Removing the callback first keeps at most one auto-hide pending, and each call restarts
		// the delay.
		mainHandler.removeCallbacks(autoHideRunnable);
		mainHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY_MS);
	}

	final void cancelAutoHide() {
		mainHandler.removeCallbacks(autoHideRunnable);
	}

	private static long AUTO_HIDE_DELAY_MS = 5000;

	/**
	 * Cached bubble params from d(). Setting this to null makes the next d() call rebuild them for
	 * the current orientation.
	 */
	private StandOutLayoutParams layoutParams;

	/**
	 * One shared instance, so removeCallbacks matches whatever was posted before.
	 */
	private Runnable autoHideRunnable = new AutoHideRunnable(this);

	@Override
	public boolean a(int id, wei.mark.standout.b.b window) {
		// Clearing the cache first makes each call rebuild the params before they are applied and
		// the superclass runs.
		layoutParams = null;
		layoutParams = d(id, window);
		window.setLayoutParams(layoutParams);
		return super.a(id, window);
	}

	@Override
	public boolean b(int id, wei.mark.standout.b.b window) {
		// Closing order: remove the pager, mark the window CLOSED (so later onboarding calls other
		// than CLEAR do nothing), reset the cluster tracker, clear overlays, then stop the
		// service.
		removePreviewPager();
		FloatingWindowState.visibility = WindowVisibility.CLOSED;
		ClusterTracker.getInstance().reset();
		clearOverlays();
		stopService(d(this, getClass(), 0));
		return super.b(id, window);
	}

	@Override
	public boolean c(int id, wei.mark.standout.b.b window) {
		// When the preview is open, only the preview closes and the call reports success.
		// Otherwise the window is marked HIDDEN before the superclass runs.
		if (previewPager != null && previewPager.isOpen()) {
			previewPager.close();
			return true;
		} else {
			FloatingWindowState.visibility = WindowVisibility.HIDDEN;
			return super.c(id, window);
		}
	}

	@Override
	public String e() {
		return getString(2131690016);
	}

	@Override
	public int f() {
		return 2130837765;
	}

	@Override
	public Intent a(int id) {
		return f(getApplicationContext(), UpShotWindow.class, id);
	}

	@Override
	public StandOutLayoutParams d(int id, wei.mark.standout.b.b window) {
		if (layoutParams == null) {
			boolean landscape = isLandscape();
			int w = getApplicationContext().getResources().getDimensionPixelSize(
					2131427480);
			int h = getApplicationContext().getResources().getDimensionPixelSize(
					2131427480);

			layoutParams = new StandOutLayoutParams(this, id, w, h,
					(landscape ? (int) (ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x * .25f)
							: (int) ((ScreenUtils.getInstance().getScreenSize(getApplicationContext()).x) - (w * BUBBLE_OFFSET_RATIO))),
					(landscape ? (int) (-(w * (1 - BUBBLE_OFFSET_RATIO)))
							: (int) ((ScreenUtils.getInstance().getScreenSize(getApplicationContext()).y * 0.25f))));

			layoutParams.flags |= StandOutLayoutParams.FLAG_HARDWARE_ACCELERATED;
		}

		return layoutParams;
	}

	@Override
	public int b(int id) {
		return wei.mark.standout.a.a.m
				| wei.mark.standout.a.a.f
				| wei.mark.standout.a.a.g;
	}

	private void removePreviewPager() {
		// The pager is removed only when g() is non-null and the pager is attached.
		if (g() != null && previewPager != null && previewPager.isAttached()) {
			g().removeView(previewPager);
		}
	}

	@Override
	public String c(final int id) {
		return getString(2131690001);
	}

	@Override
	public String d(final int id) {
		return getString(2131690015);
	}

	@Override
	public Animation e(int id) {
		return AnimationUtils.loadAnimation(getApplicationContext(),
				2130968589
		);
	}

	@Override
	public Animation f(int id) {
		return null;
	}

	@Override
	public Animation g(int id) {
		return null;
	}

	public static final String MIME_IMAGE_PREFIX = "image/";
	public static final String MIME_VIDEO_PREFIX = "video/";

	private static final float BUBBLE_OVERLAP_RATIO = BUBBLE_OFFSET_RATIO;

	/**
	 * Upper limit for snap and x-animation durations; it is also used whenever there is no
	 * velocity.
	 */
	private static final int ANIMATION_DURATION_MS = 300;

}
