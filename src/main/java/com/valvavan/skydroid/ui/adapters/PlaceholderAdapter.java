/*
 * Shows exactly one placeholder row in a RecyclerView. The row is either a caller-supplied view or
 * the inflated loading layout, set up as a spinner, an empty state or a text message. The factory
 * methods pick the mode, and everything is configured in onCreateViewHolder, so binding has
 * nothing to do.
 */
package com.valvavan.skydroid.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.view.SkydroidProgressView;

public class PlaceholderAdapter extends RecyclerView.Adapter {

  /**
   * A type string other than these two, passed to createAdapter, is displayed as the progress
   * text.
   */
  public static final String loadingAdapterType = "LOADING_ADAPTER_TYPE";
  public static final String emptyAdapterType = "EMPTY_ADAPTER_TYPE";

  final private Context context;
  final private LayoutInflater inflater;
  final private String adapterType;
  final private View customView;

  public static PlaceholderAdapter createLoadingAdapter(Context context) {
    return new PlaceholderAdapter(context, loadingAdapterType);
  }

  public static PlaceholderAdapter createEmptyAdapter(Context context) {
    return new PlaceholderAdapter(context, emptyAdapterType);
  }

  public static PlaceholderAdapter createAdapter(Context context, String adapterType) {
    return new PlaceholderAdapter(context, adapterType);
  }

  public static PlaceholderAdapter createAdapterForView(View customView) {
    return new PlaceholderAdapter(customView.getContext(), customView);
  }

  private PlaceholderAdapter(Context context, String adapterType) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.adapterType = adapterType;
    this.customView = null;
  }

  /**
   * With a custom view, adapterType stays null and the loading layout is never inflated.
   */
  private PlaceholderAdapter(Context context, View customView) {
    this.context = context;
    this.customView = customView;
    this.inflater = LayoutInflater.from(context);
    this.adapterType = null;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view;
    if (customView != null) {
      view = customView;
    } else {
      view = inflater.inflate(R.layout.view_loading, parent, false);

      ViewGroup.LayoutParams localLayoutParams = view.getLayoutParams();
      // The height is set to the screen width in pixels, so the placeholder is as tall as the
      // display is wide.
      localLayoutParams.height = context.getResources().getDisplayMetrics().widthPixels;
      view.setLayoutParams(localLayoutParams);
      SkydroidProgressView loadingView = (SkydroidProgressView) view.findViewById(R.id.loadingView);
      // The empty type hides the spinner and the loading type keeps it; any other string becomes
      // the message and the spinner is hidden.
      if (emptyAdapterType.equals(adapterType)) {
        loadingView.hideLoader();
      } else if (!loadingAdapterType.equals(adapterType)) {
        loadingView.setProgressText(this.adapterType);
        loadingView.hideLoader();
      }


    }


    return new SimpleViewHolder(view);
  }

  /**
   * There is only ever one row, so a fixed id of -1 serves every placeholder.
   */
  @Override public long getItemId(int position) {
    return -1;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

  }

  @Override public int getItemCount() {
    return 1;
  }
}
