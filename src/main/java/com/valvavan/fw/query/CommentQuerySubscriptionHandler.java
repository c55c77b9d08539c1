/*
 * Comment form of the subscription handler: native code creates the handler object, and callback
 * vectors are read as comment results.
 */
package com.valvavan.fw.query;

import java.util.List;

import valvavan.comment.CommentQueryResult;

public class CommentQuerySubscriptionHandler extends AbstractSubscriptionHandler<CommentQueryResult>
{
  public CommentQuerySubscriptionHandler()
  {
  }

  @Override
  protected native long createNativeSubscriptionHandler();

  @Override
  protected List<CommentQueryResult> loadResults(long vectorH)
  {
    return new VectorListOfCommentResults(vectorH);
  }
}
