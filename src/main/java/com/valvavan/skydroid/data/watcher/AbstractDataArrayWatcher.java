package com.valvavan.skydroid.data.watcher;

import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.Invalidatable;
import com.valvavan.skydroid.events.SkydroidEvent;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;
import com.valvavan.util.Preconditions;

import java.lang.ref.WeakReference;

/**
 * Subclasses supply the {@link SkydroidEventListener} through {@link #getSkydroidEventListener()}.
 * The listener is registered weakly with {@link SkydroidEventBus}, so objects using this class
 * should keep a strong reference to their watcher instance.
 */

@Deprecated()
public abstract class AbstractDataArrayWatcher<E extends SkydroidEvent, D extends DataArray<?> & CategoryGroup.Provider> {
	
	private D dataArray;
	
	/**
	 * The invalidatable is held weakly so the watcher does not keep it alive.
	 */
	private WeakReference<Invalidatable> weakInvalidatable;
	
	private SkydroidEventListener eventListener;
	
	private Class<E> eventClass;
	
	protected AbstractDataArrayWatcher(D dataArray, Class<E> event, Invalidatable invalidatable) {
		Preconditions.checkNotNull(dataArray);
		this.dataArray = dataArray;
		this.weakInvalidatable = new WeakReference<Invalidatable>(invalidatable);
		// This abstract method is called from the constructor before subclass fields are
		// initialized. Implementations must not rely on their own instance fields.
		eventListener = getSkydroidEventListener();
		eventClass = event;
		SkydroidEventBus.getInstance().registerWeak(eventListener, eventClass);
	}
	
	public void unregisterEventListener() {
		// Must pass the same listener and event class that were registered in the constructor.
		SkydroidEventBus.getInstance().unregisterWeak(eventListener, eventClass); 
	}
	
	protected void invalidateViews() {
		// Does nothing once the invalidatable has been garbage collected.
		Invalidatable invalidatable = weakInvalidatable.get();
		if (invalidatable != null) {
			invalidatable.invalidateViews();
		}
	}
	
	public D getDataArray() {
		return dataArray;
	}
	
	/**
	 * You must implement this method by yourself.
	 */
	protected abstract SkydroidEventListener<E> getSkydroidEventListener();
	
}
