/*
 * Runs one timed activity-feed load at a time through a shared singleton. loadFeed streams
 * activity results, and each inserted, updated or loaded activity starts two more streams, one for
 * its documents and one for its comments. After a fixed delay, clearSubscriptions resets every
 * stream and clears the executing flag so the next loadFeed can start. All access to the stream
 * list and the flag goes through one lock.
 */
package com.valvavan.skydroid.data;

import com.valvavan.data.MutationResult;
import com.valvavan.data.MutationType;
import com.valvavan.data.QueryStreamManager;
import com.valvavan.data.QuerySupplier;
import com.valvavan.skydroid.SkydroidAppState;
import com.valvavan.skydroid.SkydroidIdleController;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.worker.SkydroidExecutors;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityQuery;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.comment.CommentQuery;
import valvavan.comment.CommentQueryResult;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQueryResult;

/**
 * Class used to load and stream activity feed data.
 */
public class ActivityFeedLoader {

  private QueryStreamManager<ActivityQueryResult> activityQueryResultQueryStreamManager;
  private ScheduledExecutorService scheduledExecutorService = SkydroidExecutors.getScheduledExecutor();
  private List<QueryStreamManager<?>> contentQueryStreamManagerList = new ArrayList<>();
  /**
   * TimeUnit.SECONDS.toSeconds(10) is 10, and it is scheduled in seconds, so each load lasts ten
   * seconds.
   */
  private final long DEFAULT_LOADING_TIME = TimeUnit.SECONDS.toSeconds(10);
  private final int DEFAULT_FETCH_SIZE = 100;
  private final int DEFAULT_CLUSTER_FETCH_SIZE = 20;

  /**
   * Set by loadFeed and cleared by clearSubscriptions under the lock. While it is true, further
   * loadFeed calls do nothing and loadContent starts streams.
   */
  private boolean executing = false;
  private final Object lock = new Object();

  private static class InstanceHolder {
    public static ActivityFeedLoader instance = new ActivityFeedLoader();
  }

  public static ActivityFeedLoader getInstance() {
    return InstanceHolder.instance;
  }

  /**
   * Creates the QueryStreamManager for the ActivityQueryResults and starts loading
   *
   * @param valvavan The current instance of valvavan
   */
  public void loadFeed(final SkydroidValvavan valvavan) {
    // A call made while a load is running is ignored, so the session passed with it is not used.
    synchronized (lock) {
      if (!this.executing) {
        executing = true;
        SkydroidIdleController.getInstance().setDataLoadingEnabled();

        activityQueryResultQueryStreamManager = new QueryStreamManager<>(valvavan.getSession(),
            session -> ActivityQuery.newBuilder().build(session),
            DEFAULT_CLUSTER_FETCH_SIZE);

        // Only INSERT and UPDATE mutations load content; other mutation types are ignored.
        activityQueryResultQueryStreamManager.observeMutations().subscribe(activityQueryResultMutationResult -> {
          if (MutationType.INSERT.equals(activityQueryResultMutationResult.getType()) ||
              MutationType.UPDATE.equals(activityQueryResultMutationResult.getType())) {
            loadContent(activityQueryResultMutationResult.getItems(), valvavan);
          }
        });

        activityQueryResultQueryStreamManager.getResultsProcessor().subscribe(activityQueryResultList ->
            loadContent(activityQueryResultList, valvavan));
        activityQueryResultQueryStreamManager.loadBatch();

        // The end of the load is scheduled from its start, not from the last result, so streams
        // are reset ten seconds after loadFeed whether or not loading has finished.
        scheduledExecutorService.schedule(new Runnable() {
          @Override
          public void run() {
            clearSubscriptions();
          }
        }, DEFAULT_LOADING_TIME, TimeUnit.SECONDS);
      }
    }
  }

  /**
   * Resets all streams and ends the current load.
   */
  private void clearSubscriptions() {
    // Holding the lock keeps loadContent from adding streams while the list is copied and cleared.
    synchronized (lock) {
      if (activityQueryResultQueryStreamManager != null) {
        activityQueryResultQueryStreamManager.reset();
      }

      ArrayList<QueryStreamManager<?>> queriesToClose = new ArrayList<>(contentQueryStreamManagerList);
      contentQueryStreamManagerList.clear();

      for (QueryStreamManager<?> queryStreamManager : queriesToClose) {
        queryStreamManager.reset();
      }

      // Data loading is switched off only when the app is backgrounded; in the foreground it stays
      // as loadFeed set it.
      if (SkydroidAppState.getInstance().isBackgrounded() == true) {
        SkydroidIdleController.getInstance().setDataLoadingDisabled();
      }
      executing = false;
    }
  }

  /**
   * Loads the content associated with an ActivityQueryResult (documents and comments)
   *
   * @param results The list of ActivityQueryResults to use to load content
   * @param valvavan The current instance of the valvavan app
   */
  private void loadContent(final List<ActivityQueryResult> results, final SkydroidValvavan valvavan) {
    // Results that arrive after clearSubscriptions find executing false and start nothing.
    synchronized (lock) {
      if (executing) {
        for (final ActivityQueryResult activityQueryResult : results) {
          // Each activity result adds two streams, so 20 results add 40 to the list, and all of
          // them are reset together at the end.
          QueryStreamManager<DocumentQueryResult> documentManager = new QueryStreamManager<>(valvavan.getSession(),
              session -> activityQueryResult.getContentQuery(null,
                  DEFAULT_FETCH_SIZE).build(valvavan.getSession()), DEFAULT_FETCH_SIZE);
          documentManager.loadBatch();
          QueryStreamManager<CommentQueryResult> commentManager = new QueryStreamManager<>(valvavan.getSession(),
              session -> {
                // The comment stream's supplier returns null when the activity has no comment
                // query.
                CommentQuery.Builder commentBuilder = activityQueryResult.getCommentQuery();
                if (commentBuilder != null) {
                  return commentBuilder.buildQuery(valvavan.getSession());
                }
                return null;
              });
          commentManager.loadBatch();

          contentQueryStreamManagerList.add(documentManager);
          contentQueryStreamManagerList.add(commentManager);
        }
      }
    }
  }
}
