/*
 * Fills the array's children by running a BackgroundWork on the shared background executor inside
 * an AsyncTask and reports the outcome to listeners registered through subscribe. subscribe and
 * reloadData start a LoadTask only while isLoading is false, testing and setting it under this
 * object's monitor. onPostExecute clears the flag and then either sets children and calls
 * callOnAdded, or calls callOnError and sets an empty list. setBackgroundWork is expected before
 * the first load is requested.
 */
package com.valvavan.skydroid.data.watcher;

import android.os.AsyncTask;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.data.AbstractDataArray;
import com.valvavan.skydroid.data.BackgroundWork;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.List;

/**
 * Data array that loads its children by running a {@link BackgroundWork} in an async task.
 * Errors are reported through {@link #callOnError(Exception)}.
 */
public abstract class AsyncTaskDataArray<T> extends AbstractDataArray<T> {

	/**
	 * Guards against overlapping loads; set by subscribe or reloadData and cleared only in
	 * onPostExecute.
	 */
	private boolean isLoading = false;
	private BackgroundWork<List<T>> backgroundWork;
	private String TAG = AsyncTaskDataArray.class.getSimpleName();

	private final String clusterName;

	protected AsyncTaskDataArray(String clusterName) {
		this.clusterName = clusterName;
	}

	public void setBackgroundWork(BackgroundWork<List<T>> backgroundWork) {
		this.backgroundWork = backgroundWork;
	}
	
	/**
	 * The subscription limit is ignored because each load returns all children at once.
	 */
	@Override
	public void setSubscriptionLimit(int subscriptionLimit) {
		// no-op for AsyncTaskDataArray
	}
	
	@Override
	public void subscribe(OnDataChangedListener onDataChangedListener) {
		synchronized(this) {
			if (isLoading) {
				UpLog.verbose(TAG, "already loading. ignore subscribe");
				super.subscribe(onDataChangedListener);
				return;
			}
			isLoading = true;
		}
		// The listener is registered here when a load starts. A subscribe that arrives during a
		// load registers above and receives the result of the running load.
		super.subscribe(onDataChangedListener);
		UpLog.verbose(TAG, "subscribe - " + getDebugName());
		// The task captures the current backgroundWork, so a later setBackgroundWork only affects
		// the next load.
		new LoadTask(backgroundWork).executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
	}
	
	@Override
	public boolean hasMoreResults() {
		// More results are reported until children have been loaded once.
		return !hasLoadedChildren();
	}
	
	@Override
	public void reloadData() {
		synchronized(this) {
			if (isLoading) {
				// Unlike subscribe, a reload requested during a load is dropped without
				// registering anything.
				UpLog.verbose(TAG, "already loading. ignore reloadData");
				return;
			}
			isLoading = true;
		}
		UpLog.verbose(TAG, "reloadData - " + getDebugName());
		new LoadTask(backgroundWork).executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
	}
	
	@Override
	public String getName() {
		return clusterName;
	}

	// == Async Task ==
	private class LoadTask extends AsyncTask<Void, Void, List<T>> {
		private BackgroundWork<List<T>> backgroundWork;
		private Exception exception;

		private LoadTask(BackgroundWork<List<T>> backgroundWork) {
			this.backgroundWork = backgroundWork;
		}

		@Override
		protected List<T> doInBackground(Void... voids) {
			try {
				return backgroundWork.doInBackground();
			} catch (Exception e) {
				// Any exception from the work is stored and null returned, so onPostExecute can
				// report it.
				UpLog.warn(TAG, "ERROR", e);
				exception = e;
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<T> result) {
			isLoading = false;
			if (exception == null) {
				// A null result without an exception sets no children and fires no callback.
				if (result != null) {
					AsyncTaskDataArray.this.setChildren(result);
					UpLog.info(TAG, "On added : " + result.size());
					callOnAdded(null);
				}
			} else {
				UpLog.error(TAG, "On error : " + exception);
				callOnError(exception);
				// Listeners are told of the error first, then the children are set to an empty
				// list.
				AsyncTaskDataArray.this.setChildren(Lists.<T>newArrayList());
			}
		}
	}
}
