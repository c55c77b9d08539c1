/*
 * Wraps a single MixpanelAPI instance that init creates and getInstance returns; getInstance
 * throws IllegalStateException until init has run. Events handed to track go straight to Mixpanel
 * once setIdentity has stored an analytics id; before that they are queued in pendingEvents and
 * replayed in arrival order when setIdentity runs. The collectionEnabled flag gates track and
 * flush: stopCollectingEvents turns it off and drops the queue, while clearData and setIdentity
 * turn it back on. Super properties from setIdentity and registerUtmValues are registered on the
 * shared mixpanel object.
 */
package com.valvavan.skydroid.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.util.UrlSchemeHandler;
import com.valvavan.util.Measure;
import com.valvavan.util.UpLog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics implementation that logs events to mixpanel.
 */
public final class Analytics {
  public static final String appName = "App";
  public static final String userName = "User";
  public static final String internalUserType = "Internal";
  public static final String externalUserType = "External";
  public static final String affiliate = "Affiliate";

  public static final String utmSource= "utm_source";
  public static final String utmMedium= "utm_medium";
  public static final String utmContent = "utm_content";
  public static final String utmCampaign = "utm_campaign";

  private static final String analyticsTag = "Analytics";

  /**
   * Null until init; every static accessor depends on it.
   */
  private static Analytics instance;
  public static Analytics getInstance() {
    if (instance == null)
      throw new IllegalStateException("Analytics hasn't been initalized");

    return instance;
  }

  /**
   * Each call builds a fresh wrapper, so the queue, id and flag of any earlier instance are not
   * carried over.
   */
  public static void init(Application application) {
    instance = new Analytics(application);
  }

  /**
   * Starts true so that events fired before login are queued rather than dropped.
   */
  private boolean collectionEnabled = true;
  private String analyticsId;
  /**
   * Created lazily by track while no id is known, and reset to null when setIdentity replays it.
   */
  private Queue<AbstractAnalyticsEvent> pendingEvents;
  private final MixpanelAPI mixpanel;

  private static final String platformKey = "Platform";
  private static final String androidPhone = "Android phone";
  private static final String userTypeKey = "User type";

  // is this a play store release?
  private static final boolean isStoreRelease = SkydroidApplication.isStoreRelease();
  private static final String mixpanelToken =
      isStoreRelease ? "YOUR_MIXPANEL_TOKEN_1" : "YOUR_MIXPANEL_TOKEN_2";

  /**
   * Forgets the identity but re-enables collection, so later events queue again until the next
   * setIdentity; queued events are kept.
   */
  public synchronized void clearData() {
    UpLog.info(analyticsTag, "clearData");
    mixpanel.reset();
    analyticsId = null;
    collectionEnabled = true;
  }

  public synchronized void stopCollectingEvents() {
    UpLog.info(analyticsTag, "stopCollectEvents");
    // clearData sets the flag to true, so disabling must come after it or collection would stay
    // on.
    clearData();
    collectionEnabled = false;
    if (pendingEvents != null) {
      pendingEvents.clear();
    }
  }

  private Analytics(Application context) {

    mixpanel = MixpanelAPI.getInstance(context, mixpanelToken);
  }

  /**
   * Also replays the events queued while no id was set.
   */
  public synchronized void setIdentity(String analyticsId, boolean isInternalUser, String affiliate) {
    UpLog.info(analyticsTag,
        "setIdentity, analyticsId [" + analyticsId + "], isInternalUser [" + isInternalUser
            + "], affiliate [" + affiliate + "]");

    // Set before the replay below so that track sends the replayed events instead of queueing them
    // again.
    this.analyticsId = analyticsId;

    collectionEnabled = true;
    final MixpanelAPI.People people = mixpanel.getPeople();
    people.identify(analyticsId);
    people.set("$email", analyticsId);
    people.set("$last_login", new Date());
    people.initPushHandling("YOUR_GCM_SENDER_ID");
    mixpanel.identify(analyticsId);

    try {
      JSONObject superProperties = new JSONObject();
      superProperties.put(userName, analyticsId);
      superProperties.put(userTypeKey, isInternalUser ? internalUserType : externalUserType);
      superProperties.put(platformKey, androidPhone);

      // TextUtils.isEmpty is true for both null and "", so the affiliate key is only registered
      // when a value is given.
      if (!TextUtils.isEmpty(affiliate)) {
        superProperties.put(Analytics.affiliate, affiliate);
      }
      mixpanel.registerSuperProperties(superProperties);
    } catch (JSONException e) {
      UpLog.logWarn(Analytics.class, "Cannot register super properties: ", e);
    }

    // Process any pending events.
    if (pendingEvents != null && !pendingEvents.isEmpty()) {
      // The queue is copied and then nulled, so the loop works on a snapshot while track runs. For
      // example, three events queued before login are sent in FIFO order, oldest first.
      List<AbstractAnalyticsEvent> events = Lists.newArrayList(pendingEvents);
      pendingEvents = null; // do this here in case track() would to use pendingEvents
      for (AbstractAnalyticsEvent event : events) {
        if (event != null)
          track(event);
      }
    }
  }

  /**
   * Does nothing after stopCollectingEvents, because the flag stays false until clearData or
   * setIdentity.
   */
  public void flush() {
    if (!collectionEnabled) {
      // this happens after logging out
      return;
    }
    UpLog.logInfo(this, "Flushing analytics");
    mixpanel.flush();
  }

  /**
   * Called from AbstractAnalyticsEvent.track; the queued event objects are kept by reference until
   * replay.
   */
  synchronized void track(AbstractAnalyticsEvent event) {

    if (!collectionEnabled) {
      // this happens after logging out
      return;
    }

    if (analyticsId != null) {
      mixpanel.track(event.getEventName(), event.getProperties());
    } else {
      if (pendingEvents == null) {
        // User not logged in yet
        pendingEvents = new LinkedList<>();
      }
      // Save events until we log in, at which time they will get published
      pendingEvents.add(event);
    }
  }

  /**
   * On a JSONException, for example from a non-finite number, the key is skipped and logged, so
   * one bad entry doesn't stop the rest.
   */
  private static void putJsonValue(JSONObject jsonObject, String key, Object value) {
    try {
      jsonObject.put(key, value);
    } catch (JSONException exception) {

      String stringValue = String.valueOf(value);
      UpLog.logInfo(Analytics.class, "Exception when putting key: " + key + " and value: "
          + stringValue + " to JSON", exception);
    }
  }

  private static void putAllValues(Map<String, ? extends Object> map, JSONObject jsonObject) {
    if (map != null) {
      for (String key : map.keySet()) {
        putJsonValue(jsonObject, key, map.get(key));
      }
    }
  }

  /**
   * Copies the measure's values into JSON, logs them with 2-space indentation (null if formatting
   * fails), and sends them as an event named by the measure's tag.
   */
  private void trackMeasurements(Measure measure) {

    if (measure != null) {
      JSONObject values = new JSONObject();
      putAllValues(measure.getValues(), values);

      String jsonString = null;
      // this will pretty print the json
      try {
        // indentation spaces
        jsonString = values.toString(2);
      } catch (JSONException exception) {
        UpLog.logInfo(Analytics.class, "", exception);
      }
      UpLog.logInfo(this, "trackMeasurements: " + measure.getTag() + ", json:" + jsonString);

      mixpanel.track(measure.getTag(), values);
    }
  }

  /**
   * org.json drops a key whose put value is null, so an absent UTM value is simply not registered.
   */
  public void registerUtmValues(UrlSchemeHandler.UtmValues utmValues) {
    try {
      JSONObject superProperties = new JSONObject();
      superProperties.put(utmSource, utmValues.getSource());
      superProperties.put(utmCampaign, utmValues.getCampaign());
      superProperties.put(utmContent, utmValues.getContent());
      superProperties.put(utmMedium, utmValues.getMedium());

      mixpanel.registerSuperProperties(superProperties);
    } catch (JSONException e) {
      UpLog.logWarn(Analytics.class, "Cannot register super properties: ", e);
    }
  }

  /**
   * Removes the same four keys that registerUtmValues adds.
   */
  public  void clearUtmValues() {
    mixpanel.unregisterSuperProperty(utmSource);
    mixpanel.unregisterSuperProperty(utmCampaign);
    mixpanel.unregisterSuperProperty(utmContent);
    mixpanel.unregisterSuperProperty(utmMedium);
  }
}
