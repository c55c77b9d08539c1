/*
 * Checks that tasks given to a session's TaskQueueManager either run or are cancelled, using a new
 * account from TestSessions. statesOf records the states the manager reports for one task, and
 * viewNames reads the user's view names back to show whether the task's view exists. Each test
 * polls a CopyOnWriteArrayList through TestSessions.await.
 */
package valvavan.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import valvavan.TestSessions;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;

/** Tasks go through the session's TaskQueueManager to the engine stand-in's scheduler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TaskSchedulingTest {

  private static List<String> viewNames(ValvavanSession session) throws Exception {
    List<String> names = new ArrayList<>();
    for (ViewQueryResult view : ViewQuery.create(session).fetchDefault()) {
      names.add(view.getName());
    }
    return names;
  }

  private static List<AbstractTask.State> statesOf(TaskQueueManager manager, AbstractTask task) {
    List<AbstractTask.State> states = new CopyOnWriteArrayList<>();
    // Filters the manager's result stream by the task's id. The method is called before the task
    // is added, so the subscription is in place before the first report.
    manager.getResults()
        .filter(result -> result.getTaskId() == task.getTaskId().getValue())
        .subscribe(result -> states.add(result.getState()));
    return states;
  }

  @Test
  public void scheduledBatchIsReportedDone() throws Exception {
    ValvavanSession session = TestSessions.newConfirmedUser();
    TaskQueueManager manager = session.getTaskQueueManager();
    TaskQueue<AbstractTask> queue = manager.createQueue(20, "Views");
    ActivityContext context = session.getActivityContextFactory().createContext(ActivityContext.FileCategory.PHOTO);
    CreateViewTask task = CreateViewTask.create("Lisbon 2019", context);
    List<AbstractTask.State> states = statesOf(manager, task);
    List<String> events = new CopyOnWriteArrayList<>();

    // The batch holds a single task, and the observer appends to events, so success shows as
    // exactly start then done with no error entry.
    ImmutableBatchTask.create(queue, new ArrayList<AbstractTask>(Arrays.asList(task)), new BatchTaskObserver() {
      @Override public void onStart() { events.add("start"); }
      @Override public void onError(String reason, Throwable t) { events.add("error " + reason); }
      @Override public void onDone() { events.add("done"); }
    }).schedule(manager);

    TestSessions.await(events, 2);
    assertEquals(Arrays.asList("start", "done"), events);
    assertEquals(AbstractTask.State.SUCCEEDED, task.getState());
    assertTrue(states.contains(AbstractTask.State.SUCCEEDED));
    // The created view must then be readable by its name among the user's views.
    assertTrue(viewNames(session).contains("Lisbon 2019"));
  }

  @Test
  public void cancelStopsAWaitingTaskBeforeItRuns() throws Exception {
    ValvavanSession session = TestSessions.newConfirmedUser();
    TaskQueueManager manager = session.getTaskQueueManager();
    TaskQueue<AbstractTask> queue = manager.createQueue(20, "Views");
    ActivityContext context = session.getActivityContextFactory().createContext(ActivityContext.FileCategory.PHOTO);
    CreateViewTask task = CreateViewTask.create("Never made", context);
    List<AbstractTask.State> states = statesOf(manager, task);

    // Pausing first keeps the task from running between addTask and cancel, so cancel meets a
    // waiting task and must return true.
    manager.pause();
    assertTrue(manager.addTask(queue, task));
    assertTrue(task.cancel());
    manager.resume();

    TestSessions.await(states, 2);
    // Exactly two states are expected, WAITING from the add and then CANCELLED, and the view must
    // never be created.
    assertEquals(Arrays.asList(AbstractTask.State.WAITING, AbstractTask.State.CANCELLED), states);
    assertTrue(task.isCancelled());
    assertFalse(viewNames(session).contains("Never made"));
  }
}
