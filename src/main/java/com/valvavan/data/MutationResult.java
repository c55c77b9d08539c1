package com.valvavan.data;

import java.util.List;

/**
 * Pairs one kind of change with the list of results it was applied to.
 */
public class MutationResult<T> {
	
	private final MutationType type;
	private final List<T> items;

	public MutationResult(MutationType type, List<T> items) {
		this.type = type;
		this.items = items;
	}
	
	public MutationType getType() {
		return type;
	}

	/**
	 * List of models that had the specified mutation applied.
	 */
	public List<T> getItems() {
		return items;
	}

}
