/*
 * Checks live ViewQuery subscriptions for a new account from TestSessions. The first load must
 * include the HOME view, and a view created later by a CreateViewTask must arrive as an insert. A
 * QueryStreamManager given a new query must close the old query's subscription. The Recorder keeps
 * loaded and inserted results apart, and the tests poll its lists through TestSessions.await.
 */
package valvavan.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.valvavan.data.QueryStreamManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import valvavan.TestSessions;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;
import valvavan.tasks.AbstractTask;
import valvavan.tasks.CreateViewTask;
import valvavan.tasks.TaskQueueManager;

/** A live ViewQuery subscription receives the user's collections and the ones created later. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewQuerySubscriptionTest {

  private static final class Recorder implements QueryLoader<ViewQueryResult>, QuerySubscriber<ViewQueryResult> {
    final List<ViewQueryResult> loaded = new CopyOnWriteArrayList<>();
    final List<ViewQueryResult> inserted = new CopyOnWriteArrayList<>();
    /**
     * Gets an entry on an end, an error or a final page, so one entry means the first load is over
     * whichever way it ended.
     */
    final List<Object> ends = new CopyOnWriteArrayList<>();

    @Override public void onResultsLoaded(LoaderController<ViewQueryResult> loader, List<ViewQueryResult> results,
        AbstractQuery.ResultDirection direction, boolean allLoaded) {
      loaded.addAll(results);
      if (allLoaded) ends.add(direction);
    }
    @Override public void onEnd(LoaderController<ViewQueryResult> loader, AbstractQuery.ResultDirection direction) { ends.add(direction); }
    @Override public void onError(LoaderController<ViewQueryResult> loader, UpError e) { ends.add(e); }
    @Override public void onResultsInserted(SubscriptionController<ViewQueryResult> c, List<ViewQueryResult> results) { inserted.addAll(results); }
    @Override public void onResultsUpdated(SubscriptionController<ViewQueryResult> c, List<ViewQueryResult> results) { }
    @Override public void onResultsRemoved(SubscriptionController<ViewQueryResult> c, List<ViewQueryResult> results) { }
  }

  @Test
  public void subscriptionDeliversTheHomeViewAndANewCollection() throws Exception {
    ValvavanSession session = TestSessions.newConfirmedUser();
    ViewQuery query = ViewQuery.create(session);
    Recorder recorder = new Recorder();
    // Because the query is subscribed before loading, the view created below comes in through
    // onResultsInserted and not through the loaded list.
    query.subscribe(recorder);
    query.load(recorder, AbstractQuery.ResultDirection.FORWARD, 50);
    TestSessions.await(recorder.ends, 1);

    boolean home = false;
    for (ViewQueryResult view : recorder.loaded) {
      // The |= keeps home true once any loaded view is HOME.
      home |= view.getType() == ViewType.HOME;
    }
    assertTrue("home view loaded", home);

    TaskQueueManager manager = session.getTaskQueueManager();
    CreateViewTask task = CreateViewTask.create("Harbour walk",
        session.getActivityContextFactory().createContext(ActivityContext.FileCategory.PHOTO));
    // The view task runs on its own queue and must succeed before its view can be expected as an
    // insert.
    manager.addTask(manager.createQueue(20, "Views"), task);
    task.awaitCompletion(20_000);
    assertEquals(AbstractTask.State.SUCCEEDED, task.getState());

    // The first insert must be the new view, so any other view inserted earlier would fail this
    // check.
    assertEquals("Harbour walk", TestSessions.await(recorder.inserted, 1).getName());
  }

  @Test
  public void aStreamGivenANewQueryClosesTheOldQuerysSubscription() throws Exception {
    ValvavanSession session = TestSessions.newConfirmedUser();
    ViewQuery old = ViewQuery.create(session);
    // The factory hands the stream the old query, and setQuery below replaces it with a new
    // ViewQuery.
    QueryStreamManager<ViewQueryResult> stream = new QueryStreamManager<>(session, s -> old);
    stream.observeMutations();

    stream.setQuery(session, ViewQuery::create, 0);

    try {
      // loadMore on the replaced query must throw IllegalStateException; if it returns normally,
      // the old subscription is still open.
      old.getLoaderController().loadMore(AbstractQuery.ResultDirection.FORWARD);
      fail("the old query's subscription is still open");
    } catch (IllegalStateException expected) {
      // a closed subscription loads no more
    }
  }
}
