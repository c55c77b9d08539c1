/*
 * Carries a locally created comment's id, its document item and its text through the event bus.
 * CommentDataArray listens for it and shows the comment as pending before the server returns it.
 */
package com.valvavan.skydroid.comments;

import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.events.SkydroidEvent;

import valvavan.comment.CommentId;

public class OptimisticCommentEvent extends SkydroidEvent {

  private final CommentId commentId;
  private final DocumentItem documentItem;
  private final String text;

  public OptimisticCommentEvent(CommentId commentId, DocumentItem documentItem, String text) {
    this.commentId = commentId;
    this.documentItem = documentItem;
    this.text = text;
  }

  public CommentId getCommentId() {
    return commentId;
  }

  public DocumentItem getDocumentItem() {
    return documentItem;
  }

  public String getText() {
    return text;
  }
}
