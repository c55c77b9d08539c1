package com.valvavan.skydroid.data;

/**
 * Translates raw query results into the models used by the data arrays,
 * typically in a `QueryProxy`.
 */
public interface QueryResultToItemConverter<T, R> {

  /**
   * Re-map the query result into the model data structure the data array
   * uses internally.
   * @param queryResult the query result representing a single item
   * @return the corresponding model
   */
  T itemFromQueryResult(R queryResult);
}
