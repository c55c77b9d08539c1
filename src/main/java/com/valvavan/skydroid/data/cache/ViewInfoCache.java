/*
 * Keeps an in-memory index of views, filled by one full forward load of a ViewQuery on the session
 * and kept current by that query's insert, remove and update callbacks. The constructor subscribes
 * a Subscriber and starts the load; Subscriber forwards every callback into ViewInfoCacheData,
 * which owns two maps: view id to item, and user id to the ids of views listing that user. Each
 * map is guarded by its own monitor, and writers update the view map first and the user index
 * second. Public getters only read through ViewInfoCacheData.
 */
package com.valvavan.skydroid.data.cache;

import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valvavan.ValvavanSession;
import valvavan.UserId;
import valvavan.core.UpError;
import valvavan.query.AbstractQuery;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;
import valvavan.unhapi.UpxView;
import valvavan.views.ViewId;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;

public final class ViewInfoCache {

	// ================================================================================
	// Constants
	// ================================================================================

	private static final String TAG = "ViewInfoCache";

	// ================================================================================
	// Instance Fields
	// ================================================================================

	@SuppressWarnings("unused")
	private UpError exception;

	/**
	 * Source of every cached item; it is created here and held for the life of the cache, so its
	 * subscription stays with this object.
	 */
	private final ViewQuery viewQuery;
	/**
	 * Holds all cached state; the outer class keeps no view data of its own.
	 */
	private final ViewInfoCacheData cacheData;

	// ================================================================================
	// Static Factories and Constructors
	// ================================================================================

	public static ViewInfoCache create(ValvavanSession session) {
		return new ViewInfoCache(session);
	}

	private ViewInfoCache(ValvavanSession session) {
		// A null session fails here, before any query is created.
		Preconditions.checkNotNull(session);

		viewQuery = ViewQuery.create(session);
		cacheData = new ViewInfoCacheData();
		Subscriber subscriber = new Subscriber();
		// The same Subscriber is registered for change callbacks before the initial load is
		// started, so it serves both roles.
		viewQuery.subscribe(subscriber);
		// Integer.MAX_VALUE as the count asks for all results in one forward load rather than
		// pages.
		viewQuery.load(subscriber, AbstractQuery.ResultDirection.FORWARD, Integer.MAX_VALUE);
	}

	// ================================================================================
	// Instance Methods
	// ================================================================================

	public ViewInfoItem getViewInfo(ViewId viewId) {
		return cacheData.getViewInfo(viewId);
	}

	public Collection<ViewInfoItem> getAllViewInfos() {
		return cacheData.getAllViewInfos();
	}

	/**
	 * Return a ViewInfoItem for every cached view which includes <code>userId</code> among its
	 * users.
	 */
	public List<ViewInfoItem> getViewInfosForUser(UserId userId) {
		return cacheData.getViewInfosForUser(userId);
	}

	// ================================================================================
	// Inner and Nested Classes
	// ================================================================================

	static final class ViewInfoCacheData {

		// ================================================================================
		// Instance Fields
		// ================================================================================
		private final Map<ViewId, ViewInfoItem> viewMap;
		/**
		 * User index derived from viewMap; a user whose views are all removed keeps an entry with
		 * an empty set, because no code here removes keys.
		 */
		private final Map<UserId, Set<ViewId>> usersToViewsMap;

		// ================================================================================
		// Constructor
		// ================================================================================
		public ViewInfoCacheData() {
			viewMap = new HashMap<ViewId, ViewInfoItem>();
			usersToViewsMap = new HashMap<UserId, Set<ViewId>>();
		}

		// ================================================================================
		// Instance Methods
		// ================================================================================

		private void addItem(ViewInfoItem item) {

			// The view map is updated first, then the user-to-view map.

			synchronized (viewMap) {
				// A result with an id already present replaces the old item.
				viewMap.put(item.getId(), item);
			}

			// Reindexes users after the view map lock is released, so the two monitors are never
			// held together here.
			updateItem(item);
		}

		private void updateItem(ViewInfoItem item) {

			// Duplicate user ids in the item are harmless because the index stores sets.
			List<UserId> userIds = item.getUserIds();
			HashSet<UserId> userIdSet = new HashSet<>(userIds);

			ViewId viewId = item.getId();

			synchronized (usersToViewsMap) {

				// First pass drops this view from every indexed user no longer listed. Example:
				// view V lists A and B, the index had A->{V} and C->{V}; afterwards A->{V},
				// B->{V}, C->{}. The cost grows with the number of indexed users.
				for (UserId userId : usersToViewsMap.keySet()) {
					if (!userIdSet.contains(userId)) {
						usersToViewsMap.get(userId).remove(viewId);
					}
				}

				// Second pass adds the view to each listed user, creating the set on a user's
				// first view.
				for (int ii = 0; ii < userIds.size(); ii++) {
					UserId userId = userIds.get(ii);
					Set<ViewId> viewIds = usersToViewsMap.get(userId);
					if (viewIds == null) {
						viewIds = new HashSet<ViewId>();
						usersToViewsMap.put(userId, viewIds);
					}
					viewIds.add(viewId);
				}
			}
		}

		/**
		 * Returns the removed item, or null when the id was not cached, in which case the user
		 * index is left alone.
		 */
		private ViewInfoItem removeItem(ViewId viewId) {

			ViewInfoItem removedAlbum = null;
			synchronized (viewMap) {
				removedAlbum = viewMap.remove(viewId);
			}
			if (removedAlbum != null) {
				List<UserId> userIds = removedAlbum.getUserIds();
				// Only users listed on the removed item are touched.
				synchronized (usersToViewsMap) {

					for (int ii = 0; ii < userIds.size(); ii++) {
						UserId userId = userIds.get(ii);
						Set<ViewId> viewIds = usersToViewsMap.get(userId);
						if (viewIds != null) {
							viewIds.remove(viewId);
						}
					}
				}
			}
			return removedAlbum;
		}

		/**
		 * Each result becomes a new item, so existing entries are replaced, not merged.
		 */
		void addQueryResults(List<ViewQueryResult> results) {
			for (ViewQueryResult viewQueryResult : results) {
				addItem(ViewInfoItem.createFromQueryResult(viewQueryResult));
			}
		}

		void removeQueryResults(List<ViewQueryResult> results) {
			for (ViewQueryResult viewQueryResult : results) {
				removeItem(viewQueryResult.getViewId());
			}
		}

		/**
		 * Ids are collected first and removed afterwards, since removing during keySet iteration
		 * would throw ConcurrentModificationException. removeItem takes the viewMap monitor again
		 * while it is held here, which Java's reentrant monitors allow.
		 */
		void removeViewsNotPresent(Collection<UpxView> currentViews) {
			Set<ViewId> currentViewIds = new HashSet<>();
			Set<ViewId> idsToRemove = new HashSet<>();

			for (UpxView view : currentViews) {
				currentViewIds.add(view.getViewId());
			}

			synchronized (viewMap) {
				for (ViewId item : viewMap.keySet()) {
					if (!currentViewIds.contains(item)) {
						idsToRemove.add(item);
					}
				}

				for (ViewId viewId : idsToRemove) {
					removeItem(viewId);
				}
			}

		}

		/**
		 * Only views already cached are updated; results for unknown ids are ignored. The user
		 * index is rebuilt for an item only when updateFromQueryResult returns true.
		 */
		void updateResults(List<ViewQueryResult> results) {
			for (ViewQueryResult viewQueryResult : results) {
				ViewId viewId = viewQueryResult.getViewId();
				ViewInfoItem viewInfoItem = viewMap.get(viewId);
				if (viewInfoItem != null) {
					if (viewInfoItem.updateFromQueryResult(viewQueryResult)) {
						updateItem(viewInfoItem);
					}
				}
			}
		}

		public ViewInfoItem getViewInfo(ViewId viewId) {
			synchronized (viewMap) {
				return viewMap.get(viewId);
			}
		}

		public Collection<ViewInfoItem> getAllViewInfos() {
			synchronized (viewMap) {
				// A copy of the values is returned, taken while the lock is held.
				return new ArrayList<ViewInfoItem>(viewMap.values());
			}
		}

		/**
		 * Null or empty input yields an empty list. Ids missing from the view map are logged and
		 * skipped, so the result can be shorter than the set; its order follows the set's
		 * iteration.
		 */
		public List<ViewInfoItem> getViewInfos(Set<ViewId> viewIds) {
			if (viewIds == null || viewIds.isEmpty()) {
				return Collections.emptyList();
			}
			List<ViewInfoItem> viewInfos = new ArrayList<ViewInfoItem>();
			synchronized (viewMap) {
				for (ViewId viewId : viewIds) {
					ViewInfoItem viewInfoItem = viewMap.get(viewId);
					if (viewInfoItem != null) {
						viewInfos.add(viewInfoItem);
					} else {
						UpLog.warn(TAG, "cannot find view for given Id in the cache: " + viewId);
					}
				}
			}

			return viewInfos;
		}

		public List<ViewInfoItem> getViewInfosForUser(UserId userId) {
			if (userId != null) {
				Set<ViewId> viewIds = null;
				synchronized (usersToViewsMap) {
					// The id set is copied under the index monitor and the monitor is released
					// before getViewInfos locks viewMap, so later index changes cannot alter the
					// set being read.
					Set<ViewId> indexedIds = usersToViewsMap.get(userId);
					if (indexedIds != null) {
						viewIds = new HashSet<ViewId>(indexedIds);
					}
				}
				return getViewInfos(viewIds);
			} else {
				// A null user yields an empty list, as does a user with no indexed views.
				return Collections.emptyList();
			}
		}

	}

	/**
	 * One object serves as both loader and subscriber for viewQuery, turning each callback into a
	 * cacheData call.
	 */
	private class Subscriber implements QueryLoader<ViewQueryResult>, QuerySubscriber<ViewQueryResult> {

		// ================================================================================
		// QueryLoader Implementation
		// ================================================================================

		@Override
		public void onResultsLoaded(LoaderController<ViewQueryResult> controller, List<ViewQueryResult> results,
				AbstractQuery.ResultDirection direction, boolean mayHaveMore) {
			// Loaded pages are added just like inserted results.
			cacheData.addQueryResults(results);
		}

		@Override
		public void onError(LoaderController<ViewQueryResult> controller, UpError exception) {
			// Records the latest error on the outer cache and logs it; the cache keeps whatever
			// was loaded before the error.
			ViewInfoCache.this.exception = exception;
			UpLog.error(TAG, "Error from the view query: " + exception);
		}

		// ================================================================================
		// QuerySubscriber Implementation
		// ================================================================================

		@Override
		public void onResultsInserted(SubscriptionController<ViewQueryResult> controller, List<ViewQueryResult> results) {
			cacheData.addQueryResults(results);
		}

		@Override
		public void onResultsRemoved(SubscriptionController<ViewQueryResult> controller, List<ViewQueryResult> results) {
			cacheData.removeQueryResults(results);
		}

		@Override
		public void onResultsUpdated(SubscriptionController<ViewQueryResult> controller, List<ViewQueryResult> results) {
			// Updates apply in place to cached items; see updateResults for which results are
			// skipped.
			cacheData.updateResults(results);
		}

		@Override
		public void onEnd(LoaderController<ViewQueryResult> controller, AbstractQuery.ResultDirection direction) {
			// Not used
		}
	}
}
