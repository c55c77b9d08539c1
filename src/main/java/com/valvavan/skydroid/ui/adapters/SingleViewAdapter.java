/*
 * Section adapter that presents one prebuilt view as its single item. Its section title and footer
 * state come from an optional delegate.
 */
package com.valvavan.skydroid.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.SimpleViewHolder;

public class SingleViewAdapter extends SectionAdapter {

  private View view;
  private Delegate delegate;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createSimpleViewHolder(parent, viewType);
  }

  public SingleViewAdapter(int sectionId, View view, Delegate delegate) {
    super(sectionId);
    this.view = view;
    this.delegate = delegate;
  }

  @Override public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int position) {
    // The layout params are replaced each time a holder is created, so the view fills the width
    // and wraps its content height.
    view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT));
    return new SimpleViewHolder<>(view);
  }

  @Override public long getItemId(int position) {
    // The id follows the view object, so replacing the view through setView changes the item id.
    return view.hashCode();
  }


  @Override public int getItemCount() {
    return 1;
  }

  @Override public void bindItem(SimpleViewHolder<? extends View> holder, int position) {
    // do nothing
  }

  @Override public String getSectionTitle() {
    // Without a delegate, the title is empty and the footer setting falls back to SectionAdapter.
    return delegate != null ? delegate.getTitle() : "";
  }

  @Override public void onSectionReset() {
    // do nothing
  }

  @Override public boolean isExpandable() {
    return true;
  }

  @Override public boolean isSelectable() {
    return false;
  }

  public View getView() {
    return view;
  }

  @Override public boolean isFooterEnabled() {
    return delegate != null ? delegate.isVisible() : super.isFooterEnabled();
  }

  protected void setView(View view) {
    this.view = view;
  }



  public interface Delegate {
    String getTitle();

    boolean isVisible();
  }
}
