package com.valvavan.skydroid.notification;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

import java.util.Map;

/**
 * A Controller class which can hold references to multiple CommentFetchers.
 *
 * An internal map will track all ongoing fetches, and ensure that only one fetch is tied to an item at a time.
 *
 */
public class CommentFetcherController {
  private final String tag =  "CommentFetcherController";

  /**
   * Keyed by the view hex followed by the document hex, so each item has at most one entry.
   */
  private final Map<String, CommentFetcher> fetchers = Maps.newHashMap();

  private static volatile CommentFetcherController instance;

  private CommentFetcherController(){}

  /**
   * Lazily creates the single controller. The lock keeps two threads from both creating one.
   */
  public static CommentFetcherController getInstance() {
    if (null == instance) {
      synchronized (CommentFetcherController.class) {
        if(null == instance) {
          instance = new CommentFetcherController();
        }
      }
    }
    return instance;
  }

  /**
   * The public method to fetch a comment. This method is required to be called for all fetches.
   *
   * @param item The item to fetch a comment on
   * @param authorName The name of the user associated with the input authorId
   * @param authorId The hex string of the user's id who is the expected author of the
   *                 most recent comment for this document
   * @param listener An object which implements {@link ControllerNotifyListener}
   */
  public void fetchComment(final DocumentItem item,
                           final String authorName,
                           final String authorId,
                           final long uploadTime,
                           final ControllerNotifyListener listener) {

    final String key = new CompoundNotificationID(
        item.getViewId().getHexString(),
        item.getDocumentIdAsHexString()).toKey();

    // Cleanup previous fetches tied to the input item
    synchronized (fetchers) {
      // The earlier fetcher is cancelled before it is dropped, so its timer cannot report a result
      // for the replaced fetch.
      if (null != fetchers.get(key)) {
        fetchers.get(key).cancel();
        fetchers.remove(key);
      }
    }

    // Start the fetch
    final CommentFetcher fetcher = new CommentFetcher(item, authorId, authorName, uploadTime);
    synchronized (fetchers) {
      fetchers.put(key, fetcher);
    }

    fetcher.fetch(new CommentFetcher.FetchNotifyListener() {

        @Override
      public void onCommentFetched(DisplayComment comment) {
        // Callbacks arrive on the timer or query threads, so the map removal and the forwarding
        // happen under the map's lock.
        synchronized (fetchers) {
          fetchers.remove(key);
          listener.onCommentFetched(comment);
        }
      }

      @Override
      public void onNoComment() {
        synchronized (fetchers) {
          UpLog.warn(tag, "CommentFetcher has failed to fetch a comment");
          fetchers.remove(key);
          listener.onNoComment();
        }
      }
    });
  }

  /**
   * ControllerNotifyListener is an interface class which will allow the controller to notify
   * its owner(s) of the result of a fetch call.
   */
  public interface ControllerNotifyListener {
    void onNoComment();
    void onCommentFetched(DisplayComment comment);
  }
}
