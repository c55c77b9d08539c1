/*
 * Stands in for the native live subscription behind com.valvavan.fw.query.*QuerySubscription:
 * paged loading (forward/backward, with onResultsLoaded / onEnd / onError) and a result window
 * whose changes (inserted, removed, updated results) reach the handler as the Cloud model changes.
 * Loading pages grows the window over the loaded results; loading to the end opens it to the
 * query's ceiling, so later additions arrive as inserts. The handler (AbstractSubscriptionHandler)
 * is held weakly: a query the app dropped stops its subscription.
 */
package standin.engine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.engine.Queries.QueryError;
import standin.engine.Queries.Res;
import standin.engine.Queries.ResVector;
import standin.engine.Queries.Row;
import standin.engine.Queries.Spec;

public final class Subscription implements Handles.Releasable {
  private static final ExecutorService REFRESHER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "engine-live-queries");
    t.setDaemon(true);
    return t;
  });

  /** The native handler object (createNativeSubscriptionHandler). */
  public static final class Handler {
    final WeakReference<Object> javaHandler;

    public Handler(Object javaHandler) {
      this.javaHandler = new WeakReference<>(javaHandler);
    }
  }

  public final Spec spec;
  final Session session;
  final Handler handler;
  private final Dispatch.Serial out = new Dispatch.Serial();
  private final AtomicBoolean dirty = new AtomicBoolean();
  private final Runnable onChange = this::changed;
  private boolean open, closed;
  private Row forwardCursor = Row.FLOOR, backwardCursor = Row.CEILING;
  private Row lo = Row.CEILING, hi = Row.FLOOR;
  private final Map<String, Row> known = new HashMap<>();

  public Subscription(Spec spec, Session session, Handler handler) {
    this.spec = spec;
    this.session = session;
    this.handler = handler;
  }

  @Override
  public String toString() {
    return "Subscription{" + spec + ", window " + lo + ".." + hi + ", " + known.size() + " known}";
  }

  // ---- lifecycle
  public synchronized void open() {
    if (open || closed) {
      return;
    }
    open = true;
    if (session.cloud != null) {
      session.cloud.addChangeListener(onChange);
    }
  }

  public synchronized void close() {
    closed = true;
    open = false;
    if (session.cloud != null) {
      session.cloud.removeChangeListener(onChange);
    }
  }

  @Override
  public void onReleased() {
    close();
  }

  private List<Row> compute() throws QueryError {
    Cloud cloud = session.cloud;
    if (cloud == null) {
      throw new QueryError("cannot reach " + session.endpoint);
    }
    synchronized (cloud) {
      return spec.rows(cloud, session.userId());
    }
  }

  // ---- paging
  public synchronized void loadMore(int direction, int max) {
    if (!open) {
      return;
    }
    List<Row> rows;
    try {
      rows = compute();
    } catch (QueryError e) {
      error(e.getMessage());
      return;
    }
    boolean forward = direction == 0;
    List<Row> candidates = new ArrayList<>();
    for (Row r : rows) {
      boolean after = forward ? spec.compare(r, forwardCursor) > 0 : spec.compare(r, backwardCursor) < 0;
      if (after && !known.containsKey(r.key)) {
        candidates.add(r);
      }
    }
    int limit = max <= 0 ? Integer.MAX_VALUE : max;
    if (candidates.isEmpty()) {
      if (forward) {
        hi = Row.CEILING;
        if (lo == Row.CEILING) lo = Row.FLOOR;
      } else {
        lo = Row.FLOOR;
        if (hi == Row.FLOOR) hi = Row.CEILING;
      }
      post("onEnd", new Class<?>[] {int.class}, direction);
      return;
    }
    List<Row> page;
    if (forward) {
      page = new ArrayList<>(candidates.subList(0, Math.min(limit, candidates.size())));
    } else {
      page = new ArrayList<>(candidates.subList(Math.max(0, candidates.size() - limit), candidates.size()));
    }
    boolean allLoaded = page.size() == candidates.size();
    for (Row r : page) {
      known.put(r.key, r);
    }
    if (forward) {
      forwardCursor = page.get(page.size() - 1);
      if (lo == Row.CEILING) lo = Row.FLOOR;
      Row reach = allLoaded ? Row.CEILING : forwardCursor;
      if (hi == Row.FLOOR || spec.compare(reach, hi) > 0) hi = reach;
    } else {
      backwardCursor = page.get(0);
      if (hi == Row.FLOOR) hi = Row.CEILING;
      Row reach = allLoaded ? Row.FLOOR : backwardCursor;
      if (lo == Row.CEILING || spec.compare(reach, lo) < 0) lo = reach;
    }
    long vector = Handles.put(new ResVector(spec, page));
    post("onResultsLoaded", new Class<?>[] {long.class, int.class, boolean.class}, vector, direction, allLoaded);
  }

  // ---- window
  public synchronized Row windowFloor() {
    return lo;
  }

  public synchronized Row windowCeiling() {
    return hi;
  }

  public void setWindow(Row floor, Row ceiling) {
    synchronized (this) {
      lo = floor;
      hi = ceiling;
    }
    refresh();
  }

  public synchronized void setEmptyWindow() {
    lo = Row.CEILING;
    hi = Row.FLOOR;
  }

  private boolean inWindow(Row r) {
    return spec.compare(lo, r) <= 0 && spec.compare(r, hi) <= 0;
  }

  // ---- live changes
  private void changed() {
    if (dirty.compareAndSet(false, true)) {
      REFRESHER.execute(() -> {
        dirty.set(false);
        refresh();
      });
    }
  }

  /** Reports the changes inside the window since the handler last heard of them. */
  public synchronized void refresh() {
    if (!open) {
      return;
    }
    List<Row> rows;
    try {
      rows = compute();
    } catch (QueryError e) {
      if (!known.isEmpty()) {
        error(e.getMessage());
      }
      return;
    }
    Map<String, Row> current = new HashMap<>();
    List<Row> inserted = new ArrayList<>();
    List<Row> updated = new ArrayList<>();
    for (Row r : rows) {
      if (!inWindow(r)) {
        continue;
      }
      current.put(r.key, r);
      Row before = known.get(r.key);
      if (before == null) {
        inserted.add(r);
      } else if (!before.version.equals(r.version)) {
        updated.add(r);
      }
    }
    List<Row> removed = new ArrayList<>();
    for (Row before : new ArrayList<>(known.values())) {
      if (inWindow(before) && !current.containsKey(before.key)) {
        removed.add(before);
        known.remove(before.key);
      }
    }
    removed.sort(spec::compare);
    for (Row r : inserted) known.put(r.key, r);
    for (Row r : updated) known.put(r.key, r);
    if (!removed.isEmpty()) {
      post("onResultsRemoved", new Class<?>[] {long.class}, Handles.put(new ResVector(spec, removed)));
    }
    if (!inserted.isEmpty()) {
      post("onResultsInserted", new Class<?>[] {long.class}, Handles.put(new ResVector(spec, inserted)));
    }
    if (!updated.isEmpty()) {
      post("onResultsUpdated", new Class<?>[] {long.class}, Handles.put(new ResVector(spec, updated)));
    }
  }

  // ---- callbacks
  private void post(String name, Class<?>[] types, Object... args) {
    Object target = handler.javaHandler.get();
    if (target == null) {
      close();
      return;
    }
    out.execute(() -> Dispatch.call(target, name, types, args));
  }

  private void error(String message) {
    Object target = handler.javaHandler.get();
    if (target == null) {
      close();
      return;
    }
    out.execute(() -> {
      ClassLoader loader = target.getClass().getClassLoader();
      Class<?> errorType = Dispatch.type(loader, "valvavan.core.UpError");
      Object upError = Dispatch.construct(loader, "valvavan.core.UpError",
          new Class<?>[] {String.class, long.class, String.class}, "QUERIES", 1L, message);
      Dispatch.call(target, "onError", new Class<?>[] {errorType}, upError);
    });
  }

  public Res result(Row row) {
    return new Res(spec, row);
  }

  /** True when every callback of this subscription was delivered. */
  public boolean idle() {
    return out.idle() && !dirty.get();
  }
}
