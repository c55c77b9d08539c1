/*
 * Builds the controls in code and checks how setCurrentPosition and setDuration are formatted into
 * their two text views.
 */
package com.valvavan.skydroid.view;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.valvavan.skydroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The player controls show the position (given in milliseconds) and the length (in seconds). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PersistentPlayerViewTest {

  @Test
  public void positionInMillisecondsAndDurationInSecondsShowAsClockTimes() {
    PersistentPlayerView controls = new PersistentPlayerView(RuntimeEnvironment.getApplication());
    // A view created with new is never inflated, so its inflation callback is called by hand.
    controls.onFinishInflate();

    // 65000 ms is 65 s, shown as 1:05; 3725 s is 1 h 2 min 5 s, shown as 1:02:05.
    controls.setCurrentPosition(65000);
    controls.setDuration(3725);

    assertEquals("1:05", text(controls, R.id.persistent_player_current_position));
    assertEquals("1:02:05", text(controls, R.id.persistent_player_duration));
  }

  private static String text(PersistentPlayerView controls, int id) {
    return ((TextView) controls.findViewById(id)).getText().toString();
  }
}
