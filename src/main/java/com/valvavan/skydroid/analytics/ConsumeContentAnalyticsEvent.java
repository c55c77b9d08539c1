/*
 * Tracks content consumption: download, play song, start video, video playback summary and viewing
 * an item. Each static method builds one event and calls track() on it. Every event extends
 * AbstractConsumeContentEvent, which sets Source only when one is given and then records the file
 * extension and shared-file state of the item. Play song, start video and the playback summary
 * pass a null source, so they never carry a Source property. The view event picks its name from
 * the item's type category.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent.Source;
import com.valvavan.skydroid.data.DocumentItem;

import valvavan.fodos.TypeCategory;

public final class ConsumeContentAnalyticsEvent {

  /**
   * Only the static log methods are meant to be used, so the class cannot be instantiated.
   */
  private ConsumeContentAnalyticsEvent() {
  }

  public static void logDownload(DocumentItem documentItem, Source source) {
    new DownloadEvent(documentItem, source).track();
  }

  public static void logPlaySong(DocumentItem documentItem) {
    new PlaySongEvent(documentItem).track();
  }

  public static void logStartVideo(DocumentItem documentItem) {
    new StartVideoEvent(documentItem).track();
  }

  /**
   * type is a free-form string recorded under "Type". The numeric arguments are stored as given,
   * with no conversion.
   */
  public static void logVideoPlayed(DocumentItem documentItem, String type, long duration, long totalLength, long timeToStart, int stallCount) {
    new VideoPlayedEvent(documentItem, type, duration, totalLength, timeToStart, stallCount).track();
  }

  public static void logViewContent(DocumentItem documentItem, boolean isSivEntry, Source source) {
    new ViewContentEvent(documentItem, isSivEntry, source).track();
  }

  private static class DownloadEvent extends AbstractConsumeContentEvent {

    private static final String eventName = "Download";

    /**
     * Adds the file type and a shared flag under the label "Shared" on top of the base properties.
     */
    public DownloadEvent(DocumentItem documentItem, Source source) {
      super(eventName, documentItem, source);
      setFileType(documentItem);
      setSharedProperty(documentItem, "Shared");
    }
  }

  private static class PlaySongEvent extends AbstractConsumeContentEvent {

    private static final String eventName = "Play song";

    private PlaySongEvent(DocumentItem documentItem) {
      // The source is null, so the base constructor skips the Source property.
      super(eventName, documentItem, null);
    }
  }

  private static class StartVideoEvent extends AbstractConsumeContentEvent {

    private static final String eventName = "Start video";

    private StartVideoEvent(DocumentItem documentItem) {
      super(eventName, documentItem, null);
    }
  }

  private static class VideoPlayedEvent extends AbstractConsumeContentEvent {

    private static final String eventName = "Play video";
    private static final String typeLabel = "Type";
    private static final String durationLabel = "Duration";
    private static final String totalLengthLabel = "Total length";
    private static final String timeToStartLabel = "Time to start";
    private static final String stallCountLabel = "Stall count";

    public VideoPlayedEvent(DocumentItem documentItem, String type, long duration, long totalLength, long timeToStart, int stallCount) {
      super(eventName, documentItem, null);
      // Records the four numeric measurements and then the type string. None of them is checked
      // for range.
      setProperty(durationLabel, duration);
      setProperty(totalLengthLabel, totalLength);
      setProperty(timeToStartLabel, timeToStart);
      setProperty(stallCountLabel, stallCount);
      setProperty(typeLabel, type);
    }
  }

  private static class ViewContentEvent extends AbstractConsumeContentEvent {

    private static final String photoLabel = "View photo";
    private static final String videoLabel = "View video";
    private static final String documentLabel = "View document";
    private static final String sivEntryLabel = "SIV entry";

    private ViewContentEvent(DocumentItem documentItem, boolean isSivEntry, Source source) {
      // The event name is chosen from the type category before super runs: IMAGE gives "View
      // photo", MOVIE gives "View video", and any other category, null included, gives "View
      // document". documentItem must be non-null because getTypeCategory() is called on it.
      super((documentItem.getTypeCategory() == TypeCategory.IMAGE) ? photoLabel :
          (documentItem.getTypeCategory() == TypeCategory.MOVIE) ? videoLabel :
              documentLabel, documentItem, source);
      setProperty(sivEntryLabel, isSivEntry);
    }
  }

  /**
   * Shared base for content events: optional Source, then the file extension and shared-file
   * state, in that order.
   */
  public static abstract class AbstractConsumeContentEvent extends AbstractAnalyticsEvent {

    public AbstractConsumeContentEvent(String eventName, DocumentItem documentItem, Source source) {
      super(eventName);
      // A null source leaves the Source property out instead of failing, which the events without
      // a source depend on.
      if (source != null) {
        setProperty("Source", source.getValue());
      }
      setFileExtension(documentItem);
      setSharedFile(documentItem);
    }

  }
}
