package com.valvavan.skydroid.analytics;

import android.support.annotation.Nullable;

import com.google.common.base.CharMatcher;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that provides common logic to build an analytics event that is sent to Mixpanel.
 */
public abstract class AbstractAnalyticsEvent {
  /**
   * These strings are the property names recorded with each event, so changing the text changes
   * the key under which values are stored.
   */
  public static final String thisSection = "This section";
  public static final String lastSection = "Last section";
  public static final String thisView = "This view";
  public static final String lastView = "Last view";
  public static final String fileExtension = "File extension";
  public static final String fileType = "File type";
  public static final String category = "Category";
  public static final String fileCount = "Number of files";
  public static final String firstLogin = "First login?";
  public static final String galleryUploadOn = "Gallery upload on?";
  public static final String referralSource = "Referral source";
  protected static final String source = "Source";
  protected static final String newLabel = "New";
  protected static final String namedLabel = "Named";
  protected static final String sharedLabel = "Shared";
  protected static final String publicLabel = "Public";
  protected static final String sharedFile = "Shared file";

  /**
   * The section of the app an event originates from.
   */
  public enum Source {
  ACTIVITY("Activity"),
  PHOTOS_VIDEOS("Photos and Videos"),
  MUSIC("Music"),
  DOCUMENTS("Documents"),

  COLLECTIONS("Collections");

    private final String value;

    private Source(String value) {
      this.value = value;
    }

    @Override
    public String toString() {
      return value;
    }

    public String getValue() {
      return value;
    }

    /**
     * Matching is exact and case-sensitive. No match, including a null argument, returns null.
     */
    public static Source fromValue(String value) {
      for (Source source : values()) {
        if (source.getValue().equals(value)) {
          return source;
        }
      }

      return null;
    }

    /**
     * Any CategoryGroup not listed here maps to null. A null argument throws NullPointerException
     * at the switch.
     */
    public static Source fromCategoryGroup(CategoryGroup categoryGroup) {
      switch (categoryGroup) {

        case ACTIVITY:
          return ACTIVITY;
        case PHOTOS_AND_VIDEOS:
          return PHOTOS_VIDEOS;
        case MUSIC:
          return MUSIC;
        case DOCUMENTS:
          return DOCUMENTS;
        case COLLECTION:
          return COLLECTIONS;
        default:
          return null;
      }
    }
  }

  private final String eventName;
  private final JSONObject properties;

  /**
   * Constructor
   * @param eventName The name of the event to track, cannot be null.
   */
  public AbstractAnalyticsEvent(String eventName) {
    if (eventName == null) {
      throw new IllegalArgumentException("eventName cannot be null");
    }
    this.eventName = eventName;
    this.properties = new JSONObject();
  }

  /**
   * @return The event name
   */
  public final String getEventName() {
    return eventName;
  }

  /**
   * Set a property in the event properties
   * @param name The property name, cannot be null.
   * @param value The value
   * @return true if set was successful, false otherwise
   */
  protected final boolean setProperty(String name, Object value) {
    if (name == null) {
      throw new IllegalArgumentException("name cannot be null");
    }
    try {
      properties.put(name, value);
    } catch (JSONException exception) {
      UpLog.logInfo(this, "exception thrown when setting json property: " + name + ", value: " + value, exception);
      return false;
    }
    return true;
  }

  /**
   * Add a value to a JSONArray with the supplied name. If the name doesn't exist, it will be
   * created and set the property name, else it will add the value to the array.
   *
   * @param name The property name, cannot be null
   * @param value The value to add
   * @return true if set was successful, false otherwise
   */
  protected final boolean addToArrayProperty(String name, Object value) {
    if (name == null) {
      throw new IllegalArgumentException("name cannot be null");
    }

    JSONArray valueArray;
    valueArray = properties.optJSONArray(name);
    if (valueArray == null) {
      valueArray = new JSONArray();
      try {
        properties.put(name, valueArray);
      } catch (JSONException exception) {
        UpLog.logInfo(this, "exception thrown when setting json array property: " + name + ", value: " + value, exception);
        return false;
      }
    }
    // Appends to the array instance stored under name, so no second put is needed.
    valueArray.put(value);

    return true;
  }

  /**
   * Returns the live object, not a copy. Analytics reads it when the event is sent.
   */
  final JSONObject getProperties() {
    return properties;
  }

  /**
   * Tries to track the event. If collection is enabled, it stores the event until the user logs
   * in after which it is transmitted to mixpanel.
   */
  public void track() {
    // When shouldTrack() is false, nothing is set or sent. The app name is set here, so it
    // overrides any value a subclass stored under the same key.
    if (shouldTrack()) {
      SkydroidAppState appState = SkydroidAppState.getInstance();
      setProperty(Analytics.appName, appState.getApp().getAppName());
      Analytics.getInstance().track(this);
    }
  }

  protected final void setCategory(DocumentItem documentItem) {
    if (documentItem != null) {
      setProperty(AbstractAnalyticsEvent.category, documentItem.getTypeCategory().getReadableName());
    }
  }

  /**
   * documentItem must not be null. A null extension stays null. Lower-casing uses Locale.US so the
   * result does not depend on the device locale.
   */
  public static String getNormalizedExtension(DocumentItem documentItem){
    String extension = documentItem.getExtension();
    if(extension != null) {
      extension = CharMatcher.anyOf(".").trimLeadingFrom(extension).toLowerCase(Locale.US);
    }
    return extension;
  }

  protected final void setFileExtension(DocumentItem documentItem) {
    if (documentItem != null) {
      String normalizedExtension = getNormalizedExtension(documentItem);
      setProperty(AbstractAnalyticsEvent.fileExtension, normalizedExtension);
    }
  }

  protected final void setFileType(DocumentItem documentItem) {
    if (documentItem != null) {
      String type;
      // Only IMAGE, MOVIE and AUDIO get their own label; every other category is reported as
      // "Document". countDocumentItems uses the same grouping.
      switch (documentItem.getTypeCategory()) {
        case IMAGE:
          type = "Photo";
          break;
        case MOVIE:
          type = "Video";
          break;
        case AUDIO:
          type = "Music";
          break;
        default:
          type = "Document";
          break;
      }
      setProperty(fileType, type);
    }
  }

  private static final String itemCountKey = "Item count";
  private static final String photoCountKey = "Photo count";
  private static final String videoCountKey = "Video count";
  private static final String musicCountKey = "Music count";
  private static final String documentCountKey = "Document count";

  protected final void trackItems(List<? extends DocumentItem> items) {
    countDocumentItems(items);
  }

  /**
   * items wins whenever it is non-null, even if empty, and uploadInfos is then ignored. With both
   * null, no count properties are set.
   */
  protected final void trackItemsOrUploads(@Nullable List<? extends DocumentItem> items,
                                     @Nullable List<? extends UploadInfo> uploadInfos) {
    if (items != null) {
      countDocumentItems(items);
    } else if (uploadInfos != null) {
      countUploadInfos(uploadInfos);
    }
  }

  /**
   * Common analytics event properties for handling Photo, Video, Music and Documents and the
   * combination of all of them when multiple items of those types are involved in an event.
   *
   * @param items List of items to be processed
   */
  private final void countDocumentItems(List<? extends DocumentItem> items) {
    Preconditions.checkNotNull(items);
    int itemCount = items.size();
    int photoCount = 0;
    int videoCount = 0;
    int musicCount = 0;
    int documentCount = 0;
    for (DocumentItem item : items) {
      switch (item.getTypeCategory()) {

        case IMAGE:
          photoCount++;
          break;
        case MOVIE:
          videoCount++;
          break;
        case AUDIO:
          musicCount++;
          break;
        default:
          documentCount++;
      }
    }
    setCounts(itemCount, photoCount, videoCount, musicCount, documentCount);
  }

  private final void countUploadInfos(List<? extends UploadInfo> list) {
    Preconditions.checkNotNull(list);
    int itemCount = list.size();
    int photoCount = 0;
    int videoCount = 0;
    int musicCount = 0;
    int documentCount = 0;
    for (UploadInfo item : list) {
      // content type codes: 1 = photo, 2 = music, 3 = video
      switch (item.getMediaTypeCode()) {

        case 1:
          photoCount++;
          break;
        case 2:
          musicCount++;
          break;
        case 3:
          videoCount++;
          break;
        // Any other code, including 0, counts as a document, so the counts still sum to the list
        // size.
        default:
          documentCount++;
          break;
      }
    }
    setCounts(itemCount, photoCount, videoCount, musicCount, documentCount);
  }

  private void setCounts(int itemCount, int photoCount, int videoCount, int musicCount, int documentCount) {
    setProperty(itemCountKey, itemCount);
    setProperty(photoCountKey, photoCount);
    setProperty(videoCountKey, videoCount);
    setProperty(musicCountKey, musicCount);
    setProperty(documentCountKey, documentCount);
  }

  protected final void setSharedFile(DocumentItem documentItem) {
    setSharedProperty(documentItem, sharedFile);
  }

  /**
   * documentItem is captured by the callback. If the session call fails, the property stays unset
   * and only a warning is logged.
   */
  protected final void setSharedProperty(final DocumentItem documentItem, final String propertyName) {
    SkydroidValvavan.<Object, Object>doWithSession((session, args) -> {
      // an item is shared when the current user is not its owner
      Boolean isShared = !session.getUserId().equals(documentItem.getOwnerId());
      setProperty(propertyName, isShared);
      return null;
    }, exception -> UpLog.logWarn(AbstractAnalyticsEvent.class, "failed to get isShared property", exception));
  }

  /**
   * Subclasses override this to suppress sending; by default every event is tracked.
   */
  protected boolean shouldTrack() {
    return true;
  }

  /**
   * Use this enum when a view tracking event is triggered
   * */
  public static enum ViewType {

    ACTIVITY_FEED("Activity Feed"),

    PHOTOS_AND_VIDEOS_TOP("Photos & Videos- top"),

    PHOTOS_AND_VIDEOS_WITHIN_GROUP("Photos & Videos- within group"),

    MUSIC_TOP("Music- top"),

    MUSIC_WITHIN_GROUP("Music- within group"),

    DOCUMENTS("Documents"),

    FOLDERS("Folders"),

    COLLECTIONS("Collections");

    private String typeName;

    ViewType(String typeName) {
      this.typeName = typeName;
    }

    @Override
    public String toString() {
      return typeName;
    }
  }
}
