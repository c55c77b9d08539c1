/*
 * Checks that analytics events reach the library's SQLite event store only after an identity is
 * set, and that stopCollectingEvents stops further recording. It also checks that a pause followed
 * at once by a resume adds no second "App foregrounded" event. Each test triggers app code and
 * then counts matching rows in the "mixpanel" database through storedEvents, which
 * awaitStoredEvents polls until a count is reached. Fixed sleeps before the negative assertions
 * give a late write time to show up.
 */
package com.valvavan.skydroid.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvavan.skydroid.SkydroidAppState;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Analytics events reach their sink, the analytics library's event store, once the user is known;
 * events tracked before that wait, and after stopCollectingEvents nothing is recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

  /**
   * This is the application Robolectric builds for the test, and its database path is where
   * storedEvents looks.
   */
  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void eventsWaitForTheIdentityAndStopWithCollection() throws Exception {
    ToggleAutoUploadAnalyticsEvent.toggleAutoUpload(true);
    // The half-second wait lets a write that was not held back reach the store before zero is
    // asserted.
    Thread.sleep(500);
    assertEquals(0, storedEvents("Toggle auto-upload"));

    // Setting the identity releases the toggle event tracked earlier, so exactly one row appears.
    Analytics.getInstance().setIdentity("ada@example.org", false, null);
    assertEquals(1, awaitStoredEvents("Toggle auto-upload", 1));

    // After this call the second toggle must not be stored, so the count stays at one after the
    // wait.
    Analytics.getInstance().stopCollectingEvents();
    ToggleAutoUploadAnalyticsEvent.toggleAutoUpload(false);
    Thread.sleep(500);
    assertEquals(1, storedEvents("Toggle auto-upload"));
  }

  @Test
  public void switchingScreensTracksNoForegroundEvent() throws Exception {
    Analytics.getInstance().setIdentity("ada@example.org", false, null);
    Activity screen = Robolectric.buildActivity(Activity.class).get();
    SkydroidAppState appState = SkydroidAppState.getInstance();
    appState.onActivityPaused(screen);
    // Idling the main looper runs whatever the pause posted, so the baseline count is taken once
    // things have settled.
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    int before = storedEvents("App foregrounded");
    appState.onActivityResumed(screen);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    // A resume after a settled pause counts once, so the expected total is the baseline plus one.
    assertEquals(before + 1, awaitStoredEvents("App foregrounded", before + 1));

    // One screen pauses and the next resumes within the delay: the app never left the foreground.
    appState.onActivityPaused(screen);
    // No looper idle runs between this pause and resume, so both happen before anything the pause
    // posted gets to run.
    appState.onActivityResumed(screen);
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    // The extra second covers an event that a background thread might still write.
    Thread.sleep(1000);
    assertEquals(before + 1, storedEvents("App foregrounded"));
  }

  /**
   * This polls every 100 ms, at most 100 times (about ten seconds), and stops early once the count
   * is reached. It returns the last count seen, so a failed assertion shows the real number.
   */
  private int awaitStoredEvents(String name, int count) throws InterruptedException {
    int stored = 0;
    for (int i = 0; i < 100 && stored < count; i++) {
      Thread.sleep(100);
      stored = storedEvents(name);
    }
    return stored;
  }

  /** Events of that name in the library's store (its "events" table of the "mixpanel" database). */
  private int storedEvents(String name) {
    // A missing file means the library has not created its store yet, which counts as zero events.
    File path = app.getDatabasePath("mixpanel");
    if (!path.exists()) {
      return 0;
    }
    SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    // The LIKE pattern matches the serialized "event":"name" pair inside each row's JSON text.
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM events WHERE data LIKE ?",
        new String[] {"%\"event\":\"" + name + "\"%"})) {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } catch (RuntimeException noTableYet) {
      // The file can exist before the events table does; the query then throws, and that is
      // counted as zero.
      return 0;
    } finally {
      // The database is closed on every path, including the early returns inside the try.
      db.close();
    }
  }
}
