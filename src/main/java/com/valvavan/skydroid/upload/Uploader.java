/*
 * Uploads one MetadataRecord and reports the outcome through an UploadCallback. uploadRecord marks
 * the record started, reads its UploadInfo, and sorts it into manual or auto and an analytics
 * source by comparing the application id with package-name-based gallery and camera ids. Updated
 * revisions go to startUploadTask, which sends new content for the parent document. Other records
 * go to uploadUnlessDuplicate, which collects metadata and checks the content hash before either
 * reusing the existing document or starting a new upload. Both upload paths block in runUploadTask
 * until the task ends, then pass it to UploadTaskFailureHandlingContinuation. When the record
 * carries a collection tag, AddToViewFunction adds the resulting document to that view.
 */
package com.valvavan.skydroid.upload;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.analytics.UploadAnalyticsEvent;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.events.SkydroidEventBus;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.metadata.MetadataExtractor;
import com.valvavan.skydroid.upload.metadata.MetadataExtractorFactory;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.util.Preconditions;
import com.valvavan.util.UpLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import valvavan.activityfeed.ActivityContext;
import valvavan.core.ServiceUnavailableException;
import valvavan.core.UpException;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.document.UpDocument;
import valvavan.hapi.ContentHash;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.tasks.AbstractUploadTask;
import valvavan.unhapi.DuplicateRevisionRecord;
import valvavan.views.ViewId;

/**
 * Uploads a file.
 */
public class Uploader {
  private static final String logTag = Uploader.class.getSimpleName();

  private Uploader() {}

  /**
   * @param valvavan valvavan instance to use.
   * @param record upload record to upload.
   * @param activityContextUploadMessage optional upload context message.
   */
  public static void uploadRecord(SkydroidValvavan valvavan, MetadataRecord record,
                                  ActivityContext.Upload activityContextUploadMessage,
                                  UploadCallback cb) {
    // Checked before markStarted, so a null record fails with nothing changed.
    Preconditions.checkNotNull(record);
    record.markStarted();

    UploadInfo uploadInfo = record.getInfo();
    // Reports the error through cb and returns without sending analytics, but the record has
    // already been marked started.
    if (uploadInfo == null) {
      UpLog.warn(logTag, "Cannot proceed without uploadInfo for record : " + record);
      cb.onError("Upload Failed", new IllegalStateException("Missing upload info for record"));
      return;
    }

    // A record without a collection tag gives an absent Optional, and every add-to-view step below
    // is then skipped.
    String viewIdString = uploadInfo.getCollectionTag();
    ViewId viewId = viewIdString != null? ViewId.fromString(viewIdString): null;
    Optional<ViewId> addToView = Optional.fromNullable(viewId);

    boolean isManualUpload = isManualUpload(uploadInfo);

    // An application id equal to the package name plus "." plus the AUTO or CAMERA type counts as
    // GALLERY. Anything else counts as OTHER, including a null id, because equals(null) is false.
    // This is the exact negation of isManualUpload, so manual uploads are always reported as
    // OTHER.
    String uploadSource = uploadInfo.getApplicationId();
    String gallerySource = SkydroidApplication.getInstance().getPackageName() + "." + UploadInfo.Type.AUTO;
    String cameraSource = SkydroidApplication.getInstance().getPackageName() + "." + UploadInfo.Type.CAMERA;
    UploadAnalyticsEvent.Source analyticSource;

    if (!gallerySource.equals(uploadSource) && !cameraSource.equals(uploadSource)) {
      analyticSource = UploadAnalyticsEvent.Source.OTHER;
    } else {
      analyticSource = UploadAnalyticsEvent.Source.GALLERY;
    }

    // Only exceptions thrown on this thread are caught here and reported as "Upload Failed".
    // Failures reported inside the duplicate check go to cb directly.
    try {
      if (uploadInfo.isUpdatedRevision()) {
        startUploadTask(valvavan, uploadInfo, record, activityContextUploadMessage, isManualUpload, cb, addToView);
      } else {
        uploadUnlessDuplicate(valvavan, uploadInfo, record, activityContextUploadMessage, isManualUpload, cb,
            addToView);
      }
    } catch (Exception e) {
      UpLog.warn(logTag, "Upload failed: ", e);
      cb.onError("Upload Failed", e);
    }
    // Reached after both success and a caught failure, so analytics are sent for every record that
    // had upload info.
    UploadAnalyticsEvent.send(analyticSource, record);
    UpLog.debug(logTag, "upload task sent");
  }

  /**
   * On duplicate content nothing is uploaded. The existing document gets an upload activity
   * (manual uploads only) and is added to the target view, and then cb.onDocumentDuplicate is
   * called.
   */
  private static void uploadUnlessDuplicate(final SkydroidValvavan valvavan,
                                            final UploadInfo uploadInfo,
                                            final MetadataRecord record,
                                            final ActivityContext.Upload activityContextUploadMessage,
                                            final boolean isManualUpload,
                                            final UploadCallback cb,
                                            final Optional<ViewId> addToView) throws UpException {
    // Metadata is collected up front and only passed along if the content is not a duplicate.
    Map<MetadataKey, Object> md = Maps.newHashMap();
    // The extractor is chosen per record and fills md. That map is used only when the content
    // turns out not to be a duplicate.
    MetadataExtractor metadataExtractor = MetadataExtractorFactory.createFor(record);
    metadataExtractor.collectMetadata(record, md);
    DuplicateDetector duplicateDetector = new DuplicateDetector(valvavan.getUpFs());
    duplicateDetector.checkDuplicate(record.getContentHash(), new DuplicateDetector.DuplicateCheckCallback() {
      @Override
      public void onResult(ContentHash contentHash, Optional<DuplicateRevisionRecord> optDuplicate) {
        if (optDuplicate.isPresent()) {
          UpDocument duplicateDocument = optDuplicate.get().getDocument();
          // Auto uploads of content that already exists leave no upload activity entry.
          if (isManualUpload) {
            valvavan.getOperationsManager().createUploadActivity(duplicateDocument, activityContextUploadMessage);
          }

          if (addToView.isPresent()) {
            ViewId viewId = addToView.get();
            // The view add is done directly here, and cb is called unwrapped, so the document is
            // added only once.
            new AddToViewFunction(valvavan, viewId, record).addDocumentToView(duplicateDocument);
          }

          cb.onDocumentDuplicate(duplicateDocument);
        } else {
          AbstractUploadTask uploadTask;
          // A record with a parent document is uploaded against that document's query result when
          // one can be found.
          if (uploadInfo.hasParentDoc()) {
            DocumentQueryResult upsertDocumentResult = null;

            // All three parent ids are required. If any is null, upsertDocumentResult stays null
            // and the upload still goes through this overload.
            if ((uploadInfo.getParentDocId() != null) && (uploadInfo.getParentRevId() != null)
                && (uploadInfo.getParentBranchId() != null)) {
              DocumentId docId = DocumentId.fromString(uploadInfo.getParentDocId());
              String viewIdString = uploadInfo.getCollectionTag();
              // An untagged record looks up its parent in the home view.
              final ViewId viewId = viewIdString != null ? ViewId.fromString(viewIdString) :
                                                           SkydroidSettings.getInstance().getHomeViewId();
              upsertDocumentResult = findDocumentResult(viewId, docId, valvavan);
              if (upsertDocumentResult != null) {
                //we should not upload a new filename in this case
                md.remove(MetadataKey.FILENAME);
              }
            }

            // upsertDocumentResult may still be null here, either because an id was missing or
            // because the lookup found nothing or failed.
            uploadTask = valvavan.getOperationsManager().uploadFile(
                record.getFile(), md, isManualUpload, activityContextUploadMessage, upsertDocumentResult);
          } else {
            uploadTask = valvavan.getOperationsManager().uploadFile(
                record.getFile(), md, isManualUpload, activityContextUploadMessage);
          }

          UploadCallback uploadCallback;
          // Wrapping the callback means the new document is added to the view before the caller is
          // told of success.
          if (addToView.isPresent()) {
            ViewId viewId = addToView.get();
            AddToViewFunction addToViewFunction = new AddToViewFunction(valvavan, viewId, record);
            uploadCallback = new AddToViewOnSuccessCallback(addToViewFunction, cb);
          } else {
            uploadCallback = cb;
          }

          // The outcome is reported on this thread once the task is done (as the revision path
          // does), so the caller's final status is written before it moves on to the next upload.
          runUploadTask(uploadTask, uploadInfo);
          new UploadTaskFailureHandlingContinuation(valvavan, uploadCallback).onTaskDone(uploadTask);
        }
      }

      @Override
      public void onError(String error, Exception cause) {
        // When the check itself fails, nothing is uploaded, and the cause is wrapped as
        // ServiceUnavailableException.
        cb.onError("Cannot detect whether content exists", new ServiceUnavailableException(cause));
      }
    });

  }

  /**
   * Returns null both when the query failed and when it found nothing, so callers can't tell these
   * cases apart.
   */
  private static DocumentQueryResult findDocumentResult(ViewId viewId,
                                                        DocumentId parentDocId,
                                                        SkydroidValvavan valvavan) {
    UpLog.debug(logTag, "getDocumentQueryResult, viewId [" + viewId + "], parentDocId [" + parentDocId + "]");
    List<DocumentQueryResult> revisions = queryDocumentResults(viewId, parentDocId, valvavan);
    DocumentQueryResult queryResult = null;
    if ((revisions != null) && (! revisions.isEmpty())) {
      // Several results may come back. The first one in query order is used.
      queryResult = revisions.get(0);
      UpLog.debug(logTag, "we have found document result [" + queryResult + "]");
    }
    return queryResult;
  }

  private static List<DocumentQueryResult> queryDocumentResults(ViewId viewId,
                                                                DocumentId parentDocId,
                                                                SkydroidValvavan valvavan) {
    UpLog.debug(logTag, "makeDocumentResultQuery, viewId [" + viewId + "], parentDocId [" + parentDocId + "]");

    // Restricted to the single parent doc id within the given view.
    DocumentQuery query = DocumentQuery.forView(viewId)
        .withDocIds(Sets.newHashSet(parentDocId))
        .build(valvavan.getSession());
    List<DocumentQueryResult> result = null;
    // An UpException is logged and swallowed, so null is returned. The log shows -1 when the
    // result is null.
    try {
      result = query.fetchDefault();
      UpLog.debug(logTag, "makeDocumentResultQuery, query query has [" +
          (result == null ? -1: result.size()) + "] revisions");
    } catch (UpException e) {
      UpLog.warn(logTag, "makeDocumentResultQuery, not able to do query", e);
    }
    return result;
  }

  /**
   * Uploads new content for the parent document named by the record's parent ids, instead of
   * creating a new document.
   */
  private static void startUploadTask(SkydroidValvavan valvavan,
                                      final UploadInfo uploadInfo,
                                      MetadataRecord record,
                                      final ActivityContext.Upload activityContextUploadMessage,
                                      boolean isManualUpload,
                                      final UploadCallback cb,
                                      Optional<ViewId> addToView) throws UpException {
    Map<MetadataKey, Object> md = Maps.newHashMap();

    UpDocument upDocument = new UpDocument(
        DocumentId.fromString(uploadInfo.getParentDocId()),
        RevisionId.fromString(uploadInfo.getParentRevId()),
        BranchId.fromString(uploadInfo.getParentBranchId()));

    // This path runs no metadata extractor. Only the content hash is ensured, and the upload
    // source is the one metadata entry sent.
    MetadataExtractor.ensureContentHash(record);
    md.put(MetadataKey.UPLOAD_SOURCE, "Example Cloud for Android");

    /*
    Here we will get the document result to pass it to update document query
     */
    final DocumentQueryResult upsertDocumentResult;
    // As in the new-upload path, the parent's query result is looked up only when all three parent
    // ids are set; otherwise null is passed on.
    if ((uploadInfo.getParentDocId() != null) && (uploadInfo.getParentRevId() != null)
        && (uploadInfo.getParentBranchId() != null)) {
      DocumentId docId = DocumentId.fromString(uploadInfo.getParentDocId());
      String viewIdString = uploadInfo.getCollectionTag();

      // If this document is intended for a view other than the home view, we need to use that view id.
      final ViewId viewId = viewIdString != null ? ViewId.fromString(viewIdString) :
          SkydroidSettings.getInstance().getHomeViewId();
      upsertDocumentResult = findDocumentResult(viewId, docId, valvavan);
    } else {
      upsertDocumentResult = null;
    }

    // The outcome, success or failure, is reported to cb once the task is done.
    AbstractUploadTask uploadTask = valvavan.getOperationsManager().updateDocumentContent(record.getFile(),
        md, upDocument, addToView, isManualUpload, activityContextUploadMessage, upsertDocumentResult);
    // Blocks until the task ends, so the continuation below sees a finished task.
    runUploadTask(uploadTask, uploadInfo);

    new UploadTaskFailureHandlingContinuation(valvavan, cb).onTaskDone(uploadTask);
  }

  /**
   * Publishes a started event, then waits on the task with Integer.MAX_VALUE as the limit. An
   * ExecutionException is logged and swallowed here, which leaves the failure to be reported by
   * whatever inspects the task afterwards.
   */
  private static UpDocument runUploadTask(final AbstractUploadTask task, UploadInfo uploadInfo) {
    // The document is taken from the task before it completes. The started event
    // is published before this thread blocks.
    UpDocument upDocument = task.getDocument();
    UpLog.info(logTag, "STARTED UPLOADING DOC: " + upDocument);
    SkydroidEventBus.getInstance().publishAsync(new UploadEvent.DocumentUploadStartedEvent(task, uploadInfo));
    try {
      task.awaitCompletion(Integer.MAX_VALUE);
    } catch (final ExecutionException e) {
      UpLog.warn(logTag, "Upload failed", e);
    }
    return upDocument;
  }

  /**
   * Returns true for any application id other than the gallery and camera ids. For example, a null
   * id or another app's id counts as manual.
   */
  private static boolean isManualUpload(UploadInfo uploadInfo) {
    // Check to see if this was an auto upload (from the gallery/camera) or a manual upload.
    String uploadSource = uploadInfo.getApplicationId();
    String gallerySource = SkydroidApplication.getInstance().getPackageName() + "." + UploadInfo.Type.AUTO;
    String cameraSource = SkydroidApplication.getInstance().getPackageName() + "." + UploadInfo.Type.CAMERA;

    return ((!gallerySource.equals(uploadSource)) && (!cameraSource.equals(uploadSource)));
  }

  /**
   * Attach the uploaded document to the specified ViewId.
   */
  public static class AddToViewFunction implements Function<UpDocument, Void> {
    private final SkydroidValvavan valvavan;
    private final ViewId viewId;
    /**
     * Captured from the record when the function is built, and used for the share context of each
     * add.
     */
    private final ActivityContext.FileCategory category;

    public AddToViewFunction(SkydroidValvavan valvavan, ViewId viewId, MetadataRecord record) {
      this.valvavan = valvavan;
      this.viewId = viewId;
      this.category = record.getFileCategory();
    }

    @Override
    public Void apply(UpDocument from) {
      return addDocumentToView(from);
    }

    /**
     * @param document The uploaded document.
     */
    public Void addDocumentToView(UpDocument document) {
      // A share activity context is built for the record's file category and passed along with the
      // add-to-view request.
      ActivityContext.Share shareMessage = valvavan.getSession().getActivityContextFactory().createShare(category, 1, 0);
      valvavan.getOperationsManager().addDocumentToView(viewId, document, shareMessage);
      return null;
    }
  }

  /**
   * Decorates another callback so that every success, duplicate or not, first adds the document to
   * the view.
   */
  private static class AddToViewOnSuccessCallback implements UploadCallback {
    private final Uploader.AddToViewFunction addToView;
    private final UploadCallback delegate;

    public AddToViewOnSuccessCallback(Uploader.AddToViewFunction addToView, UploadCallback delegate) {
      this.addToView = addToView;
      this.delegate = delegate;
    }

    @Override
    public void onDocumentUploaded(UpDocument document) {
      // The view add comes before the delegate is notified.
      addToView.addDocumentToView(document);
      delegate.onDocumentUploaded(document);
    }

    @Override
    public void onDocumentDuplicate(UpDocument duplicateDoc) {
      addToView.addDocumentToView(duplicateDoc);
      // The delegate sees a duplicate as an ordinary upload, through onDocumentUploaded, not
      // onDocumentDuplicate.
      delegate.onDocumentUploaded(duplicateDoc);
    }

    @Override
    public void onError(String message, Exception error) {
      delegate.onError(message, error);
    }
  }

  /**
   * Exactly one of these is expected per upload: a new document, an existing duplicate, or an
   * error with a message.
   */
  public interface UploadCallback {
    void onDocumentUploaded(UpDocument document);
    void onDocumentDuplicate(UpDocument duplicateDoc);
    void onError(String message, Exception error);
  }
}
