package com.valvavan.skydroid.notification;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import valvavan.comment.CommentQuery;
import valvavan.comment.CommentQueryResult;
import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;
import valvavan.views.ViewId;

/**
 *
 * Class which implements fetching a single (most recent) comment via a {@link CommentQuery}.
 *
 * A comment is defined as the most recent comment on the selected document authored by
 *  the user specified by the authorId.
 *
 * Comments which are older than {@link #STALE_THRESHOLD_MS}
 * will be considered stale, and are not presented to the user.
 *
 * The threshold to consider comments stale is 30 minutes.
 *
 * Usage:
 *   - The class does not allow any reuse.
 *   - If you need to perform more than one fetch call, create a new instance of this class.
 *   - Call {@link #cancel} to free up resources once you are done with an instance.
 *
 * Developer Notes:
 *   -  The timer is started immediately after the query is started in the {@link #fetch} method
 *   -  Incoming results are delivered via their respective callback functions and filtered;
 *      the latest matching comment is kept.
 *   -  When the timeout occurs, the query is cancelled, and the kept comment is reported.
 *
 */
class CommentFetcher {
  private static final String TAG = "CommentFetcher";
  /**
   * After 12,000 ms (12 s) the collected comment is reported.
   */
  private static final int TIMEOUT_MS = 12000;

  /**
   * 30 * 60 * 1000 = 1,800,000 ms, which fits in an int.
   */
  private static final int STALE_THRESHOLD_MS = 30 * 60 * 1000;

  /**
   * java.util.Timer runs the timeout task on its own thread. A cancelled Timer cannot schedule
   * again, which is why an instance cannot be reused.
   */
  private final Timer timer = new Timer();

  private FetchNotifyListener listener;

  private final DocumentItem item;
  // The time when the notification/query was started.
  private final long referenceTime;

  private CommentQuery query;
  private DisplayComment loadedComment;
  private DisplayComment insertedComment;

  private final String authorId, authorName;

  /**
   * Constructs a new CommentFetcher class
   *
   * @param item The document to fetch its most recent comment
   * @param authorId The hex string of the user's id who is the expected author of the
   *                 most recent comment for this document
   * @param authorName The name of the user associated with the input authorId
   */
  CommentFetcher(DocumentItem item, String authorId, String authorName, long uploadTime) {
    this.item = item;
    // Staleness is measured against the upload time passed in, not the current clock.
    this.referenceTime = uploadTime;
    this.authorId = authorId;
    this.authorName = authorName;
  }

  /**
   * Initializes a CommentQuery subscriber to collect comment results asynchronously.
   *
   * After {@link #TIMEOUT_MS} the collected comment is reported to the listener.
   *
   * Requires a {@link FetchNotifyListener} to deliver the input comments back to the caller.
   *
   * @param listener receives the fetched comment, or the notice that there is none
   */
  public void fetch(FetchNotifyListener listener) {
    // With a null listener neither the query nor the timer is started.
    if (null != listener) {
      this.listener = listener;
    } else {
      UpLog.warn(TAG, "commentFetcher was not able to start because the supplied listener is null");
      return;
    }

    if(null != this.item) {
      SkydroidValvavan.doWithSession(
          (session, args)-> {
            this.runQuery(session, this.item.getViewId(), this.item);
            return null;
      });
      // The timeout is scheduled after the query is started.
      this.scheduleTimeout();
    } else {
      UpLog.warn(TAG, "DocumentItem provided was null. Terminating");
      // Cancels before notifying, then reports onNoComment on the caller's thread.
      this.cancel();
      this.listener.onNoComment();
    }
  }

  /**
   * Cancels the timer, and closes the query in case it's still running.
   */
  public void cancel() {
    // query is still null if fetch never ran the query. In that case only the timer is cancelled.
    this.timer.cancel();
    if(null != this.query) {
      this.query.getLoaderController().cancel();
    }
  }

  /**
   * Creates a CommentQuery and subscribes to its results using {@link CommentsQuerySubscriber}.
   */
  private void runQuery(SkydroidValvavan skydroidValvavan, ViewId view, DocumentItem item) {
    CommentsQuerySubscriber subscriber = new CommentsQuerySubscriber();
    // Kept in a field so that cancel() can stop the loader later.
    this.query = CommentQuery.forViewAndDocument(view, item.getUpDocument()).buildQuery(skydroidValvavan.getSession());
    this.query.subscribe(subscriber);
    // Integer.MAX_VALUE asks for all results in one forward load.
    this.query.load(subscriber, AbstractQuery.ResultDirection.FORWARD, Integer.MAX_VALUE);
  }

  /**
   * Iterates through the comments in the list, and returns the first one authored by the input author.
   *  Stops at the first stale comment. If no comment is authored by the input {@code authorId}, null is returned.
   *
   * @param comments A list of comments returned by the Result set
   *
   * @return The most recent comment authored by the input {@code authorId}
   */
  private DisplayComment findLatestComment(List<CommentQueryResult> comments) {
    for (CommentQueryResult comment : comments) {
      // A comment at or before referenceTime - 1,800,000 stops the scan. For example, a
      // referenceTime of 10,000,000 gives a cutoff of 8,200,000, and a comment created at
      // 8,200,000 counts as stale. Breaking means later entries are never checked, so the list is
      // taken to be newest first.
      if(this.referenceTime - STALE_THRESHOLD_MS >= comment.getCreatedAt().getTime()) {
        UpLog.warn(TAG, "Comment is past the stale comment threshold, no latest comment is returned.");
        break;
      }
      // Plain string equality: authorId must use the same hex form that getHexString produces.
      if(comment.getUserId().getHexString().equals(this.authorId)){
        // The displayed name is the authorName passed in, not one read from the comment.
        return new DisplayComment(this.authorName, comment.getBody());
      }
    }
    return null;
  }

  /**
   * Starts a one time schedule task to timeout on {@link #timer}
   */
  private void scheduleTimeout() {
    TimerTask task = new TimerTask() {
      @Override
      public void run() {
        UpLog.debug(TAG, "on timeout, closing subscriber query");
        // Cancelling first stops the query from delivering further results after the report.
        CommentFetcher.this.cancel();

        // Prefer a comment inserted after the initial load.
        if(null != CommentFetcher.this.insertedComment) {
          CommentFetcher.this.listener.onCommentFetched(CommentFetcher.this.insertedComment);
        } else if(null != CommentFetcher.this.loadedComment){
          CommentFetcher.this.listener.onCommentFetched(CommentFetcher.this.loadedComment);
        } else {
          UpLog.warn(TAG, "Unable to get the latest comment (usually this means the comments is past the stale comment threshold)");
          CommentFetcher.this.listener.onNoComment();
        }
      }
    };
    this.timer.schedule(task, TIMEOUT_MS);
  }

  /**
   *
   * This is the QuerySubscriber object which listens to all changes made to a Query's result set
   *  and keeps the latest matching comment. On an error, the Comment query is cancelled.
   *
   */
  private class CommentsQuerySubscriber implements QueryLoader<CommentQueryResult>, QuerySubscriber<CommentQueryResult> {

    @Override
    public void onResultsLoaded(QueryLoader.LoaderController<CommentQueryResult> loaderController, List<CommentQueryResult> newResults, AbstractQuery.ResultDirection resultDirection, boolean mayBeMore) {
      UpLog.debug(TAG, "onResultsLoaded, size [" + newResults.size() + "]");
      // Each loaded batch overwrites loadedComment, with null if the batch has no matching recent
      // comment.
      loadedComment = CommentFetcher.this.findLatestComment(newResults);
    }

    @Override
    public void onEnd(QueryLoader.LoaderController<CommentQueryResult> loaderController, AbstractQuery.ResultDirection resultDirection) {
      UpLog.debug(TAG, "onEnd, direction [" + resultDirection + "]");
    }

    @Override
    public void onError(QueryLoader.LoaderController<CommentQueryResult> loaderController, UpError error) {
      UpLog.warn(TAG, "onError" + error);
      CommentFetcher.this.cancel();
      // cancel() also cancels the timer, so the timeout task does not report a second time
      // afterwards.
      CommentFetcher.this.listener.onNoComment();
    }

    @Override
    public void onResultsInserted(QuerySubscriber.SubscriptionController<CommentQueryResult> subscriptionController, List<CommentQueryResult> insertedResults) {
      UpLog.debug(TAG, "onResultsInserted, size [" + insertedResults.size() + "]");
      // An inserted batch with a match overwrites insertedComment; a batch without one leaves it.
      DisplayComment found = CommentFetcher.this.findLatestComment(insertedResults);
      if(null != found) {
        insertedComment = found;
      }
    }

    @Override
    public void onResultsRemoved(QuerySubscriber.SubscriptionController<CommentQueryResult> subscriptionController, List<CommentQueryResult> removedResults) {
      UpLog.debug(TAG, "onResultsRemoved, size [" + removedResults.size() + "]");
    }

    @Override
    public void onResultsUpdated(QuerySubscriber.SubscriptionController<CommentQueryResult> subscriptionController, List<CommentQueryResult> updatedResults) {
      UpLog.debug(TAG, "onResultsUpdated, size [" + updatedResults.size() + "]");
    }
  }

  /**
   * FetchNotifyListener is an interface class which will allow the object of this class to notify
   * its owner when a fetch has finished.
   */
  public interface FetchNotifyListener {
    void onCommentFetched(DisplayComment comment);
    void onNoComment();
  }
}
