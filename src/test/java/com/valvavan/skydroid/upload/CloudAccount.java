package com.valvavan.skydroid.upload;

import com.google.common.collect.Sets;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.DocumentItemFactory;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.upload.manager.UploadGroupManager;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.engine.Cloud;
import standin.engine.LocalCloud;
import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.tasks.UploadFileTask;
import valvavan.upload.ImportSourceType;
import valvavan.views.ViewId;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

/**
 * Test set-up: a confirmed account on the local cloud whose gateway, account token and home view are
 * stored in the app's settings, as a sign-in leaves them, so the app resumes that session on its own.
 */
public final class CloudAccount {
  public static final LocalCloud CLOUD = LocalCloud.shared();
  private static final AtomicInteger USERS = new AtomicInteger();
  private static final String PASSWORD = "green-river-17";

  public final String email;
  public final UpGateway gateway;

  private CloudAccount(String email, UpGateway gateway) {
    this.email = email;
    this.gateway = gateway;
  }

  /** Signs up and confirms a new account, signs in once and leaves its token to the app. */
  public static CloudAccount signedIntoApp() throws Exception {
    // A device has an ANDROID_ID, which the app's device id is made from; Robolectric's has none.
    android.content.ContentResolver resolver = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
    if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
      android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
    }
    UpGateway gateway = new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion(), "Local");
    String email = "uploader" + USERS.incrementAndGet() + System.nanoTime() + "@example.org";
    ClientId client = ClientId.fromInt(2000);
    byte[] deviceId = new byte[32];
    new SecureRandom().nextBytes(deviceId);
    DeviceId device = DeviceId.fromBytes(deviceId, false);

    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail(email);
    info.setPassword(PASSWORD);
    info.setName("Grace", "Hopper");
    ValvavanSession.signUp(gateway, client, device, 1, info, (session, token) -> { });
    List<Cloud.Mail> mails = CLOUD.cloud.mailTo(email);
    Matcher link = Pattern.compile("confirm\\?token=(\\w+)").matcher(mails.get(mails.size() - 1).body);
    if (!link.find() || !CLOUD.cloud.confirm(link.group(1))) {
      throw new AssertionError("no confirmation for " + email);
    }

    File appData = Files.createTempDirectory("app-data").toFile();
    ValvavanSession session = ValvavanSession.signIn(gateway, ValvavanSession.IdentityProvider.VALVAVAN,
        email, PASSWORD, client, device, 1, appData, null, null, null, true);
    SkydroidSettings.getInstance().setGateway(gateway);
    SkydroidSettings.getInstance().setAccountToken(session.getAccountToken());
    for (ViewQueryResult view : ViewQuery.create(session).fetchDefault()) {
      if (view.getType() == ViewType.HOME) {
        SkydroidSettings.getInstance().setHomeViewId(view.getViewId());
      }
    }
    session.stop();
    return new CloudAccount(email, gateway);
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
}
