/*
 * Fragment state pager adapter that tracks which fragment currently lives at each page position.
 * It records a fragment when the pager instantiates the page and drops it when the page is
 * destroyed.
 */
package com.valvavan.skydroid.ui.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

public abstract class UpFragmentStatePagerAdapter<T extends Fragment> extends FragmentStatePagerAdapter {
  private SparseArray<T> fragments;

  public UpFragmentStatePagerAdapter(FragmentManager fm) {
    super(fm);

    fragments = new SparseArray<>();
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    Fragment fragment = (Fragment)super.instantiateItem(container, position);
    fragments.put(position, (T) fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    fragments.remove(position);
    super.destroyItem(container, position, object);
  }

  /**
   * Returns null for any position whose page is not currently instantiated.
   */
  public T getFragment(int position) {
    return fragments.get(position);
  }
}
