package valvavan.query;

import com.valvavan.fw.CppNativePeer;
import com.valvavan.fw.query.AbstractSubscription;
import com.valvavan.fw.query.AbstractSubscriptionHandler;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;

import valvavan.ValvavanSession;
import valvavan.core.SessionError;
import valvavan.core.UpError;

/**
 * Base class for all queries on an {@link ValvavanSession}.
 * 
 */
public abstract class AbstractQuery<R extends AbstractQueryResult> {

	/**
	 * Each constant carries a distinct power of two, from 1 through 512, so every value is a
	 * single bit. fromValue only matches these exact values.
	 */
	public static enum Comparator {
		EQUAL(1), NOT_EQUAL(2),

		LESS_THAN(4), GREATER_THAN(
				8),

		LESS_THAN_OR_EQUAL(16), GREATER_THAN_OR_EQUAL(
				32),

		FUZZY_EQUAL(64),

		MEMBER_OF_SET(128),

		IS_PRESENT(256), IS_ABSENT(
				512);

		private final int value;
		
		Comparator(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		/**
		 * Returns null for any value that matches no constant, including a combination of bits
		 * such as 3 (EQUAL and NOT_EQUAL).
		 */
		public static AbstractQuery.Comparator fromValue(int value) {
			for (AbstractQuery.Comparator c : AbstractQuery.Comparator.values()) {
				if (c.getValue() == value) {
					return c;
				}
			}
			return null;
		}
	}

	public static enum SortOrder {
		ASCENDING(0), DESCENDING(1);

		private final int value;

		SortOrder(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Direction in which results are loaded.
	 * 
	 */
	public static enum ResultDirection {
		FORWARD(0), BACKWARD(
				1);

		private final int value;
		private static ResultDirection[] values = null;

		ResultDirection(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * The value is used as an index, so this relies on FORWARD being 0 and BACKWARD 1 in
		 * declaration order. Any other value throws ArrayIndexOutOfBoundsException. The array is
		 * cached because values() returns a new copy on each call.
		 */
		public static ResultDirection fromValue(int value) {
			if (null == values) {
				values = ResultDirection.values();
			}
			return values[value];
		}
	}

	/**
	 * Default wait in milliseconds (60000 ms is 60 seconds), used by fetchDefault and
	 * fetchForward.
	 */
	public static final int TIMEOUT_MS = 60000;

	private final CppNativePeer peer;
	private final ValvavanSession session;

	/**
	 * Volatile so that the unsynchronized null checks in the controller getters see a handler that
	 * another thread created under the peer lock.
	 */
	private volatile AbstractSubscriptionHandler<R> subscriptionHandler;

	/**
	 * Constructs a new query
	 * 
	 * @param pointer
	 *            pointer to the native query object
	 * @param session
	 *            session the query will operate on-- must not be null
	 */
	protected AbstractQuery(long pointer, ValvavanSession session) {
		Preconditions.checkNotNull(session);
		this.peer = new CppNativePeer(pointer, this);
		this.session = session;
	}

	public long getPeerHandle() {
		return peer.getPointer();
	}

	protected final long getSessionHandle() {
		return session.getSystemHandle();
	}

	/**
	 * Creates the handler and its subscription at most once, under the peer lock. The subscription
	 * is built from the handler's native handle and then linked back into the handler.
	 */
	protected final AbstractSubscriptionHandler<R> getOrCreateHandler() {
		synchronized (peer) {
			if (subscriptionHandler == null) {
				subscriptionHandler = createHandler();
				AbstractSubscription<R> subscription = createSubscription(subscriptionHandler);
				subscriptionHandler.setSubscription(subscription);
			}
			return subscriptionHandler;
		}
	}

	/**
	 * Returns the loader controller for this query.
	 * 
	 * @return the controller which allows for loading data from the server.
	 * @throws IllegalStateException
	 *             if the query has not been opened yet.
	 */
	public final QueryLoader.LoaderController<R> getLoaderController() {
		// The handler exists only after load or subscribe has run; that is what opened means here.
		if (subscriptionHandler == null) {
			throw new IllegalStateException(
					"Cannot get loader before the query has been opened");
		}
		return subscriptionHandler.getSubscription();
	}

	/**
	 * Returns the subscription controller for this query.
	 * 
	 * @return the object which allows configuration of the
	 *         {@link QuerySubscriber}
	 * @throws IllegalStateException
	 *             if the query has not been opened yet.
	 */
	public final QuerySubscriber.SubscriptionController<R> getSubscriptionController() {
		if (subscriptionHandler == null) {
			throw new IllegalStateException(
					"Cannot get loader before the query has been opened");
		}
		return subscriptionHandler.getSubscription();
	}

	/**
	 * Gets more results.
	 * 
	 * @param loader
	 *            loader to call when more results are loaded
	 * @param direction
	 *            direction to load results in
	 * @param limit
	 *            number of results to load
	 */
	public void load(QueryLoader<R> loader, ResultDirection direction, int limit) {
		// Holding the peer lock keeps the loader swap and the load request together, so a
		// concurrent load cannot replace the loader between them.
		synchronized (peer) {
			AbstractSubscriptionHandler<R> handler = getOrCreateHandler();
			handler.setLoader(loader);
			handler.getSubscription().loadMoreLimited(direction, limit);
		}
	}

	public void subscribe(QuerySubscriber<R> subscriber, R floor,
			R ceiling) {
		synchronized (peer) {
			AbstractSubscriptionHandler<R> handler = getOrCreateHandler();
			handler.setSubscriber(subscriber);
			// A null floor or ceiling keeps the subscription's current window bound on that side.
			R realFloor = floor == null ? handler.getSubscription().windowFloor() : floor;
			R realCeiling = ceiling == null ? handler.getSubscription().windowCeiling() : ceiling;
			handler.getSubscription().replaceResult(realFloor, realCeiling);
		}
	}

	/**
	 * Sets the subscriber, creating the subscription as necessary. Note that
	 * you must set the window separately
	 * 
	 * @param subscriber
	 *            subscriber to use.
	 */
	public void subscribe(QuerySubscriber<R> subscriber) {
		synchronized (peer) {
			AbstractSubscriptionHandler<R> handler = getOrCreateHandler();
			handler.setSubscriber(subscriber);
		}
	}

	protected abstract AbstractSubscriptionHandler<R> createHandler();

	protected abstract AbstractSubscription<R> createSubscription(
			AbstractSubscriptionHandler<R> handler);

	/**
	 * Compares two results of this query in the query's order.
	 * 
	 * @param a
	 *            first result
	 * @param b
	 *            second result
	 * @return the result of the native comparison
	 */
	public abstract int compareResults(R a, R b);

	/**
	 * @return a java comparator for this query, backed by
	 *         {@link #compareResults}.
	 */
	public final java.util.Comparator<R> getComparator() {
		// Each comparison is delegated to compareResults, so the ordering is whatever the
		// subclass's native comparison returns.
		return new java.util.Comparator<R>() {

			@Override
			public int compare(R lhs, R rhs) {
				return compareResults(lhs, rhs);
			}
		};
	}

	/**
	 * Fetch all results of this query forward, waiting at most the given
	 * timeout.
	 * 
	 * @param timeout
	 *            how long to wait for a response, in milliseconds
	 * @throws UpError
	 */
	public List<R> fetch(int timeout) throws UpError {
		// Integer.MAX_VALUE serves as an unbounded result limit.
		return fetchWithTimeout(Integer.MAX_VALUE, timeout);
	}

	/**
	 * Fetch with default timeout
	 * 
	 * @throws UpError
	 */
	public List<R> fetchDefault() throws UpError {
		return fetch(TIMEOUT_MS);
	}

	/**
	 * Fetch forward from the query
	 * 
	 * @param timeout
	 *            how long to wait for a response, in milliseconds
	 * @param limit
	 *            how many results to fetch
	 * @return a list of results from the query
	 */
	public List<R> fetchWithTimeout(int limit, int timeout) throws UpError {
		SyncLoader loader = new SyncLoader();
		load(loader, ResultDirection.FORWARD, limit);
		return loader.await(timeout);
	}

	/**
	 * Fetch forward from the query, with the default timeout
	 * 
	 * @param limit
	 *            how many results to fetch
	 * @return a list of results from the query
	 */
	public List<R> fetchForward(int limit) throws UpError {
		SyncLoader loader = new SyncLoader();
		load(loader, ResultDirection.FORWARD, limit);
		return loader.await(TIMEOUT_MS);
	}

	/**
	 * Turns the asynchronous loader callbacks into a blocking call. Callbacks collect results
	 * under lock, and await blocks until a callback signals or the timeout passes.
	 */
	private class SyncLoader implements QueryLoader<R> {
		private UpError error;
		private List<R> results = new ArrayList<R>();
		private boolean ended = false;
		private Object lock = new Object();
		private boolean timedOut = false;

		public SyncLoader() {
		}

		private void notifyWaiters() {
			synchronized (lock) {
				timedOut = false;
				lock.notify();
			}
		}

		/**
		 * timedOut is set before waiting and is cleared only by notifyWaiters. It therefore stays
		 * true when the wait ends through the timeout or an interrupt. A timeout of 0 waits
		 * without limit, as Object.wait does.
		 */
		private boolean awaitResult(int timeout) {
			synchronized (lock) {
				try {
					// Results or an error that arrived before this call need no wait.
					timedOut = !ended && error == null;
					if (timedOut) {
						lock.wait(timeout);
					}
				} catch (InterruptedException ex) {
					// an interrupted wait is reported like a timeout
					Thread.currentThread().interrupt();
				}
				return timedOut;
			}
		}

		@Override
		public void onResultsLoaded(LoaderController<R> controller,
				List<R> data, ResultDirection direction, boolean indexDone) {
			// Results accumulate across batches, and waiters are woken only once indexDone reports
			// the end.
			synchronized (lock) {
				this.results.addAll(data);
				ended = indexDone;
				if (ended) {
					notifyWaiters();
				}
			}
		}

		@Override
		public void onEnd(LoaderController<R> controller,
				ResultDirection direction) {
			synchronized (lock) {
				// Cancelling the controller stops further batches after the end.
				ended = true;
				controller.cancel();
				notifyWaiters();
			}
		}

		@Override
		public void onError(LoaderController<R> controller, UpError error) {
			synchronized (lock) {
				// The error is checked in await before the timeout flag, so the caller receives
				// this error and not a timeout.
				ended = false;
				UpLog.logWarn(this, "GOT ERROR,", error);
				this.error = error;
				controller.cancel();
				notifyWaiters();
			}
		}

		/**
		 * This blocks the current thread until the results of the query are
		 * loaded.
		 * 
		 * @param timeout
		 *            timeout for this operation, in milliseconds
		 * @return the loaded results
		 * @throws UpError
		 */
		public List<R> await(int timeout) throws UpError {
			// Waiting inside awaitResult releases this lock, which lets the callbacks acquire it
			// while this thread blocks.
			synchronized (lock) {
				boolean timedOut = awaitResult(timeout);
				if (error != null) {
					throw error;
				}
				if (timedOut) {
					throw new UpError("Query",
							SessionError.ErrorCode.TIMEOUT.ordinal(),
							"timed out");
				}
				return results;
			}
		}
	}

	public static abstract class AbstractQueryBuilder<Q extends AbstractQuery<R>, R extends AbstractQueryResult> {

		private String tag;

		/**
		 * Sets a tag describing this query. Generated queries may not have
		 * this set
		 * 
		 * @param tag
		 *            a string that is included in {@link #toString()}.
		 */
		public void setTag(String tag) {
			this.tag = tag;
		}

		@Override
		public String toString() {
			// The tag is appended after Object's default class-and-hash text.
			String result = super.toString();
			if (tag != null) {
				result += ": tag: '" + tag + "'";
			}
			return result;
		}

		public abstract Q build(ValvavanSession session);
	}
}
