/*
 * Runs a comment query and turns each result into a Comment, ordered newest first. Once
 * subscribed, it also listens for OptimisticCommentEvent. A matching event records the comment id
 * as pending and pushes a PendingComment to the subscriber. When later results include a POSTED
 * comment with that id, a PendingComment with the same ids is rebuilt and reported as removed. The
 * removal works because equality uses only class, view id and comment id.
 */
package com.valvavan.skydroid.comments.model;

import android.support.annotation.Nullable;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.comments.OptimisticCommentEvent;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.CppQueryProxy;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.OnDataChangedListener;
import com.valvavan.skydroid.data.QueryBasedDataArray;
import com.valvavan.skydroid.data.QueryProxy;
import com.valvavan.skydroid.data.QueryResultToItemConverter;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.events.SkydroidEventListener;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;

import valvavan.comment.CommentId;
import valvavan.comment.CommentQuery;
import valvavan.comment.CommentQueryResult;
import valvavan.views.ViewId;

public class CommentDataArray extends QueryBasedDataArray<CommentQueryResult, Comment> {

  /**
   * Every query result becomes a plain Comment, so items arriving from the query always start
   * POSTED.
   */
  private final static QueryResultToItemConverter<Comment, CommentQueryResult> itemConverter =
      new QueryResultToItemConverter<Comment, CommentQueryResult>() {
        @Override
        public Comment itemFromQueryResult(CommentQueryResult queryResult) {
          return new Comment(queryResult);
        }
      };

  @Nullable private final ViewId viewId;
  @Nullable private final DocumentItem documentItem;

  /**
   * Ids of optimistic comments still waiting for their posted copy. An id is added on a matching
   * event and removed when the posted comment arrives.
   */
  private final Set<CommentId> pendingCommentIds;

  public CommentDataArray(ViewId viewId, DocumentItem documentItem) {
    // createQueryProxy is static because it runs inside the super call, before this object's
    // fields are assigned.
    super(createQueryProxy(viewId, documentItem));
    this.viewId = viewId;
    this.documentItem = documentItem;
    pendingCommentIds = Sets.newHashSet();
  }

  /**
   * With no view or document, optimistic events never match this array, because the view-id
   * comparison against null fails.
   */
  public CommentDataArray(CommentQuery.Builder queryBuilder) {
    super(new CppQueryProxy<>(queryBuilder, itemConverter));
    this.viewId = null;
    this.documentItem = null;
    pendingCommentIds = Sets.newHashSet();
  }

  private static QueryProxy<Comment, CommentQueryResult> createQueryProxy(
      ViewId viewId, DocumentItem documentItem) {
    CommentQuery.Builder queryBuilder =
        CommentQuery.forViewAndDocument(viewId, documentItem.getUpDocument());
    return new CppQueryProxy<>(queryBuilder, itemConverter);
  }

  @Override
  public Comparator<Comment> getResultsComparator() {
    return dateComparator;
  }

  @Override
  public String getName() {
    // Both identifiers must be present for the descriptive name. Arrays built from a query builder
    // get the fixed name.
    if (viewId != null && documentItem != null) {
      return "Comments for view : " + viewId.getHexString() + " & Doc : " + documentItem.getName();
    } else {
      return "Flow Comment Query";
    }
  }

  @Override
  public String getDebugName() {
    if (viewId != null && documentItem != null) {
      return "Comments for view : " + viewId.getHexString() + " & Doc : " + documentItem.toString();
    } else {
      return "Flow Comment Query";
    }
  }

  @Override
  public CategoryGroup getCategoryGroup() {
    return CategoryGroup.COLLECTION;
  }

  @Override
  public void subscribe(OnDataChangedListener listener) {
    super.subscribe(listener);
    // The optimistic listener is registered only on subscribe, so events fired before any
    // subscriber exists are not applied.
    SkydroidEventBus.getInstance().registerWeak(optimisticEventListener, OptimisticCommentEvent.class);
  }

  @Override
  protected void onResultsAddedSuccess(List<Comment> comments) {
    // If a posted comment matches a locally added pending comment, remove the pending one.
    for (Comment comment : comments) {
      // Only ids previously recorded from an optimistic event trigger removal. Other posted
      // comments pass through unchanged.
      if (comment.getState() == Comment.State.POSTED && pendingCommentIds.contains(comment.getCommentId())) {

        pendingCommentIds.remove(comment.getCommentId());

        QueryProxy.Subscriber<Comment> subscriber = getSubscriber();
        if (subscriber != null) {
          // A new PendingComment is built from the posted comment's ids. It matches the pending
          // row already shown, because of how Comment.equals works.
          subscriber.onResultsRemoved(Lists.newArrayList(PendingComment.create(comment.getCommentId(),
              comment.getViewId(),
              comment.getDocumentId(),
              comment.getBranchId(),
              comment.getDate(),
              comment.getText())));
        }
      }
    }
  }

  @Override
  protected void onResultsInsertedSuccess(List<Comment> comments) {
    // Inserted results get the same pending-to-posted matching as added results.
    onResultsAddedSuccess(comments);
  }

  /**
   * Event listener for OptimisticCommentEvents; adds a pending comment when the event belongs
   * to this array's view and document.
   */
  private final SkydroidEventListener<OptimisticCommentEvent> optimisticEventListener
      = new SkydroidEventListener<OptimisticCommentEvent>() {
    @Override
    public void onEvent(OptimisticCommentEvent event) {
      handleOptimisticEvent(event);
    }

    public void handleOptimisticEvent(OptimisticCommentEvent event) {
      QueryProxy.Subscriber<Comment> subscriber = getSubscriber();
      // The event applies only when there is a subscriber, the event's view id equals this array's
      // view id, and the document item has the same document and branch.
      if (subscriber != null &&
          event.getDocumentItem().getViewId().equals(viewId) &&
          event.getDocumentItem().isSameDocAndBranchId(documentItem)) {
          // The id is recorded before the pending row is pushed, so a posted copy arriving
          // afterwards can find it.
          pendingCommentIds.add(event.getCommentId());
          subscriber.onResultsAdded(Lists.newArrayList(PendingComment.createFromDocumentItem(
              event.getCommentId(), event.getDocumentItem(), new Date(event.getCreationTime()), event.getText())));
      }
    }
  };

  /**
   * Orders newest first, with undated comments last. For example, if comment1 has no date and
   * comment2 has one, compare returns 1, so comment1 sorts after comment2.
   */
  private static final Comparator<Comment> dateComparator = new Comparator<Comment>() {
    @Override
    public int compare(Comment comment1, Comment comment2) {
      return compareByDate(comment1, comment2);
    }

    public int compareByDate(Comment comment1, Comment comment2) {
      if (comment1.getDate() == null && comment2.getDate() == null) return 0;
      if (comment1.getDate() == null) return 1;
      if (comment2.getDate() == null) return -1;
      return comment2.getDate().compareTo(comment1.getDate());
    }
  };
}
