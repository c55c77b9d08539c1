/*
 * Tracks file open, metadata edit and save events. The open and edit events add a Source and a
 * Shared flag when a source is given. The flag is looked up through isItemShared, which consults
 * the session's view info cache only for Source.COLLECTIONS. The save event records only the file
 * type and extension. FileEditAttribute supplies the attribute name that the edit event records.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent.Source;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewInfoItem;

public final class FileEditActionsAnalyticsEvent {

  /**
   * Label for the edited attribute's name, read by FileMetadataEditedAnalyticsEvent.
   */
  protected final static String attributeLabel = "Attribute";

  /**
   * attribute must be non-null because its name is read here.
   */
  public static void logFileMetadataEdited(DocumentItem documentItem, Source source, FileEditAttribute attribute) {
    new FileMetadataEditedAnalyticsEvent(documentItem, source, attribute.getName()).track();
  }

  public static void logFileOpened(DocumentItem documentItem, Source source) {
    new FileOpenedAnalyticsEvent(documentItem, source).track();
  }

  public static void logFileSaved(DocumentItem documentItem) {
    new FileSavedAnalyticsEvent(documentItem).track();
  }

  /**
   * Returns true only when source is COLLECTIONS and the session callback finds a ViewInfoItem for
   * the item's view id that reports shared. Example: source COLLECTIONS with no cache entry gives
   * false, and any other source gives false without touching the session.
   */
  private static boolean isItemShared(DocumentItem documentItem, Source source) {
    if (Source.COLLECTIONS == source) {
      Boolean shared = SkydroidValvavan.doWithSession((session, args) -> {
        ViewInfoItem viewInfoItem = session.getViewInfoCache().getViewInfo(documentItem.getViewId());
        return (viewInfoItem == null) ? false : viewInfoItem.isShared();
      });

      // doWithSession can yield a null Boolean here, and unboxing it would throw a
      // NullPointerException, so null maps to false.
      return (shared != null) ? shared : false;
    }

    return false;
  }

  private static class FileSavedAnalyticsEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Save";

    private FileSavedAnalyticsEvent(DocumentItem documentItem) {
      super(eventName);
      setFileType(documentItem);
      setFileExtension(documentItem);
    }
  }

  private static class FileMetadataEditedAnalyticsEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Edit";

    private FileMetadataEditedAnalyticsEvent(DocumentItem documentItem, Source source, String attribute) {
      super(eventName);
      // Source and the looked-up Shared flag are written only when a source is given. The file
      // facts below are recorded either way.
      if (source != null) {
        setProperty("Source", source.getValue());
        setProperty("Shared", isItemShared(documentItem, source));
      }
      setFileType(documentItem);
      setFileExtension(documentItem);
      setSharedFile(documentItem);
      // The attribute is written last, after the file properties set by the shared helpers.
      setProperty(attributeLabel, attribute);
    }

  }

  private static class FileOpenedAnalyticsEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Open";

    /**
     * Records the same properties as the edit event, without the attribute.
     */
    private FileOpenedAnalyticsEvent(DocumentItem documentItem, Source source) {
      super(eventName);
      if (source != null) {
        setProperty("Source", source.getValue());
        setProperty("Shared", isItemShared(documentItem, source));
      }
      setFileType(documentItem);
      setFileExtension(documentItem);
      setSharedFile(documentItem);
    }

  }

  /**
   * Metadata fields an edit can target. getName() supplies the value recorded under "Attribute".
   */
  public enum FileEditAttribute {

    FILENAME("Filename"),
    TITLE("Title");

    private final String name;

    FileEditAttribute(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

}
