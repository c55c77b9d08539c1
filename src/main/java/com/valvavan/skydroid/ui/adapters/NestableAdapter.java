/*
 * Base list adapter that can sit inside a parent adapter, carrying a section title and a header
 * visibility flag that starts out true.
 */
package com.valvavan.skydroid.ui.adapters;

import android.widget.BaseAdapter;

public abstract class NestableAdapter extends BaseAdapter {
  private NestableAdapter parentAdapter;
  private boolean headerVisible = true;

  /**
   * Returns the section title.
   *
   * @return the section title
   */
  public abstract String getSectionTitle();

  public void setParentAdapter(NestableAdapter parentAdapter) {
    this.parentAdapter = parentAdapter;
  }

  /**
   * Notifying the parent first makes the enclosing adapter refresh whenever any nested adapter
   * changes, before this adapter's own observers hear of it.
   */
  @Override public void notifyDataSetChanged() {
    // Propagate the update to the parent adapter
    if (this.parentAdapter != null) {
      this.parentAdapter.notifyDataSetChanged();
    }
    super.notifyDataSetChanged();
  }

  public void setHeaderVisible(boolean visible) {
    this.headerVisible = visible;
  }

  /**
   * Subclasses can override this to hide a header regardless of the stored flag.
   */
  public boolean shouldShowHeader() {
    return isHeaderVisible();
  }

  public boolean isHeaderVisible() {
    return headerVisible;
  }

  protected NestableAdapter getParentAdapter() {
    return parentAdapter;
  }

  public Class getAdapterClass() {
    return this.getClass();
  }
}
