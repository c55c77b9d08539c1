package com.valvavan.data;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import valvavan.ValvavanSession;
import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;

/**
 * Helper to create the observable query results with pagination.
 */
public class QueryStreamManager<R extends AbstractQueryResult> {

	/**
	 * Results per page when no batch size is given.
	 */
	private static final int DEFAULT_BATCH_SIZE = 500;

	private FlowableProcessor<List<R>> resultsProcessor;
	private FlowableProcessor<MutationResult<R>> mutationsProcessor;

	private AbstractQuery<R> query;
	private QueryLoader.LoaderController<R> loaderController;
	private QuerySubscriber.SubscriptionController<R> subscriptionController;
	private int batchSize;
	/**
	 * Set once the loader reports its end. After that, loaded batches are sent to the mutations
	 * stream as INSERTs instead of the results stream.
	 */
	private AtomicBoolean loadComplete = new AtomicBoolean(false);
	private final Object lock = new Object();

	public QueryStreamManager(ValvavanSession valvavan, QuerySupplier<AbstractQuery<R>> querySupplier, int batchSize) {
		this.batchSize = batchSize;
		this.query = querySupplier.get(valvavan);
		// Publish processors replay nothing, so subscribers only see batches emitted after they
		// subscribe.
		this.resultsProcessor = PublishProcessor.create();
		this.mutationsProcessor = PublishProcessor.create();
	}

	public QueryStreamManager(ValvavanSession valvavan, QuerySupplier<AbstractQuery<R>> querySupplier) {
		this(valvavan, querySupplier, DEFAULT_BATCH_SIZE);
	}

	
	/** 
	 * Flowable on which loaded result batches are emitted.
	 */
	public Flowable<List<R>> getResultsProcessor() {
		return resultsProcessor;
	}


	public Flowable<MutationResult<R>> observeMutations() {
		synchronized (this) {
			// Subscribes to query changes only while no subscription controller is held. reset()
			// clears it, so a later call subscribes again.
			if(subscriptionController == null) {
				subscribeChanges();
			}
		}

		return mutationsProcessor;
	}
	
	
	/**
	 * Update the query used for load and observe operations.  Clears any previous query results.
	 */
	public void setQuery(ValvavanSession valvavan, QuerySupplier<AbstractQuery<R>> querySupplier, long newBatchSize) {
		synchronized (lock) {
			reset();
			this.query = querySupplier.get(valvavan);
		}
		// Subscribes before loading. A batch size of zero or less falls back to the configured
		// batch size.
		subscribeChanges();
		if(newBatchSize > 0) {
			requestMore((int)newBatchSize);
		} else {
			loadBatch();
		}
	}


	/**
	 * Clears current results and cancels ongoing queries.
	 */
	public void reset() {
		synchronized (lock) {
			// Before the first load or change subscription there is nothing to cancel, and the query
			// is kept.
			if (loaderController == null && subscriptionController == null) return;
			
			// Loading and change notices run on the query's one subscription, so one cancel ends both.
			query.getLoaderController().cancel();
			loaderController = null;
			subscriptionController = null;
			query = null;
		}
	}


	public void loadBatch() {
		requestMore(batchSize);
	}

	/**
	 * Loads N many results from query in addition to previous results.
	 */
	public void requestMore(int resultsCount) {
		boolean notSupplied;
		
		synchronized (lock) {
			if(query != null) {
				notSupplied = false;
				// The first request starts the loader. Later requests ask the same loader for that
				// many more results going forward.
				if(loaderController == null) {
					startLoading(resultsCount);
				} else {
					loaderController.loadMoreLimited(AbstractQuery.ResultDirection.FORWARD, resultsCount);
				}

			} else {
				notSupplied = true;
			}
		}

		// An error terminates the results processor, so its subscribers receive no further
		// batches.
		if(notSupplied) {
			resultsProcessor.onError(new QueryNotSuppliedException("Query not supplied"));
		}

	}

	private void startLoading(long maxResults) {
		synchronized (lock) {
			if(query == null) return;

			query.load(new QueryLoader<R>() {

				@Override
				public void onResultsLoaded(QueryLoader.LoaderController<R> controller, List<R> data, AbstractQuery.ResultDirection direction, boolean isCompleteSet) {
					// After the initial load has ended, further results are reported as insertions.
					if(!loadComplete.get()) {
						resultsProcessor.onNext(data);
					} else {
						mutationsProcessor.onNext(new MutationResult<R>(MutationType.INSERT, data));
					}
				}

				@Override
				public void onEnd(QueryLoader.LoaderController<R> controller, AbstractQuery.ResultDirection direction) {
					// Fired by Loader when all results are returned.
					resultsProcessor.onComplete();
					loadComplete.set(true);
				}

				@Override
				public void onError(QueryLoader.LoaderController<R> controller, UpError error) {
					// reset the loader and notify
					reset();
					resultsProcessor.onError(error);
				}
			}, AbstractQuery.ResultDirection.FORWARD, (int) maxResults);

			// Kept so later requestMore() calls page through this loader instead of starting a new
			// one.
			loaderController = query.getLoaderController();

		}
	}

	private void subscribeChanges() {
		synchronized (lock) {
			if (query == null) return;
			
			query.subscribe(new QuerySubscriber<R>() {

				@Override
				public void onResultsInserted(QuerySubscriber.SubscriptionController<R> controller, List<R> insertItems) {
					mutationsProcessor.onNext(new MutationResult<R>(MutationType.INSERT, insertItems));
				}

				@Override
				public void onResultsRemoved(QuerySubscriber.SubscriptionController<R> controller, List<R> deletedItems) {
					mutationsProcessor.onNext(new MutationResult<R>(MutationType.REMOVE, deletedItems));
				}

				@Override
				public void onResultsUpdated(QuerySubscriber.SubscriptionController<R> controller, List<R> changedItems) {
					mutationsProcessor.onNext(new MutationResult<R>(MutationType.UPDATE, changedItems));
				}
			});
			subscriptionController = query.getSubscriptionController();			
		}
	}

	/**
	 * Runs the query's comparator against 2 results.
	 */
	public int compare(R thiz, R that) {
		synchronized (lock) {
			// With no query set, every pair compares as equal.
			if (query == null) return 0;
			return (query == null ? 0 : query.compareResults(thiz, that));
		}
	}

}
