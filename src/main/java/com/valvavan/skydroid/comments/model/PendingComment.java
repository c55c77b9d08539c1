/*
 * Represents a comment created on this device, shown in PENDING state until the posted copy
 * replaces it. Two package-level factories build one either from explicit ids or from a document
 * item's view, document and branch ids.
 */
package com.valvavan.skydroid.comments.model;

import com.valvavan.skydroid.data.DocumentItem;

import java.util.Date;

import valvavan.comment.CommentId;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.views.ViewId;

/**
 * Locally created comment that has not yet been posted. It is replaced by a regular Comment
 * once the posted comment arrives.
 */
public class PendingComment extends Comment {

  /**
   * Also used to rebuild a removal key from a posted comment's ids, so that the matching pending
   * row can be removed.
   */
  static PendingComment create(CommentId commentId, ViewId viewId, DocumentId docId, BranchId branchId,
                               Date date, String text) {
    return new PendingComment(commentId, viewId, docId, branchId, date, text);
  }

  static PendingComment createFromDocumentItem(CommentId commentId, DocumentItem documentItem,
                                               Date date, String text) {
    return new PendingComment(commentId, documentItem.getViewId(), documentItem.getDocumentResult().getDocumentId(),
        documentItem.getDocumentResult().getBranchId(), date, text);
  }

  private PendingComment(CommentId commentId, ViewId viewId, DocumentId documentId, BranchId rootBranchId, Date date, String text) {
    super(commentId, viewId, documentId, rootBranchId, date, text);
    // The state is set after the parent constructor runs, so each instance starts as PENDING
    // instead of the default POSTED.
    setState(State.PENDING);
  }

}
