/*
 * Tracks comment add, delete and view events. Each static method builds one event and calls
 * track() on it. All three events record the file type of the item, the Source, the comment count
 * and the member count. Only the add event also records the comment's character count.
 */
package com.valvavan.skydroid.analytics;

import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent.Source;
import com.valvavan.skydroid.data.DocumentItem;

public class CommentAnalytics {

  /**
   * These two labels are shared by all three events, so the keys stay identical across them.
   */
  private static final String numberOfCommentsLabel = "Number of comments";
  private static final String memberCountLabel = "Member count";

  /**
   * numberOfComments is a long while memberCount is an int, so each keeps its own type as the
   * property value.
   */
  public static void logAddComment(DocumentItem documentItem, int characterCount, long numberOfComments, int memberCount, Source source) {
    new AddCommentEvent(documentItem, characterCount, numberOfComments, memberCount, source).track();
  }

  public static void logDeleteComment(DocumentItem documentItem, long numberOfComments, int memberCount, Source source) {
    new DeleteCommentEvent(documentItem, numberOfComments, memberCount, source).track();
  }

  public static void logViewComment(DocumentItem documentItem, long numberOfComments, int memberCount, Source source) {
    new ViewCommentEvent(documentItem, numberOfComments, memberCount, source).track();
  }

  private static class AddCommentEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Add Comment";
    private static final String characterCountLabel = "Character count";

    private AddCommentEvent(DocumentItem documentItem, int characterCount, long numberOfComments, int memberCount, Source source) {
      super(eventName);
      setFileType(documentItem);
      // The Source enum value itself is passed, not its getValue() string as in the collection and
      // content events.
      setProperty("Source", source);
      setProperty(characterCountLabel, characterCount);
      setProperty(numberOfCommentsLabel, numberOfComments);
      setProperty(memberCountLabel, memberCount);
    }
  }

  private static class DeleteCommentEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "Delete Comment";

    /**
     * Records the same properties as the add event, except the character count.
     */
    private DeleteCommentEvent(DocumentItem documentItem, long numberOfComments, int memberCount, Source source) {
      super(eventName);
      setFileType(documentItem);
      setProperty("Source", source);
      setProperty(numberOfCommentsLabel, numberOfComments);
      setProperty(memberCountLabel, memberCount);
    }
  }

  private static class ViewCommentEvent extends AbstractAnalyticsEvent {

    private static final String eventName = "View Comment";

    /**
     * Same property set as the delete event; only the event name differs.
     */
    private ViewCommentEvent(DocumentItem documentItem, long numberOfComments, int memberCount, Source source) {
      super(eventName);
      setFileType(documentItem);
      setProperty("Source", source);
      setProperty(numberOfCommentsLabel, numberOfComments);
      setProperty(memberCountLabel, memberCount);
    }
  }
}
