/*
 * Models one comment. It is built either from a server query result or locally through the
 * protected constructor used by PendingComment. Each comment holds its identifiers, date, text,
 * the initiating user and whether the current session user is that initiator. Display state starts
 * as POSTED; PendingComment switches it to PENDING, and setDeleted switches it to DELETED.
 * Equality depends only on concrete class, view id and comment id.
 */
package com.valvavan.skydroid.comments.model;

import android.support.annotation.Nullable;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DataItem;
import com.valvavan.util.UpLog;

import java.util.Date;

import valvavan.UserId;
import valvavan.comment.CommentId;
import valvavan.comment.CommentQueryResult;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.views.ViewId;

public class Comment extends DataItem {

  private static final String LOG_TAG = "Comment";

  private DocumentId documentId;
  private BranchId branchId;
  private CommentId commentId;
  private ViewId viewId;
  private Date date;
  private String text;
  private UserId initiatorId;
  /**
   * Read by the swipe callback: only comments where this is true and the state is POSTED can be
   * swiped to delete.
   */
  private boolean initiatedByCurrentUser;

  public enum State {
    POSTED,
    PENDING,
    DELETED
  }

  private State state = State.POSTED;

  /**
   * Stays null for locally created comments, so getQueryResult returns null for them.
   */
  @Nullable private CommentQueryResult queryResult = null;

  /**
   * Used for comments created on this device. The initiator id is read from the current session
   * inside the doWithSession callback.
   */
  protected Comment(CommentId commentId, ViewId viewId, DocumentId documentId,
                    BranchId branchId, Date date, String text) {
    this.viewId = viewId;
    this.commentId = commentId;
    this.documentId = documentId;
    this.branchId = branchId;
    this.date = date;
    this.text = text;

    // since we create it, we must be the initiator
    initiatedByCurrentUser = true;
    SkydroidValvavan.doWithSession((upSession, objects) -> {
      initiatorId = upSession.getUserId();
      return null;
    });
  }

  /**
   * Copies each field from the server result, and marks the current user as initiator when the
   * result's user id equals the session's user id.
   */
  public Comment(CommentQueryResult queryResult) {
    this.queryResult = queryResult;
    viewId = queryResult.getViewId();
    commentId = queryResult.getCommentId();
    initiatorId = queryResult.getUserId();
    documentId = queryResult.getDocumentId();
    branchId = queryResult.getBranchId();
    date = queryResult.getCreatedAt();
    text = queryResult.getBody();
    // Defaults to false, so if the session check fails the comment is not treated as the user's
    // own and cannot be swiped to delete.
    initiatedByCurrentUser = false;
    try {
      // check if the current user created the comment
      initiatedByCurrentUser = SkydroidValvavan.<Object, Boolean>doWithSessionOrThrow(
          (upSession, objects) ->
              queryResult.getUserId().equals(upSession.getUserId()));
    } catch (Exception e) {
      UpLog.warn(LOG_TAG, "Failed to check if current user is initiator", e);
    }
  }

  public CommentQueryResult getQueryResult() {
    return queryResult;
  }

  public CommentId getCommentId() {
    return commentId;
  }

  public UserId getInitiatorId() {
    return initiatorId;
  }

  public DocumentId getDocumentId() {
    return documentId;
  }

  public BranchId getBranchId() {
    return branchId;
  }

  public Date getDate() {
    return date;
  }

  public String getText() {
    return text;
  }

  public ViewId getViewId() {
    return viewId;
  }

  public boolean isInitiator() {
    return initiatedByCurrentUser;
  }

  public State getState() {
    return state;
  }

  /**
   * Passing false returns the comment to POSTED, even if it was PENDING before.
   */
  public void setDeleted(boolean displayDeleted) {
    setState(displayDeleted ? State.DELETED : State.POSTED);
  }

  protected void setState(State state) {
    this.state = state;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Because getClass() must match, a PendingComment never equals a plain Comment with the same
    // ids. This lets pending and posted copies sit side by side until the pending one is removed.
    if (o == null || getClass() != o.getClass()) return false;

    Comment comment = (Comment) o;

    // State, text and date do not count toward equality. Two objects with the same view id and
    // comment id are equal even if one has been marked deleted.
    if (!viewId.equals(comment.viewId)) return false;
    return commentId.equals(comment.commentId);

  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal comments hash alike.
    int result = viewId.hashCode();
    result = 31 * result + commentId.hashCode();
    return result;
  }
}
