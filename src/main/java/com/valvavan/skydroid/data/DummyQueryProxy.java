/*
 * Query proxy that does nothing. Subscribing registers no one, there are never more results,
 * paging and window fixing are no-ops, and all results compare equal.
 */
package com.valvavan.skydroid.data;

import com.valvavan.skydroid.auth.SkydroidValvavan;

import valvavan.query.AbstractQuery;
import valvavan.query.AbstractQueryResult;

public class DummyQueryProxy<T, Q extends AbstractQuery<R>, R extends AbstractQueryResult>
	extends QueryProxy<T, R> {

	public DummyQueryProxy() {
		super(new QueryResultToItemConverter<T, R>() {
			@Override
			public T itemFromQueryResult(R queryResult) {
				// Any attempt to convert a query result into an item fails.
				throw new UnsupportedOperationException();
			}
		});
	}

	@Override
	protected void fixQueryWindow(R newResult, R result) {
	}

	@Override
	public int compareResults(R a, R b) {
		return 0;
	}

	@Override
	public void subscribe(Subscriber<T> subscriber, SkydroidValvavan skydroidValvavan) {
	}

	@Override
	public boolean hasMoreResults() {
		return false;
	}

	@Override
	public void loadNextPage() {
	}
}
