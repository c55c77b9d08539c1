/*
 * Looks up one document in a view through a DocumentQuery and turns the first result into a
 * DocumentItem, retrying with growing pauses. fetchDocumentItem runs the lookup on the caller's
 * thread inside SkydroidValvavan.doWithSession and returns the item. fetchDocumentItemAsync runs
 * it on the background executor and hands the item only to the PostProcessor. Both pass the item
 * to the PostProcessor even when the lookup gave up and it is null.
 */
package com.valvavan.skydroid.notification;

import android.support.annotation.Nullable;

import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemFactory;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.List;

import valvavan.core.UpException;
import valvavan.document.DocumentId;
import valvavan.document.DocumentResult;
import valvavan.document.RevisionId;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.views.ViewId;

/**
 * An async workflow to fetch a document item from the SDK.
 */
class DocumentItemFetcher {
  public static final int QUERY_TIMEOUT_MS = 24000;

  private static final String TAG = "DocumentItemFetcher";

  private static final int MAX_ATTEMPTS = 3;
  private static final int ATTEMPT_STEP_MS = 2000;

  /**
   * Private monitor used only for the timed pause between attempts.
   */
  private final Object lock = new Object();

  interface PostProcessor {
    void process(DocumentItem item, SkydroidValvavan skydroidValvavan);
  }

  /**
   * Fetches a document item on the same thread as the caller.
   */
  public DocumentItem fetchDocumentItem(DocumentId documentId, ViewId viewId,
                                              RevisionId revisionId, PostProcessor postProcessor) {
    return SkydroidValvavan.doWithSession((session, args) -> {
      DocumentItem item = queryDocumentItem(session, viewId, documentId, revisionId);
      if (null != postProcessor) {
        // Runs before the item is returned, on the same thread, with the session that did the
        // query.
        postProcessor.process(item, session);
      }
      return item;
    });
  }

  /**
   * Asynchronously fetches a document item.  Post processing will occur on the AsyncTask's thread.
   */
  public void fetchDocumentItemAsync(
      DocumentId documentId, ViewId viewId, RevisionId revisionId,
      PostProcessor processor) {
    new SkydroidAsyncTask() {

      @Override
      protected Object doInBackgroundWithValvavan(SkydroidValvavan skydroidValvavan, Object[] params) {
        // Delegates to runInBackground; the task result is always null, so the item reaches
        // callers only through the processor.
        return runInBackground(skydroidValvavan, (Void[]) params);
      }

      protected Void runInBackground(SkydroidValvavan skydroidValvavan, Void... params) {
        DocumentItem item = queryDocumentItem(skydroidValvavan, viewId, documentId, revisionId);
        if (null != processor) {
          processor.process(item, skydroidValvavan);
        }
        return null;
      }
    }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor(), new Void[0]);
  }

  /**
   * Queries the document, retrying up to {@link #MAX_ATTEMPTS} times.
   *
   * @return the document item, or null if no result could be loaded
   */
  private DocumentItem queryDocumentItem(
      SkydroidValvavan skydroidValvavan,
      ViewId view,
      @Nullable DocumentId documentId,
      @Nullable RevisionId revisionId) {
    List<DocumentQueryResult> queryResults = null;

    // The counter is bumped at the top of the body, so attempts runs 1, 2, 3 and each attempt's
    // timeout is 2000, 4000 and then 6000 ms.
    for (int attempts = 0; attempts < MAX_ATTEMPTS; ) {

      ++attempts;
      int timeout = ATTEMPT_STEP_MS * attempts;

      // Picks the narrowest filter the ids allow: document and revision, document only, or the
      // whole view. A revision without a document is ignored and the first result of the view is
      // taken.
      DocumentQuery query =
          documentId != null && revisionId != null
              ? DocumentQuery.forView(view)
                  .requireAttributes(new MetadataKey[]{MetadataKey.DOCUMENT_SIZE})
                  .where(MetadataKey.DOC_ID).equalsId(documentId)
                  .where(MetadataKey.REV_ID).equalsId(revisionId)
                  .build(skydroidValvavan.getSession())
              : documentId != null
                  ? DocumentQuery.forView(view)
                      .requireAttributes(new MetadataKey[]{MetadataKey.DOCUMENT_SIZE})
                      .where(MetadataKey.DOC_ID).equalsId(documentId)
                      .build(skydroidValvavan.getSession())
                  : DocumentQuery.forView(view)
                      .requireAttributes(new MetadataKey[]{MetadataKey.DOCUMENT_SIZE})
                      .build(skydroidValvavan.getSession());

      try {
        // Clears the session's offline flag before each attempt.
        skydroidValvavan.setOffline(false);
        queryResults = query.fetch(timeout);
        UpLog.debug(TAG, "DocumentQuery loaded " + queryResults.size() + " query results");
      } catch (UpException e) {
        // A failed fetch keeps the previous attempt's results, which can only be null or empty
        // here, so the loop moves on to the pause.
        UpLog.warn(TAG, "Query caught an exception, was not able to load all results", e);
      }

      if (null != queryResults && !queryResults.isEmpty()) {
        return DocumentItemFactory.getInstance().createFromDocumentResult(queryResults.get(0), view);
      }

      // Wait the requested timeout, then retry.
      synchronized (lock) {
        try {
          // Waits the same timeout as this attempt's fetch, including after the third attempt. A
          // lookup that never finds the document therefore pauses 2000 + 4000 + 6000 = 12000 ms in
          // total besides the fetches. An interrupt only cuts the current pause short.
          lock.wait(timeout);
        } catch (InterruptedException e) {
          UpLog.warn(TAG, "Query timeout was interrupted.");
        }
      }
    }

    UpLog.warn(TAG, "DocumentQuery was unable to load all results");
    return null;
  }
}
