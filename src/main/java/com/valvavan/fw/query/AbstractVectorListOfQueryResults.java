/*
 * Adapts a native vector of query results to AbstractVectorList. Size and element reads go to
 * native calls that subclasses supply, and createResult wraps each handle that nGetCore returns
 * for an index.
 */
package com.valvavan.fw.query;

import com.valvavan.fw.collections.AbstractVectorList;

import valvavan.query.AbstractQueryResult;

public abstract class AbstractVectorListOfQueryResults<T extends AbstractQueryResult> extends AbstractVectorList {
  @Override
  protected final int sizeCore(long vectorHandle) {
    return nSizeCore(vectorHandle);
  }

  abstract protected long nGetCore(long vectorHandle, int index);
  abstract protected int nSizeCore(long vectorHandle);

  protected final T getResult(long vectorHandle, int index) {
    return createResult(nGetCore(vectorHandle, index));
  }

  abstract protected T createResult(long resultHandle);

  @Override
  protected Object getElement(long vectorHandle, int index) {
    return getResult(vectorHandle, index);
  }

  /**
   * Every insertion is refused: rejectSetItem always throws UnsupportedOperationException, so no
   * boolean is ever returned.
   */
  @Override
  protected boolean insertElement(long vectorHandle, int index, Object element) {
    return rejectSetItem(vectorHandle, index, (T) element);
  }

  protected final boolean rejectSetItem(long vectorHandle, int index, T item) {
    throw new UnsupportedOperationException();
  }

  public AbstractVectorListOfQueryResults(long nativeHandle) {
    super(nativeHandle);
  }
}
