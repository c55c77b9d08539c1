package com.valvavan.skydroid.upload;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.SkydroidApplication;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemFactory;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.ui.SkydroidAsyncTask;
import com.valvavan.skydroid.upload.provider.MediaContract;
import com.valvavan.skydroid.upload.provider.UploadInfo;
import com.valvavan.skydroid.upload.provider.UploadInfoFactory;
import com.valvavan.skydroid.worker.SkydroidExecutors;
import com.valvavan.util.UpLog;

import java.util.ArrayList;
import java.util.List;

import valvavan.core.UpError;
import valvavan.document.BranchId;
import valvavan.document.DocumentId;
import valvavan.document.RevisionId;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;

/**
 * Health check for uploads.
 */
public final class UploadedDocumentsChecker {
  private static final String logTag = UploadedDocumentsChecker.class.getSimpleName();

  private UploadedDocumentsChecker() {}

  /**
   * Shows a toast on the calling thread, runs the check on the background executor, and reports
   * the result or error as another toast. The anonymous task keeps a reference to the context.
   */
  public static void checkAllUploads(final Context context) {
    Toast.makeText(context, "Checking all uploaded documents (this can take a while)", Toast.LENGTH_LONG)
        .show();
    new SkydroidAsyncTask() {

      @Override
      protected Object doInBackgroundWithValvavan(SkydroidValvavan valvavan, Object[] args) throws UpError {
        return checkInBackground(valvavan, args);
      }

      @Override
      protected void onSuccess(Object result) {
        // The cast holds because checkInBackground returns the Integer from
        // countUploadsNotInHomeView.
        reportResult((Integer)result);
      }

      protected Integer checkInBackground(SkydroidValvavan valvavan, Object[] args) throws UpError {
        return countUploadsNotInHomeView(context, valvavan);
      }

      protected void reportResult(Integer result) {
        // Zero means every row with status 501 or 502 matched a home-view item, including when
        // there were no such rows.
        if (result > 0) {
          Toast.makeText(context, "Found " + result +
              " uploaded documents that are not in the home view :(", Toast.LENGTH_LONG).show();
        } else {
          Toast.makeText(context, "All uploaded documents are in the home view :)", Toast.LENGTH_LONG).show();
        }
      }

      @Override
      protected void onError(Exception error) {
        Toast.makeText(context,"Error while checking Uploaded documents: " + error,
            Toast.LENGTH_LONG).show();
      }
    }.executeOnExecutor(SkydroidExecutors.getBackgroundExecutor());
  }

  /**
   * Checks all of the uploads that we have marked as having completed to make sure they are in the
   * user home view.  Returns the number of documents marked as uploaded that are not in the home view.
   *
   * This is run on a background thread and executes a query.
   * @param context Android context
   * @return Number of uploaded documents that can't be found in the home view.
   */
  public static int countUploadsNotInHomeView(Context context, SkydroidValvavan valvavan) throws UpError {
    // The home view is fetched once and each upload is found by a linear scan, so the cost grows
    // with uploads times items.
    List<DocumentItem> documentItems = listHomeViewDocuments(valvavan);

    int fileMissingCount = 0;
    List<UploadInfo> uploadInfoList = queryUploadInfos(context);
    for (UploadInfo uploadInfo : uploadInfoList) {
      String msgPrefix = "Document "+uploadInfo.toString()+
          "\n [docId: "+uploadInfo.getDocId()+
          " revId: "+uploadInfo.getRevId()+
          " branchId:"+uploadInfo.getBranchId()+"]\n";
      UpLog.debug(logTag, "Checking "+msgPrefix);
      DocumentItem match = null;
      for (DocumentItem item : documentItems) {
        // Document, revision and branch ids must all match. A home-view item with the same
        // document id but another revision counts as missing.
        if (item.getUpDocument().getDocumentId().equals(DocumentId.fromString(uploadInfo.getDocId())) &&
            item.getUpDocument().getRevisionId().equals(RevisionId.fromString(uploadInfo.getRevId())) &&
            item.getUpDocument().getBranchId().equals(BranchId.fromString(uploadInfo.getBranchId()))) {
          match = item;
          break;
        }
      }
      if (match != null) {
        UpLog.debug(logTag, msgPrefix+" is in home view as expected.");
        if (! match.hasExtractedMetadata()) {
          UpLog.warn(logTag, "  Metadata extraction not completed!");
        }
        // Matched rows are written back with 501 and unmatched ones with 502. queryUploadInfos
        // selects exactly these two values, so a rerun checks every row again.
        uploadInfo.setStatus(MediaContract.Status.STATUS_501);
        uploadInfo.update(SkydroidApplication.getInstance(), uploadInfo.toContentValues());
      } else {
        UpLog.warn(logTag, msgPrefix+" should have been uploaded but cannot be found in home view!");
        fileMissingCount += 1;
        uploadInfo.setStatus(MediaContract.Status.STATUS_502);
        uploadInfo.update(SkydroidApplication.getInstance(), uploadInfo.toContentValues());
      }
    }
    UpLog.debug(logTag, "Found "+ fileMissingCount +" uploaded document(s) that are not in home view.");

    return fileMissingCount;
  }

  /**
   * Lists all of the items in the user's Home View.
   *
   * @return Items in the user's home view.
   * @throws UpError if an error occurs running the query.
   */
  public static List<DocumentItem> listHomeViewDocuments(SkydroidValvavan valvavan) throws UpError {
    List<MetadataKey> keys = new ArrayList<>();
    keys.add(MetadataKey.TYPE_CATEGORY);
    // Only items that carry EXTRACTOR_VERSION_V2 are returned. A document that is in the home view
    // without that key is not listed, so its upload is counted as missing.
    List<DocumentQueryResult> docs = DocumentQuery.forView(
        SkydroidSettings.getInstance().getHomeViewId())
        .requireAttributes(keys)
        .withAttribute(MetadataKey.EXTRACTOR_VERSION_V2)
        .build(valvavan.getSession())
        .fetchDefault();
    List<DocumentItem> items = new ArrayList<>();
    for (DocumentQueryResult queryResult : docs) {
      items.add(DocumentItemFactory.getInstance().createFromDocumentResult(queryResult,
          SkydroidSettings.getInstance().getHomeViewId()));
    }
    return items;
  }

  /**
   * Lists values in the upload info database that have been successfully uploaded.
   * @param context Android context.
   * @return List of uploaded items.
   */
  public static List<UploadInfo> queryUploadInfos(Context context) {
    Cursor cursor = null;
    List<UploadInfo> result = Lists.newArrayList();
    ContentResolver resolver = context.getContentResolver();
    // Builds "status=? OR status=?". Both values are bound through selectionArgs.
    String selection = String.format("%s=? OR %s=?", "status", "status");
    String[] selectionArgs = {Integer.toString(MediaContract.Status.STATUS_501),
      Integer.toString(MediaContract.Status.STATUS_502)};
    try {
      cursor = resolver.query(MediaContract.Uploads.UPLOADS_URI,
          null,
          selection,
          selectionArgs,
          null);

      if (cursor != null) {
        // On an empty cursor getCount is 0, so the loop does not run.
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
          UploadInfo uploadInfo = UploadInfoFactory.create(cursor);
          result.add(uploadInfo);
          cursor.moveToNext();
        }
      }
    } catch (Exception e) {
      // Any failure is logged and passed on, so the caller never counts against an empty or
      // partial list.
      UpLog.warn(logTag, "failed to get uploaded docs", e);
      throw new RuntimeException("failed to get uploaded docs", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return result;
  }
}
