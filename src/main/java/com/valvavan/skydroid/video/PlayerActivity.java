/*
 * Full-screen video screen that hosts one VideoPlaybackFragment and hides system bars in response
 * to player control events. The fragment is found or created when the launch intent is handled,
 * and the player is initialized on every resume and on new intents. A listener on the app event
 * bus reacts to controls being shown or hidden; it is registered in onResume and removed in
 * onPause, so events arrive only while the activity is in the foreground.
 */
package com.valvavan.skydroid.video;

import android.content.Intent;
import android.view.View;

import com.valvavan.skydroid.AbstractSkydroidActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.skydroid.util.UiThreadHelper;

public class PlayerActivity extends AbstractSkydroidActivity {

  private VideoPlaybackFragment videoFragment;

  /**
   * Shown controls keep the navigation bar available; hidden controls hide both bars, the latter
   * posted to the UI thread rather than run inline.
   */
  private SkydroidEventListener<VideoPlayerEvent> eventListener = new SkydroidEventListener<VideoPlayerEvent>() {
    @Override
    public void onEvent(VideoPlayerEvent event) {
      switch (event.getType()) {
        case CONTROLS_SHOWN:
          hideStatusBar();
          break;
        case CONTROLS_HIDDEN:
          UiThreadHelper.getInstance().post(new Runnable() {
            @Override
            public void run() {
              hideSystemBars();
            }
          });
          break;
      }
    }
  };

  @Override
  public void initContentView() {
    Intent intent = getIntent();
    routeIntent(intent);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // The existing fragment is reused; only its player is re-initialized.
    if (videoFragment != null) {
      videoFragment.initializePlayer();
    }
    setIntent(intent);
  }

  @Override
  protected void onLaunchIntent(Intent intent) {
    setContentView(R.layout.player_activity);
    hideStatusBar();
    // The fragment container may be absent in a layout variant, in which case no fragment is
    // created and videoFragment stays null.
    if (findViewById(R.id.video_player_fragment) != null) {
      // A fragment restored by the fragment manager after recreation is reused, so a second copy
      // is not added on top of it.
      videoFragment = (VideoPlaybackFragment) getSupportFragmentManager()
              .findFragmentById(R.id.video_player_fragment);
      if (videoFragment == null) {
        videoFragment = VideoPlaybackFragment.newInstance(true);
        getSupportFragmentManager().beginTransaction().replace(R.id.video_player_fragment, videoFragment).commit();
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Assumes onLaunchIntent has already assigned videoFragment.
    videoFragment.initializePlayer();
    SkydroidEventBus.getInstance().register(eventListener, VideoPlayerEvent.class);
  }

  @Override
  protected void onPause() {
    super.onPause();
    SkydroidEventBus.getInstance().unregister(eventListener, VideoPlayerEvent.class);
  }

  private void hideStatusBar() {
    // Lays content out behind both bars but hides only the status bar, leaving navigation visible.
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }

  private void hideSystemBars() {
    // Adds HIDE_NAVIGATION, so the navigation bar also goes away; with IMMERSIVE, a user swipe
    // brings the bars back.
    getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
  }
}
