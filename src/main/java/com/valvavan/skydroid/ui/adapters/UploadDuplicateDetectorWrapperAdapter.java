/*
 * Wraps another data array adapter and inserts a message row at position 0 when its activity
 * cluster reports a total count. Each position-based call checks that condition, answers for the
 * message row itself, and otherwise shifts the position down by one before delegating to the
 * wrapped adapter. Section, selection, title and reload calls pass straight through. Data change
 * events go to the wrapped adapter's listener before this adapter refreshes. getItemIds must run
 * before recycleViewHolder, because recycling reads the view type list that getItemIds builds.
 */
package com.valvavan.skydroid.ui.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.util.RecentActivityUtils;
import com.valvavan.skydroid.activityfeed.view.ActivityContentMessageView;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.util.SelectionHelper;

import java.util.List;

import valvavan.activityfeed.ActivityType;

public class UploadDuplicateDetectorWrapperAdapter extends AbstractDataArrayAdapter {
  /**
   * One extra row, used for the message.
   */
  private static final int baseItemCount = 1;
  private static final int messageViewType = 30001;
  private final AbstractDataArrayAdapter wrappedAdapter;

  /**
   * Each event reaches only the wrapped adapter's listener; when that listener is null, nothing
   * happens, and this adapter is not refreshed either.
   */
  private OnDataChangedListener forwardingDataChangedListener = new OnDataChangedListener() {
    @Override public void onAdded(List items) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onAdded(items);
        // Additions always refresh this wrapper, because they can change the row count, which
        // includes the message row.
        notifyDataSetChanged();
      }

    }

    @Override public void onInserted(List items) {
      onAdded(items);

    }

    @Override public void onRemoved(List items) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onRemoved(items);

        // Removal refreshes this wrapper only once the array is empty; for example, removing 2 of
        // 5 children triggers no refresh here.
        if (getDataArray().childrenCount() == 0) {
          notifyDataSetChanged();
        }
      }
    }

    @Override public void onUpdated(List items) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onUpdated(items);
      }
    }

    @Override public void onError(Exception error) {
      if (wrappedAdapter.getDataChangedListener() != null) {
        wrappedAdapter.getDataChangedListener().onError(error);
      }

    }


  };

  private List<Integer> cachedViewTypes;

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createSimpleViewHolder(parent, viewType);
  }



  public UploadDuplicateDetectorWrapperAdapter(AbstractDataArrayAdapter wrappedAdapter) {
    // The wrapped adapter's data array is shared, and getItemCount and the other position methods
    // cast it to ActivityCluster, so it must be one.
    super(wrappedAdapter.getContext(), wrappedAdapter.getDataArray(), wrappedAdapter.getSelectionListener(),
        wrappedAdapter.getViewType());
    this.wrappedAdapter = wrappedAdapter;
  }

  @Override public int getItemCount() {
    ActivityCluster cluster = (ActivityCluster) getDataArray();
    // The message row is counted only when the wrapped adapter has items: with a total count, 5
    // wrapped items give 6, and 0 wrapped items give 0.
    return cluster.hasTotalCount() && wrappedAdapter.getItemCount() > 0 ? baseItemCount + wrappedAdapter.getItemCount() : wrappedAdapter.getItemCount();
  }

  // The message view takes the first position, so later positions shift by one.
  private int toWrappedPosition(int position) {
    // For example, with a total count, position 3 maps to wrapped position 2; without one,
    // positions pass through unchanged.
    return ((ActivityCluster) getDataArray()).hasTotalCount() && position != 0 ? position - 1 : position;
  }

  @Override public long getItemId(int position) {

    if (((ActivityCluster) getDataArray()).hasTotalCount() && position == 0) {
      // The message row uses the cluster's activity id as its item id.
      return ((ActivityCluster) getDataArray()).getActivityId().getValue();
    } else {
      return wrappedAdapter.getItemId(toWrappedPosition(position));
    }

  }

  @Override public void onSectionReset() {
    wrappedAdapter.onSectionReset();
  }

  @Override public boolean isExpandable() {
    return wrappedAdapter.isExpandable();
  }

  @Override public boolean isSelectable() {
    return wrappedAdapter.isSelectable();
  }

  @Override public void reload() {
    wrappedAdapter.reload();
  }

  public AbstractDataArrayAdapter getWrappedAdapter() {
    return wrappedAdapter;
  }

  @Override public String getSectionTitle() {
    return wrappedAdapter.getSectionTitle();
  }

  @Override public void setTitle(String title) {
    wrappedAdapter.setTitle(title);
  }

  @Override public SelectionHelper.OnClusteredItemSelectedListener getSelectionListener() {
    return wrappedAdapter.getSelectionListener();
  }

  @Override public int getViewType() {
    return wrappedAdapter.getViewType();
  }

  @NonNull @Override public List<Integer> getItemIds() {
    // Built once from the wrapped adapter's types plus messageViewType; later changes to the
    // wrapped types are not picked up.
    if (cachedViewTypes == null) {
      List<Integer> baseViewTypes = Lists.newArrayList(wrappedAdapter.getItemIds());
      baseViewTypes.add(messageViewType);
      cachedViewTypes = ImmutableList.copyOf(baseViewTypes);
    }
    return cachedViewTypes;
  }



  @Override public int getItemViewType(int position) {

    if (((ActivityCluster) getDataArray()).hasTotalCount() && position == 0) {
      return messageViewType;
    }


    return wrappedAdapter.getItemViewType(toWrappedPosition(position));
  }

  @Override public Object getItem(int position) {
    int wrappedPos = toWrappedPosition(position);

    // wrappedPos is computed first but is used only for rows that are not the message row.
    if (getItemViewType(position) == messageViewType) {
      return null;
    } else {
      return wrappedAdapter.getItem(wrappedPos);
    }
  }

  @Override public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int position) {
    // Here the argument is a view type: messageViewType gets an ActivityContentMessageView, and
    // the wrapped adapter creates every other type.
    if (position == messageViewType) {
      return new SimpleViewHolder<View>(new ActivityContentMessageView(getContext()));
    } else {
      return wrappedAdapter.createSimpleViewHolder(parent, position);
    }
  }



  @Override public void bindItem(SimpleViewHolder<? extends View> holder, int position) {

    View view = holder.getView();

    if (getItemViewType(position) == messageViewType) {

      DataArray dataArray = getDataArray();
      if (dataArray instanceof ActivityCluster && view instanceof ActivityContentMessageView) {
        ActivityCluster cluster = (ActivityCluster) dataArray;
        // Only UPLOAD clusters set a message; for any other activity type, the message view is
        // left unchanged.
        if (cluster.getActivityType() == ActivityType.UPLOAD) {
          String actionTargetContentString = RecentActivityUtils.describeChildren(getContext(), cluster);
          // The estimate is narrowed to int and selects the plural form of the message. When it is
          // exactly 1 and the description is non-empty, the description is capitalized first.
          int estimatedUploadCount = (int) cluster.getEstimatedDocCount();
          if (estimatedUploadCount == 1 && !TextUtils.isEmpty(actionTargetContentString)) {
            actionTargetContentString = capitalize(actionTargetContentString);
          }
          ActivityContentMessageView messageView = (ActivityContentMessageView) view;
          messageView.setMessage(getContext().getResources().getQuantityString(R.plurals.activity_duplicate_items_available_upload, estimatedUploadCount, actionTargetContentString));
        }

      }

    } else {
      wrappedAdapter.bindItem(holder, toWrappedPosition(position));
    }


  }

  /**
   * Uppercases only the first character, so the string must be non-empty; bindItem checks this
   * before calling.
   */
  @NonNull private String capitalize(String string) {
    char[] c = string.toCharArray();
    c[0] = Character.toUpperCase(c[0]);
    string = new String(c);
    return string;
  }

  @Override public void setSectionId(int sectionId) {
    wrappedAdapter.setSectionId(sectionId);
  }

  @Override public void setHeaderAdapter(StickyHeaderAdapter headerAdapter) {
    wrappedAdapter.setHeaderAdapter(headerAdapter);

  }

  @Override public int getSectionId() {
    return wrappedAdapter.getSectionId();
  }

  @Override public void recycleViewHolder(SimpleViewHolder<? extends View> holder) {
    super.recycleViewHolder(holder);
    // A holder is forwarded to the wrapped adapter only when its view type appears in the list
    // cached by getItemIds.
    if (cachedViewTypes.contains(holder.getItemViewType())) {
      wrappedAdapter.recycleViewHolder(holder);
    }
  }

  @Override public OnDataChangedListener getDataChangedListener() {
    return forwardingDataChangedListener;
  }


}
