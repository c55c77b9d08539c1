/*
 * Shows the users of one ViewCluster as contact rows and lets a swipe offer to remove a user from
 * the view. The constructor calls loadUsers, which fetches user infos for the cluster's user ids
 * on the background executor and sorts them by first name. It then copies them into users,
 * refreshes the list and notifies the LoopContactsListener. A swipe dismissal asks the
 * LoopContactsDelegate to show options with two click handlers. One rebinds the row; the other
 * drops the user from users, notifies the listener and asks the session to remove the user from
 * the view.
 */
package com.valvavan.skydroid.collections.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.UserInfo;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.data.cache.UserInfoCache;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.sharing.view.UpContactDropdownView;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.ui.adapters.ItemTouchHelperAdapter;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.Collections;
import java.util.List;

import valvavan.activityfeed.ActivityContext;
import valvavan.core.UpException;

public class LoopContactsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

  public interface LoopContactsDelegate {
    void showUserOptions(
        UserInfo user,
        View.OnClickListener manageClickListener,
        View.OnClickListener leaveClickListener);
  }

  public interface LoopContactsListener {
    void onUsersChanged(LoopContactsAdapter adapter);
  }

  private static final String logTag = "LoopContactsAdapter";

  private final ViewCluster cluster;
  private final LoopContactsDelegate delegate;
  private final LoopContactsListener listener;

  /**
   * users is null both before the first load finishes and after a load that returns no users.
   * getItemCount reports zero in either case.
   */
  private List<UserInfo> users;
  private SkydroidAsyncTask<Void, Void, List<UserInfo>> loadTask;

  public LoopContactsAdapter(
      ViewCluster cluster, LoopContactsDelegate delegate, LoopContactsListener listener) {
    this.cluster = cluster;
    this.delegate = delegate;
    this.listener = listener;

    loadUsers();
  }

  @Override
  public int getItemCount() {
    if (users == null) {
      return 0;
    } else {
      return users.size();
    }
  }

  @Override
  public long getItemId(int position) {
    // The item id is the user's hashCode. With no users, or with an out-of-range position, the id
    // is -1.
    if (hasUsers() && position >= 0 && position < users.size()) {
      return users.get(position).hashCode();
    }

    return -1;
  }

  public void loadUsers() {
    // When users is null, hasUsers is false, so needsLoad returns true and the load runs. A list
    // that is already held is never reloaded here, even when needsLoad would report more users in
    // the cluster.
    if (users == null && needsLoad()) {

      loadTask =
          new SkydroidAsyncTask<Void, Void, List<UserInfo>>() {
            @Override
            protected List<UserInfo> doInBackgroundWithValvavan(
                SkydroidValvavan valvavan, Void... unused) throws UpException {
              // A task cancelled before it runs skips the cache lookup and returns null.
              if (!isCancelled()) {
                return UserInfoCache.sortUsersByFirstName(
                    valvavan
                        .getUserInfoCache()
                        .obtain(cluster.getUserIds(), cluster.getViewId()));
              } else {
                return null;
              }
            }

            @Override
            protected void onPostExecute(List<UserInfo> users) {
              // In this method the parameter named users shadows the field, which is why the field
              // is written as LoopContactsAdapter.this.users. A cancelled task leaves the adapter
              // unchanged. An empty result is stored as null, so hasUsers stays false.
              if (!isCancelled()) {
                if (users == null || users.isEmpty()) {
                  LoopContactsAdapter.this.users = null;
                } else {
                  // Copying into a new ArrayList means the swaps and removals below change only
                  // the adapter's own list.
                  LoopContactsAdapter.this.users = Lists.newArrayList(users);
                }

                LoopContactsAdapter.this.notifyDataSetChanged();
                notifyListener();
              }
            }
          };
      loadTask.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
    }
  }

  public boolean hasUsers() {
    return users != null && !users.isEmpty();
  }

  /**
   * Returns true when no users are held. It also returns true when the cluster reports its users
   * loaded and holds more user infos than this adapter, for example 3 held here against 5 in the
   * cluster.
   */
  public boolean needsLoad() {

    if (!hasUsers()) {
      return true;

    } else if (cluster.hasLoadedUsers()) {
      if (hasUsers() && users.size() < cluster.getUserInfos().size()) {
        return true;
      }
    }

    return false;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((SimpleViewHolder) holder, position);
  }

  public SimpleViewHolder<? extends View> createHolder(ViewGroup parent, int viewType) {
    return new SimpleViewHolder<>(new UpContactDropdownView(parent.getContext()));
  }

  public void bindHolder(SimpleViewHolder<? extends View> holder, int position) {
    UpContactDropdownView view = (UpContactDropdownView) holder.getView();

    // A position with no user shows a generic name and unknown-email text instead.
    if (users != null && position < users.size()) {
      view.setData(users.get(position));
    } else {
      view.setPrimaryAndSecondaryText(
          view.getContext().getString(R.string.contact_generic_user),
          view.getContext().getString(R.string.contact_unknown_email));
    }
  }

  @Override
  public void onItemMove(int fromPosition, int toPosition) {
    if (hasUsers()) {
      // Moves one item using adjacent swaps so the items in between shift by one. For example,
      // moving from 1 to 3 swaps (1,2) and then (2,3). The old item 1 ends at 3, and the old items
      // 2 and 3 end at 1 and 2.
      if (fromPosition < toPosition) {
        for (int i = fromPosition; i < toPosition; i++) {
          Collections.swap(users, i, i + 1);
        }
      } else {
        for (int i = fromPosition; i > toPosition; i--) {
          Collections.swap(users, i, i - 1);
        }
      }
      notifyItemMoved(fromPosition, toPosition);
    }
  }

  @Override
  public void onItemDismiss(int position) {
    // A dismissal on an empty list or at an out-of-range position is logged and ignored.
    if (!hasUsers() || position < 0 || position >= users.size()) {
      UpLog.debug(logTag, "error occurred while removing user");
      return;
    }

    // With no delegate, a swipe leaves users unchanged.
    if (delegate != null) {
      final UserInfo user = users.get(position);

      delegate.showUserOptions(
          user,
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The first handler only rebinds the row at the swiped position and leaves users
              // unchanged.
              LoopContactsAdapter.this.notifyItemChanged(position);
            }
          },
          new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The second handler removes the entry locally before sending the removal, so the
              // list and the listener update without waiting on it. position is the value captured
              // when the swipe happened.
              users.remove(position);

              notifyItemRemoved(position);
              notifyListener();

              // Passes the cluster's view id, the removed user's id and a FILE-category activity
              // context to removeUserFromView, with an empty argument array.
              SkydroidValvavan.doWithSession(
                  (valvavan, unused) -> {
                    valvavan
                        .getOperationsManager()
                        .removeUserFromView(
                            cluster.getViewId(),
                            user.getUserId(),
                            valvavan
                                .getActivityContextFactory()
                                .createContext(ActivityContext.FileCategory.FILE));
                    return null;
                  },
                  new Object[0]);
            }
          });
    }
  }

  private void notifyListener() {
    if (listener != null) {
      listener.onUsersChanged(this);
    }
  }

  public List<UserInfo> getUsers() {
    return this.users;
  }
}
