package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.data.DocumentItem;

import java.util.List;

import valvavan.activityfeed.ActivityType;

/**
 * Analytics for activity feed actions.
 */
public class ActivityFeedAnalyticsEvent {

  /**
   * The context from which an Activity Feed action occurs.
   */
  public enum ContextType {

    COLLECTION("Collection"),
    ARTIST("Artist"),
    SEARCH("Search"),
    OTHER("Other");

    private final String value;

    private ContextType(String value) {
      this.value = value;
    }

    @Override
    public final String toString() {
      return this.value;
    }
  }

  /**
   * Track the "Activity feed jump to context" tap.
   * @param activityChildren the items of the selected activity
   * @param position the position of the selected cluster
   * @param type the activity type for the item that was tapped on
   * @param contextType the tap context
   */
  public static void trackContextClicked(List<? extends DocumentItem> activityChildren,
                                         int position, ActivityType type, ContextType contextType) {
    // activityChildren must not be null, because item counts and Activity size are both taken from
    // it.
    final ActivityContextClickedEvent event =
                          new ActivityContextClickedEvent(activityChildren, position, type, contextType);
    event.track();
  }

  /**
   * Track the activity feed expand clustering event
   * @param cluster the Activity Feed Cohort which represents a collection.
   * @param position the position of the selected cluster
   */
  public static void trackExpandCluster(ActivityCluster cluster, int position) {
    // Only the collection context is tracked.
    final ActivityFeedExpandClusterEvent event =
        new ActivityFeedExpandClusterEvent(cluster.getChildren(), position,
            cluster.getActivityType(), ContextType.COLLECTION);
    event.track();
  }

  /**
   * Get the string representation of ActivityType
   * @param activityType ActivityType
   * @return String representation, or null for an unknown type
   */
  public static String getActivityTypeName(ActivityType activityType) {
    String subTypeName = null;
    switch (activityType) {
      case ADD_USER:
        subTypeName = "Invite";
        break;
      case ADD_DOCUMENT:
        subTypeName = "Share";
        break;
      case SHARE:
        subTypeName = "Share";
        break;
      case READ:
        subTypeName = "Read";
        break;
      case ONBOARDING:
        subTypeName = "Onboarding";
        break;
      case UPLOAD:
        subTypeName = "Completed upload";
        break;
      default:
        break;
    }

    return subTypeName;
  }

  /**
   * Analytics for when an activity feed entry gets clicked. Abstract as parameters vary.
   */
  private static class AbstractActivityFeedAnalyticsEvent extends AbstractAnalyticsEvent {
    private static final String activityTypeKey = "Activity type";
    private static final String activitySizeKey = "Activity size";
    private static final String positionKey = "Position";
    private static final String contextTypeKey = "Context type";

    /**
     * children and contextType must not be null. Activity size equals the Item count set by
     * trackItems.
     */
    private AbstractActivityFeedAnalyticsEvent(String eventName, List<? extends DocumentItem> children,
                                       int position, ActivityType activityType, ContextType contextType) {
      super(eventName);

      trackItems(children);

      setProperty(positionKey, position);
      setProperty(activityTypeKey, getActivityTypeName(activityType));
      setProperty(activitySizeKey, children.size());
      setProperty(contextTypeKey, contextType.toString());
    }
  }

  // Mixpanel's event names. Do not change.
  private static class ActivityContextClickedEvent extends AbstractActivityFeedAnalyticsEvent {
    private static final String jumpToContextName = "Activity feed jump to context";

    private ActivityContextClickedEvent(List<? extends DocumentItem> children, int position,
        ActivityType activityType, ContextType contextType) {
      super(jumpToContextName, children, position, activityType, contextType);
    }
  }

  private static class ActivityFeedExpandClusterEvent extends AbstractActivityFeedAnalyticsEvent {
    private static final String expandStoryName = "Activity feed expand story";

    private ActivityFeedExpandClusterEvent(List<? extends DocumentItem> children, int position,
        ActivityType activityType, ContextType contextType) {
      super(expandStoryName, children, position, activityType, contextType);
    }
  }

  /**
   * Only static entry points are offered; the private constructor prevents instances.
   */
  private ActivityFeedAnalyticsEvent() {}

}
