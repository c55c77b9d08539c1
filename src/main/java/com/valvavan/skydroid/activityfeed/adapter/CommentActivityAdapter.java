/*
 * Shows one activity cluster as a flat list: its document items as mosaic rows, then up to three
 * comments, an optional "see more" row and a reply field, in that order. Comments come from a
 * CommentDataArray built from the cluster's comment query, and onSectionReset subscribes to it.
 * The list stays empty until the base adapter is expandable and the comments have loaded. The
 * reply field restores and saves draft text through the parent ActivityFeedAdapter's
 * UnsubmittedCommentsMap, posts the comment through the session's operations manager, publishes an
 * optimistic event and logs analytics. Focusing or tapping the field asks the parent feed to
 * scroll through notifyScrolled.
 */
package com.valvavan.skydroid.activityfeed.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.google.common.collect.ImmutableList;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.activityfeed.model.ActivityCluster;
import com.valvavan.skydroid.activityfeed.model.UnsubmittedCommentsMap;
import com.valvavan.skydroid.activityfeed.view.CommentReplyFieldView;
import com.valvavan.skydroid.activityfeed.view.CommentSeeMoreView;
import com.valvavan.skydroid.analytics.AbstractAnalyticsEvent;
import com.valvavan.skydroid.analytics.CommentAnalytics;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.comments.OptimisticCommentEvent;
import com.valvavan.skydroid.comments.model.CommentDataArray;
import com.valvavan.skydroid.comments.view.CommentItemView;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemHelper;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.ViewInfoItem;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.mosaic.view.MosaicRowView;
import com.valvavan.skydroid.recycler.SimpleViewHolder;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.ui.UpMultiLineEditText;
import com.valvavan.skydroid.ui.UpTextView;
import com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter;
import com.valvavan.skydroid.ui.view.ImageLoaderButton;
import com.valvavan.skydroid.util.DisplayHelper;
import com.valvavan.skydroid.util.SelectionHelper;
import com.valvavan.skydroid.util.imageloader.KeyboardHelper;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.activityfeed.ActivityId;
import valvavan.comment.CommentId;
import valvavan.tasks.AddCommentTask;

/**
 * Flat list of mosaic cards displayed in the recent activity stream with quoted
 * comment for each mosaic card and the ability to reply to the quoted comment
 */
public class CommentActivityAdapter extends AbstractDataArrayAdapter<DocumentItem> {

    private static final String TAG = "CommentActivityAdapter";

    /**
     * The four row kinds. getItemViewType returns them, createSimpleViewHolder switches on them,
     * and VIEW_TYPES lists them.
     */
    private static final int VIEW_TYPE_MOSAIC_ROW = 100010;
    private static final int VIEW_TYPE_COMMENT = 100011;
    private static final int VIEW_TYPE_SEE_MORE = 100012;
    private static final int VIEW_TYPE_REPLY_FIELD = 100013;

    private static final int DIVIDER_SPAN = 1;

    private static final List<Integer> VIEW_TYPES =
            ImmutableList.of(VIEW_TYPE_MOSAIC_ROW, VIEW_TYPE_COMMENT, VIEW_TYPE_SEE_MORE, VIEW_TYPE_REPLY_FIELD);

    /**
     * Caps the comment rows shown. onSectionReset subscribes for one more than this so
     * hasMoreComments can see that more exist.
     */
    private static final int MAX_VISIBLE_COMMENTS = 3;

    /**
     * Pixel size from a dimension resource. scrollParentTo subtracts it from the reply field's
     * screen Y so the field lands just below that inset.
     */
    private final int dividerInsetPx;

    /**
     * Comment source for this cluster. commentsListener is subscribed to it on each
     * onSectionReset, and it supplies the comment rows and counts.
     */
    private final CommentDataArray comments;

    public CommentActivityAdapter(Context context, ActivityCluster activityCluster,
            SelectionHelper.OnClusteredItemSelectedListener selectionListener,
            int layoutId) {
        super(context, activityCluster, selectionListener, layoutId);

        // Built from the cluster passed in, so the comments always belong to this adapter's
        // cluster.
        comments = new CommentDataArray(activityCluster.getCommentQueryBuilder());

        dividerInsetPx = (int) getContext().getResources().getDimension(R.dimen.up_and_a_half);
    }

    private int getVisibleCommentCount() {
        // For example, 5 loaded comments give 3, 2 give 2 and 0 give 0.
        return Math.min(MAX_VISIBLE_COMMENTS, comments.childrenCount());
    }

    private boolean hasMoreComments() {
        // True only when more than three comments are held. The subscription limit of
        // MAX_VISIBLE_COMMENTS + 1 set in onSectionReset asks for one extra comment for exactly
        // this check.
        return comments.childrenCount() > MAX_VISIBLE_COMMENTS;
    }

    @Override
    public int getItemCount() {
        // no items until the card and its comments have loaded
        if (!isExpandable()) {
            // Returning 0 here keeps the section empty, so no row is bound before the comment
            // count is known.
            return 0;
        } else {
            // the card's items plus the visible comments
            int alwaysVisiblePlusCommentsCount = super.getItemCount() + getVisibleCommentCount();
            // add the see more row when there are hidden comments
            if (hasMoreComments()) {
                alwaysVisiblePlusCommentsCount++; // single CommentSeeMoreView
            }
            // add the comment quote reply field
            alwaysVisiblePlusCommentsCount++;
            // Example: 2 items and 5 comments give 2 + 3 + 1 + 1 = 7 rows; 2 items and 2 comments
            // give 2 + 2 + 0 + 1 = 5.
            return alwaysVisiblePlusCommentsCount;
        }
    }

    @Override
    public void onSectionReset() {
        // ActivityFeedAdapter calls this from loadTopAdapters and insertOrUpdateAdapter to start a
        // section showing data. The comment subscription is renewed here so comments start loading
        // with it.
        super.onSectionReset();
        //noinspection ConstantConditions
        comments.setSubscriptionLimit(MAX_VISIBLE_COMMENTS + 1);
        comments.subscribe(commentsListener);
    }

    @Override
    public boolean isExpandable() {
        // Expandable needs both the base adapter's condition and loaded comments; getItemCount and
        // getItemId use this as their gate.
        return super.isExpandable() && comments.hasLoadedChildren();
    }

    private OnDataChangedListener commentsListener = new OnDataChangedListener() {
        @Override
        public void onAdded(List dataItems) {
            // Additions refresh the list only once the section is expandable, so comments that
            // arrive before the card is ready cause no redraw.
            if (isExpandable()) {
                notifyDataSetChanged();
            }
        }

        @Override
        public void onInserted(List dataItems) {
            // Inserted comments are handled exactly like added ones.
            onAdded(dataItems);
        }

        @Override
        public void onRemoved(List dataItems) {
            notifyDataSetChanged();
        }

        @Override
        public void onUpdated(List dataItems) {
            notifyDataSetChanged();
        }

        @Override
        public void onError(Exception e) {
            // Query errors are only logged; the rows keep their last state.
            UpLog.warn(TAG, "error in flow comment query", e);
        }
    };

    @Override
    public long getItemId(int position) {
        // no ids until the card and its comments have loaded
        if (!isExpandable()) {
            return RecyclerView.NO_ID;
        } else {
            int adapterSize = getItemCount();
            if (position >= 0 && position < adapterSize) {
                final int innerAdapterCount = getDataArray().childrenCount();
                if (position < innerAdapterCount) {
                    // The cluster's activity id is added to the item's hash so the same document
                    // in two clusters gets different ids.
                    return getDataArray().getDataItem(position).hashCode()
                            + getClusterActivityId().hashCode();
                } else if (position < innerAdapterCount + getVisibleCommentCount()) {
                    // Here comments are taken in array order (position minus the item count),
                    // while bindItem uses the reversed index from getCommentIndex.
                    int commentIndex = position - getDataArray().childrenCount();
                    return comments.getDataItem(commentIndex).hashCode();
                } else if (hasMoreComments() && position == getItemCount() - 2) {
                    // The see-more row and the reply row take their ids from objects that stay the
                    // same per section (the comment array and the activity id), so their ids stay
                    // the same across refreshes.
                    return comments.hashCode();
                } else if (position == getItemCount() - 1) {
                    return getClusterActivityId().hashCode();
                }
            }
            // Positions outside 0 to getItemCount() - 1 get no id.
            return RecyclerView.NO_ID;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final int innerAdapterCount = getDataArray().childrenCount();
        // The position ranges match getItemCount. With 2 items and 5 comments (7 rows), 0–1 are
        // mosaic rows, 2–4 comments, 5 see-more and 6 the reply field.
        if (position < innerAdapterCount) {
            // the cluster's own items are shown as mosaic rows
            return VIEW_TYPE_MOSAIC_ROW;
        } else if (position < innerAdapterCount + getVisibleCommentCount()) {
            return VIEW_TYPE_COMMENT;
        } else if (hasMoreComments() && position == getItemCount() - 2) {
            return VIEW_TYPE_SEE_MORE;
        } else if (position == getItemCount() - 1) {
            return VIEW_TYPE_REPLY_FIELD;
        } else {
            // This is only reached for a position past the last row.
            throw new IllegalStateException("unknown item view type in CommentActivityAdapter");
        }
    }

    @NonNull
    @Override
    public List<Integer> getItemIds() {
        // Returns the shared immutable list of the four view types.
        return VIEW_TYPES;
    }

    @Override
    public SimpleViewHolder<? extends View> createSimpleViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_MOSAIC_ROW: {
                MosaicRowView mosaicRowView = new MosaicRowView(getContext());
                MosaicRowItemView mosaicView = new MosaicRowItemView(getContext());
                // The item view goes in as child 0; bindItem reads it back with getChildAt(0).
                mosaicRowView.addView(mosaicView, 0);
                return new SimpleViewHolder<>(mosaicRowView);
            }
            case VIEW_TYPE_COMMENT: {
                CommentItemView commentItemView = new CommentItemView(getContext());
                // The comment, see-more and reply rows get full width and a height that fits their
                // content.
                commentItemView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return new SimpleViewHolder<>(commentItemView);
            }
            case VIEW_TYPE_SEE_MORE: {
                CommentSeeMoreView commentSeeMoreView = new CommentSeeMoreView(getContext());
                commentSeeMoreView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return new SimpleViewHolder<>(commentSeeMoreView);
            }
            case VIEW_TYPE_REPLY_FIELD: {
                CommentReplyFieldView commentReplyFieldView = new CommentReplyFieldView(getContext());
                commentReplyFieldView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                return new SimpleViewHolder<>(commentReplyFieldView);
            }
            default: {
                throw new IllegalStateException("Unknown onCreateViewHolder ViewType in CommentActivityAdapter");
            }
        }
    }


    @Override
    public void bindItem(SimpleViewHolder<? extends View> viewHolder, final int position) {
        // The view type is worked out from the position again, so binding follows the same ranges
        // as getItemViewType.
        final int viewType = getItemViewType(position);

        // whether the mosaic item is shown as selected
        boolean isSelected = false;

        // per item view setup
        final View view = viewHolder.getView();
        if (viewType == VIEW_TYPE_MOSAIC_ROW) {

            // the item view is the row's first child
            MosaicRowView mosaicRowView = (MosaicRowView) view;
            final MosaicRowItemView mosaicRowItemView = (MosaicRowItemView)
                    mosaicRowView.getChildAt(0);
            mosaicRowItemView.setData(getDataArray().getDataItem(position));
            // Items fill the screen width, and the height comes from the item's icon proportions
            // at that width.
            mosaicRowItemView.setSize(getScreenWidth(), DocumentItemHelper.getIconHeightForGivenWidth(getDataArray().getDataItem(position), getScreenWidth()));
            // A recycled view may still hold another item's image, so it is reset and the
            // display-sized image of this item loaded before the view is shown.
            mosaicRowItemView.resetImage();
            mosaicRowItemView.startDisplaySizedImageLoad();
            mosaicRowItemView.setVisibility(View.VISIBLE);

            // setup the onClick handler
            final View imageView = mosaicRowItemView.getImageView();
            // Listeners are set again on every bind so a recycled view reports its current
            // position and item.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSelectionListener() != null) {
                        getSelectionListener().onItemSelectedInArray(
                                imageView,
                                getViewType(), position, getItem(position),
                                getDataArray());
                    }
                }
            });
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (getSelectionListener() != null) {
                        getSelectionListener().onItemSelected(
                                imageView,
                                getViewType(), position, getItem(position));
                    }
                    // Returning true consumes the long press so no click follows it.
                    return true;
                }
            });

            // handles selection-specific styles
            if (SelectionHelper.getInstance().isSelectionEnabled()) {
                // When selection mode is on, a cluster array checks membership by document and any
                // other array checks by item. When it is off, isSelected stays false, which also
                // clears a selected state a recycled view may still carry.
                if (getDataArray() instanceof ActivityCluster) {
                    isSelected = SelectionHelper.getInstance().containsUpDocument(getItem(position));
                } else {
                    isSelected = SelectionHelper.getInstance().containsItem(getItem(position));
                }
            }
            mosaicRowItemView.setSelected(isSelected);

            // used for multi-choice toggle calls to setSelected
            mosaicRowItemView.setTag(R.id.listItemImage, getItem(position));

        } else if (viewType == VIEW_TYPE_COMMENT) {

            // comment item view setup
            final int commentIndex = getCommentIndex(position);
            final CommentItemView commentItemView = (CommentItemView) view;
            // commentIndex runs in reverse of the position (see getCommentIndex), so the first
            // comment row shows the highest visible index.
            commentItemView.setData(comments.getDataItem(commentIndex));
            // setup the onClick handler
            commentItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSelectionListener() != null) {
                        // Comment taps report position 0 and the cluster's first item with the
                        // whole array to the selection listener, not the comment itself.
                        getSelectionListener().onItemSelectedInArray(
                                commentItemView,
                                getViewType(), 0, getItem(0),
                                getDataArray());
                    }
                }
            });

            // left padding for the comment cells, in pixels
            final int upSize = DisplayHelper.getInstance().getUpSize(getContext());
            // The highest index is bound at the first comment row: it gets no indent and shows the
            // quote glyph, and it hides its divider when it is the only comment. When one comment
            // is visible, index 0 also matches here, so this branch wins.
            if (commentIndex == getVisibleCommentCount() - 1) {
                commentItemView.setPadding(0, 0, 0, 0);
                commentItemView.getQuoteGlyph().setVisibility(View.VISIBLE);
                commentItemView.getDivider().setVisibility(
                        getVisibleCommentCount() == 1 ? View.GONE : View.VISIBLE);
            } else if (commentIndex == 0) {
                // Index 0 is the last comment row; its divider shows only when a see-more row
                // follows it.
                commentItemView.setPadding(upSize, 0, 0, 0);
                commentItemView.getQuoteGlyph().setVisibility(View.GONE);
                commentItemView.getDivider().setVisibility(
                        hasMoreComments() ? View.VISIBLE : View.GONE);
            } else {
                // Middle comment rows are indented and always show a divider.
                commentItemView.setPadding(upSize, 0, 0, 0);
                commentItemView.getQuoteGlyph().setVisibility(View.GONE);
                commentItemView.getDivider().setVisibility(View.VISIBLE);
            }

        } else if (viewType == VIEW_TYPE_SEE_MORE) {

            // configure the see more item view for each comment
            final CommentSeeMoreView seeMoreView = (CommentSeeMoreView) view;

            // setup the onClick handler
            seeMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getSelectionListener() != null) {
                        // Like the comment rows, a see-more tap reports position 0 and the
                        // cluster's first item with the array.
                        getSelectionListener().onItemSelectedInArray(
                                seeMoreView,
                                getViewType(), 0, getItem(0),
                                getDataArray());
                    }
                }
            });

        } else if (viewType == VIEW_TYPE_REPLY_FIELD) {

            // container of the quoted comment reply field view components
            final CommentReplyFieldView commentReplyFieldView = (CommentReplyFieldView) view;

            // parent adapter holds the unsubmitted comments
            StickyHeaderAdapter sA = getHeaderAdapter();

            // tag the reply field with its cluster's id
            commentReplyFieldView.setTag(getClusterActivityId());

            // Stays null when the header adapter is not an ActivityFeedAdapter. The field then
            // starts empty and edits are not saved; the watcher logs a warning instead.
            UnsubmittedCommentsMap unsubmittedComments = null;
            if (sA instanceof ActivityFeedAdapter) {
                unsubmittedComments = ((ActivityFeedAdapter) sA).getUnsubmittedComments();
            }

            // comment to reply to
            final UpMultiLineEditText upMultiLineEditText =
                    commentReplyFieldView.getUpMultiLineEditText();
            final ImageLoaderButton imageLoaderButton =
                    commentReplyFieldView.getImageLoaderButton();

            final UpTextView maxLengthBanner = commentReplyFieldView.getMaxLengthBanner();

            final String comment = unsubmittedComments == null ? "" :
                    unsubmittedComments.getComment(getClusterActivityId());

            // fill the reply field with the pending text & put the cursor at its end
            upMultiLineEditText.setText(comment);
            // Puts the cursor after any restored draft text.
            upMultiLineEditText.setSelection(comment.length());

            upMultiLineEditText.setOnFocusChangeListener((v, hasFocus) -> {
                // Gaining focus scrolls the feed to the field. Losing it hides the keyboard and
                // the max-length banner.
                if (hasFocus) {
                    scrollParentTo(upMultiLineEditText);
                } else {
                    // close the keyboard when focus is lost
                    KeyboardHelper.hideKeyboard(commentReplyFieldView);
                    // Hide the maxLengthBanner upon focus loss
                    maxLengthBanner.setVisibility(View.GONE);
                }
            });

            // Final copy so the text watcher and the send listener can capture the map.
            final UnsubmittedCommentsMap persistedComments = unsubmittedComments;
            // Views are recycled, so the watcher from an earlier bind is kept under this tag and
            // removed here. Otherwise several watchers would stay attached to one field.
            final Object previousWatcher = upMultiLineEditText.getTag(R.id.listItemImage);
            if (previousWatcher instanceof TextWatcher) {
                upMultiLineEditText.removeTextChangedListener((TextWatcher) previousWatcher);
            }
            final TextWatcher replyWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Without a map there is nowhere to keep the draft, so the edit is only
                    // logged.
                    if (persistedComments == null) {
                        UpLog.warn(TAG, "not able to persist entered comment");
                        return;
                    }

                    // update the text for the appropriate position if focused & replyFieldView Tag has not been cleared
                    String enteredText = s.toString();
                    // The previous bind's watcher is removed before this one is added. Only while
                    // the field is focused and its tag is this cluster's ActivityId (compared by
                    // identity) does a watcher write.
                    if (upMultiLineEditText.hasFocus() && commentReplyFieldView.getTag() == getClusterActivityId()) {
                        // Remove from map if empty so that we don't clutter up the map
                        if (TextUtils.isEmpty(enteredText)) {
                            // An emptied field removes the cluster's entry rather than saving an
                            // empty string.
                            persistedComments.clearComment(getClusterActivityId());
                        } else {
                            // persist the entered comment
                            persistedComments.saveComment(getClusterActivityId(), enteredText);
                        }
                    }
                }
            };
            // Saved under the tag so the next bind of this view can remove this watcher.
            upMultiLineEditText.addTextChangedListener(replyWatcher);
            upMultiLineEditText.setTag(R.id.listItemImage, replyWatcher);

            // scroll the parent to the reply field when it is tapped
            upMultiLineEditText.setOnClickListener((v) -> scrollParentTo(upMultiLineEditText));

            imageLoaderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (getSelectionListener() != null) {
                        // The comment is attached to the cluster's first document item, and the
                        // text is trimmed before sending.
                        final DocumentItem documentItem = (DocumentItem) getDataArray().getDataItem(0);
                        final String commentString = commentReplyFieldView.getUpMultiLineEditText().getText().toString().trim();

                        // start the comment task
                        CommentId commentId = SkydroidValvavan.doWithSession((session, args) -> {
                            // A null task makes the session call return a null id, so none of the
                            // follow-up steps below run.
                            AddCommentTask addCommentTask = session.getOperationsManager().addComment(documentItem.getViewId(), documentItem, commentString);

                            // ensure the addCommentTask is non-null
                            if (addCommentTask == null) {
                                UpLog.warn(TAG, "unable to add comment, no AddCommentTask acquired");
                                return null;
                            }

                            // return the id of the new comment
                            return addCommentTask.getCommentId();
                        });
                        // Only a comment that got an id clears the field, shows upload progress,
                        // hides the keyboard, drops the draft, publishes the optimistic event and
                        // logs analytics.
                        if (commentId != null) {

                            // remove text & unfocus
                            commentReplyFieldView.getUpMultiLineEditText().setText("");

                            // show progress while the comment uploads
                            imageLoaderButton.setProgress(true);

                            // close the keyboard and drop the persisted text
                            KeyboardHelper.hideKeyboard(commentReplyFieldView);
                            // Clearing the field while it is focused already makes the watcher
                            // drop the draft. This explicit clear also covers a field that has
                            // lost focus.
                            if (persistedComments != null) {
                                persistedComments.clearComment(getClusterActivityId());
                            } else {
                                UpLog.warn(TAG, "not able to remove persisted comment");
                            }
                            // optimistically broadcast that comment has been posted
                            SkydroidEventBus.getInstance().publishAsync(
                                    new OptimisticCommentEvent(commentId, documentItem, commentString));

                            // Log analytics event
                            SkydroidValvavan.doWithSession((session, args) -> {
                                // get mem count for logging
                                int mCount = 0;
                                // Member count for analytics: the view's user ids plus one for the
                                // owner. For example, 3 user ids give 4, and a view with no cached
                                // info gives 0.
                                ViewInfoItem viewInfoItem = session.getViewInfoCache().getViewInfo(
                                        documentItem.getViewId());
                                if (viewInfoItem != null) {
                                    // + 1 so that owner is part of count
                                    mCount = viewInfoItem.getUserIds().size() + 1;
                                }
                                // Logs the trimmed text length and the number of comments
                                // currently held in the comments array.
                                CommentAnalytics.logAddComment(
                                        documentItem,
                                        commentString.length(),
                                        comments.childrenCount(),
                                        mCount,
                                        AbstractAnalyticsEvent.Source.ACTIVITY);
                                // The result of this session call is not used.
                                return null;
                            });

                        }
                    }
                }
            });
        }
    }

    private int getScreenWidth() {
        // The display width in pixels, used as the mosaic row width.
        return getContext().getResources().getDisplayMetrics().widthPixels;
    }

    private int getCommentIndex(final int position) {
        // index of last comment to display
        final int lastCommentToDisplay = getVisibleCommentCount() - 1;
        // Reverses comment order across the visible rows. With 2 items and 3 visible comments,
        // positions 2, 3 and 4 give |2−2−2| = 2, |3−2−2| = 1 and |4−2−2| = 0. With one visible
        // comment, position n gives 0.
        return Math.abs(position - getDataArray().childrenCount() - lastCommentToDisplay);
    }

    private ActivityId getClusterActivityId() {
        // The constructor takes an ActivityCluster as the data array, so this cast matches that.
        ActivityCluster cluster = (ActivityCluster) getDataArray();
        return cluster.getActivityId();
    }

    // asks the parent feed to scroll so the given view sits just below the top inset
    private void scrollParentTo(final View view) {
        // Only an ActivityFeedAdapter parent can pass the scroll on. It receives first item 0 and
        // the view's screen Y minus dividerInsetPx, and forwards them to its scroll delegate if
        // one is set.
        StickyHeaderAdapter sa = getHeaderAdapter();
        if (sa instanceof ActivityFeedAdapter) {
            ActivityFeedAdapter parentAdapter = (ActivityFeedAdapter) getHeaderAdapter();
            int[] loc = new int[2];
            view.getLocationOnScreen(loc);
            parentAdapter.notifyScrolled(0, loc[1] - dividerInsetPx);
        } else {
            UpLog.warn(TAG, "parentAdapter wasn't an instance of ActivityFeedAdapter");
        }
    }

}
