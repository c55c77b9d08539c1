/*
 * Binds Comment rows into CommentItemView views and routes clicks and long clicks to the selection
 * listener. It reacts to data changes by refreshing the list and telling the delegate whether any
 * comment is still pending. It also handles swipe dismissal by asking the delegate which delete
 * option to use. The delegate is optional: with null, pending state is never reported and
 * dismissals do nothing beyond the guard check.
 */
package com.valvavan.skydroid.comments.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.model.Comment;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.data.DataArray;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.adapters.ItemTouchHelperAdapter;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.util.UpLog;

import java.util.List;

public class CommentsAdapter extends AbstractDataArrayAdapter<Comment> implements ItemTouchHelperAdapter  {

  private static final String TAG = "CommentsAdapter";

  public CommentsAdapter(
      Context context,
      DataArray<Comment> dataArray,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener) {
    // The two-argument path leaves the delegate null, which disables pending-state reporting and
    // delete options.
    this(context, dataArray, selectionListener, null);
  }

  public CommentsAdapter(
      Context context,
      DataArray<Comment> dataArray,
      SelectionHelper.OnClusteredItemSelectedListener selectionListener,
      CommentsAdapterDelegate delegate) {
    super(context, dataArray, selectionListener);
    this.delegate = delegate;
  }

  @Override
  public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
    CommentItemView commentItemView = new CommentItemView(getContext());
    // Each row gets its own selector background and spans the full width, with a height that
    // follows its content.
    commentItemView.setBackground(getContext().getResources().getDrawable(R.drawable.main_selector_medium));
    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        AbsListView.LayoutParams.WRAP_CONTENT);
    commentItemView.setLayoutParams(params);
    return new SimpleViewHolder<>(commentItemView);
  }

  @Override
  public void bindItem(final SimpleViewHolder<? extends View> holder, final int position) {
    View view = holder.getView();
    if (view instanceof CommentItemView) {
      CommentItemView commentItemView = (CommentItemView) view;
      // The item is read at the holder's current adapter position. The click handlers below also
      // read that position when the click happens, so they follow rows shifted by later inserts or
      // removals.
      commentItemView.setData(getItem(holder.getAdapterPosition()));
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (getSelectionListener() != null) {
            // A plain click reports the whole data array, with a fixed 0 as the second argument.
            getSelectionListener().onItemSelectedInArray(view, 0, holder.getAdapterPosition(), null, getDataArray());
          }
        }
      });
      view.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (getSelectionListener() != null) {
            // A long click is consumed only when a listener exists. Otherwise false lets the
            // system treat it as unhandled.
            getSelectionListener().onItemSelected(v, 0, holder.getAdapterPosition(), null);
            return true;
          }
          return false;
        }
      });
      // Only the top row hides its divider, so no line is drawn above the first comment.
      if (position == 0) {
        commentItemView.getDivider().setVisibility(View.GONE);
      } else {
        commentItemView.getDivider().setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Scans the array and stops at the first PENDING comment. The delegate gets false when the array
   * is null, empty or has no pending comment.
   */
  private void updatePendingState() {
    if (delegate != null) {
      boolean hasPending = false;
      // Cycle through children and set pending state if any children are pending
      DataArray<Comment> dataArray = getDataArray();
      if (dataArray != null) {
        for (Comment comment : dataArray.getChildren()) {
          if (comment.getState() == Comment.State.PENDING) {
            hasPending = true;
            break;
          }
        }
      }
      delegate.setPendingState(hasPending);
    }
  }

  @Override
  public OnDataChangedListener getDataChangedListener() {
    return commentsChangedListener;
  }

  /**
   * Every change rebinds the whole list and then rechecks pending state, because adding or
   * removing an optimistic comment changes whether anything is pending.
   */
  protected OnDataChangedListener commentsChangedListener = new OnDataChangedListener() {

    @Override
    public void onAdded(List added) {
      notifyDataSetChanged();
      updatePendingState(); // check for pending comments
    }

    @Override
    public void onRemoved(List removed) {
      notifyDataSetChanged();
      updatePendingState(); // check for pending comments
    }

    @Override
    public void onInserted(List inserted) {
      // Inserts reuse the add path, so they refresh and recheck exactly like additions.
      onAdded(inserted);
      updatePendingState(); // check for pending comments
    }

    @Override
    public void onUpdated(List updated) {
      notifyDataSetChanged();
      updatePendingState(); // check for pending comments
    }

    @Override
    public void onError(Exception error) {
      // do nothing
    }

  };

  @Override
  public void onItemMove(int fromPosition, int toPosition) {
    // Reordering is rejected outright, because the list order comes from the data array's date
    // sort.
    throw new UnsupportedOperationException("cannot re-order / move comments");
  }

  @Override
  public void onItemDismiss(final int position) {
    // Rejects a dismissal when the adapter is not expandable or the position is outside 0 to
    // childrenCount-1. For example, with 3 children, position 3 is rejected.
    if (!isExpandable() || position < 0 || position >= getDataArray().childrenCount()) {
      UpLog.warn(TAG, "error occurred while deleting comment");
      return;
    }

    // Show option to remove comment locally and remove comment from server, or cancel.
    if (delegate != null) {
      // The item is captured now, so both delete options act on the swiped comment even if
      // positions shift before the user chooses.
      final Comment dataItem = getDataArray().getDataItem(position);
      delegate.showDeleteOptions(dataItem, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // This option changes no state. It only rebinds the row at the swiped position, which
          // brings the swiped-away row back.
          notifyItemChanged(position);
        }
      }, new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The row is marked DELETED and redrawn before the server delete is requested.
          dataItem.setDeleted(true);
          notifyItemChanged(position);
          // The server call uses the comment's own view id and comment id, taken from the captured
          // item.
          SkydroidValvavan.doWithSession((upSession, objects) -> {
            upSession.getOperationsManager().deleteComment(dataItem.getViewId(), dataItem.getCommentId());
            return null;
          });
        }
      });
    }
  }

  public interface CommentsAdapterDelegate {
    void showDeleteOptions(Comment comment, View.OnClickListener removeLocalListener, View.OnClickListener removeBothListener);
    void setPendingState(boolean isPending);
  }

  /**
   * Set once in the constructor and may be null. Every use checks it first.
   */
  private CommentsAdapterDelegate delegate;

}
