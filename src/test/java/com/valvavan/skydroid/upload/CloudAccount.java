package com.valvavan.skydroid.upload;

import com.google.common.collect.Sets;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemFactory;
import com.valvavan.skydroid.upload.manager.UploadGroupManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.robolectric.android.controller.ServiceController;

import standin.engine.LocalCloud;
import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.tasks.UploadFileTask;
import valvavan.upload.ImportSourceType;
import valvavan.views.ViewId;

/**
 * Test steps on the uploaded content of an account that ContentFixture.signedInAccount left
 * signed into the app: an upload that returns the document as the app lists it, and session work
 * off the main thread.
 */
public final class CloudAccount {
  public static final LocalCloud CLOUD = LocalCloud.shared();

  private CloudAccount() {
  }

  /** Uploads the file to the home view through the app's session; the document as the app lists it. */
  public static DocumentItem upload(File file) throws Exception {
    return offMainThread(() -> SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      ViewId home = valvavan.getHomeViewId();
      ActivityContext.Upload upload = UploadGroupManager.getInstance().buildUploadForTransaction(valvavan, "11",
          ActivityContext.FileCategory.FILE, ImportSourceType.MANUAL, 1, file.length(), false);
      Map<MetadataKey, Object> metadata = new HashMap<>();
      metadata.put(MetadataKey.FILENAME, file.getName());
      UploadFileTask task = valvavan.getOperationsManager().uploadFile(file, metadata, false, upload);
      try {
        task.awaitCompletion(20_000);
      } catch (ExecutionException e) {
        throw new AssertionError(e);
      }
      List<DocumentQueryResult> results = DocumentQuery.forView(home)
          .withDocIds(Sets.newHashSet(task.getDocument().getDocumentId()))
          .withDefaultAttributes().build(valvavan.getSession()).fetchDefault();
      return DocumentItemFactory.getInstance().createFromDocumentResult(results.get(0), home);
    }));
  }

  /** Runs session work as the app does, off the main thread, and waits for it. */
  public static <T> T offMainThread(java.util.concurrent.Callable<T> work) throws Exception {
    java.util.concurrent.ExecutorService thread = java.util.concurrent.Executors.newSingleThreadExecutor();
    try {
      return thread.submit(work).get(60, java.util.concurrent.TimeUnit.SECONDS);
    } finally {
      thread.shutdown();
    }
  }

  private static int startId;

  /**
   * Does the system's part: hands each UploadService start the app asked for to the one running
   * service, made on the first start; the running service is returned.
   */
  public static ServiceController<UploadService> deliverUploadServiceStarts(ServiceController<UploadService> running) {
    android.content.Intent start;
    while ((start = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
        .getNextStartedService()) != null) {
      if (start.getComponent() != null && UploadService.class.getName().equals(start.getComponent().getClassName())) {
        running = running != null ? running : org.robolectric.Robolectric.buildService(UploadService.class, start).create();
        running.withIntent(start).startCommand(0, ++startId);
      }
    }
    return running;
  }
}
