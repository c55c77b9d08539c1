/*
 * Static registry mapping a data array's hash code to its watcher, so the watcher's event listener
 * can later be unregistered given only the array.
 */
package com.valvavan.skydroid.data.watcher;

import com.google.common.collect.Maps;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.util.Preconditions;

import java.util.Map;

@Deprecated()
public final class DataWatchers {

	/**
	 * Keyed by hash code, so registering a watcher whose array has an equal hash code replaces the
	 * earlier entry.
	 */
	private static Map<Integer, AbstractDataArrayWatcher<?, ?>> mapWatchers = Maps.newHashMap();
	
	private DataWatchers() {
	}
	
	public static void registerWatcher(AbstractDataArrayWatcher<?, ?> watcher) {
		Preconditions.checkNotNull(watcher);
		mapWatchers.put(watcher.getDataArray().hashCode(), watcher);
	}
	
	public static void unregisterWatcher(DataArray<?> dataArray) {
		if (dataArray == null) {
			return;
		}
		// Null arrays and arrays with no registered watcher are ignored.
		AbstractDataArrayWatcher<?, ?> watcherToUnreg = mapWatchers.get(dataArray.hashCode());
		if(watcherToUnreg!= null) {
			watcherToUnreg.unregisterEventListener();
			mapWatchers.remove(dataArray.hashCode());
		}
	}
}
