/*
 * Runs the client's valvavan classes against a LocalCloud to cover sign-up, mailed confirmation,
 * sign-in, uploads, live document queries, the activity feed, thumbnails over HTTP and resuming
 * from an account token. Each test makes its own account. signUp draws a new address from the
 * USERS counter, followConfirmation opens the link in the last mail the cloud holds for that
 * address, and signIn signs in with a new temporary app-data directory. The gateway, client id and
 * random device id belong to the test instance and are shared by all the helpers. Recorder
 * collects what a DocumentQuery reports into thread-safe lists, and await polls those lists.
 */
package standin.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import com.valvavan.unhapi.network.UpRequest;
import com.valvavan.unhapi.upfs.UpFs;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import valvavan.AccountToken;
import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.activityfeed.ActivityQuery;
import valvavan.activityfeed.ActivityQueryResult;
import valvavan.activityfeed.ActivityType;
import valvavan.core.SessionError;
import valvavan.core.UpError;
import valvavan.document.UpDocument;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.query.QueryLoader;
import valvavan.query.QuerySubscriber;
import valvavan.tasks.AbstractTask;
import valvavan.tasks.TaskQueue;
import valvavan.tasks.TaskQueueManager;
import valvavan.tasks.UploadFileTask;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;
import valvavan.views.ViewId;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

/** The engine stand-in and its local cloud, driven through the app's own valvavan.* classes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineStandInTest {
  /**
   * Obtained through LocalCloud.shared(); USERS numbers the sign-up addresses so that no two
   * sign-ups in this class reuse one against it.
   */
  private static final LocalCloud CLOUD = LocalCloud.shared();
  private static final AtomicInteger USERS = new AtomicInteger();
  private static final String PASSWORD = "blue-harbour-42";

  private final UpGateway gateway = new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion(), "Local");
  private final ClientId client = ClientId.fromInt(2000);
  /**
   * 32 random bytes per test instance, so each test signs in from its own device id, while the
   * client id stays fixed at 2000.
   */
  private final DeviceId device = DeviceId.fromBytes(randomId(), false);

  private static byte[] randomId() {
    byte[] id = new byte[32];
    new SecureRandom().nextBytes(id);
    return id;
  }

  private String signUp() throws Exception {
    // Addresses run user1@…, user2@… in call order, and incrementAndGet keeps them distinct even
    // when called from several threads.
    String email = "user" + USERS.incrementAndGet() + "@example.org";
    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail(email);
    info.setPassword(PASSWORD);
    info.setName("Ada", "Lovelace");
    // The callback ignores its session and token. The account stays unconfirmed until
    // followConfirmation runs, which is why a sign-in straight after this call is refused.
    ValvavanSession.signUp(gateway, client, device, 1, info, (session, token) -> { });
    return email;
  }

  private ValvavanSession signIn(String email, String password) throws Exception {
    // A new directory for every sign-in keeps sessions from sharing local app data.
    File appData = Files.createTempDirectory("app-data").toFile();
    return ValvavanSession.signIn(gateway, ValvavanSession.IdentityProvider.VALVAVAN, email,
        password, client, device, 1, appData, null, null, null, true);
  }

  /** Follows the link of the last confirmation mail the cloud sent to the address. */
  private static int followConfirmation(String email) throws Exception {
    // Reads the last mail in the list; if the address has no mail, get(size - 1) throws
    // IndexOutOfBoundsException before any assertion runs.
    List<Cloud.Mail> mails = CLOUD.cloud.mailTo(email);
    Matcher link = Pattern.compile("(http://\\S+/confirm\\?token=\\w+)").matcher(mails.get(mails.size() - 1).body);
    assertTrue(link.find());
    HttpURLConnection connection = (HttpURLConnection) new URL(link.group(1)).openConnection();
    // getResponseCode sends the GET to the confirmation link and returns the server's status,
    // which callers compare with 200.
    return connection.getResponseCode();
  }

  private ValvavanSession newConfirmedUser() throws Exception {
    String email = signUp();
    assertEquals(200, followConfirmation(email));
    return signIn(email, PASSWORD);
  }

  private static ViewId homeView(ValvavanSession session) throws Exception {
    // Scans the user's default view fetch for the view of type HOME; if there is none, the test
    // fails instead of getting null.
    for (ViewQueryResult view : ViewQuery.create(session).fetchDefault()) {
      if (view.getType() == ViewType.HOME) {
        return view.getViewId();
      }
    }
    throw new AssertionError("no home view");
  }

  private static File png(int width, int height) throws Exception {
    File file = File.createTempFile("photo", ".png");
    // A new TYPE_INT_RGB image is all black, which is enough because the tests check only the
    // stored name and dimensions.
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
    return file;
  }

  private static void upload(ValvavanSession session, ViewId view, File file, String name) throws Exception {
    TaskQueueManager manager = session.getTaskQueueManager();
    // Each upload gets its own queue on the session's manager, and the method waits on the task
    // itself rather than on the queue.
    TaskQueue<AbstractTask> queue = manager.createQueue(10, "Upload");
    // Every upload uses upload group 7 and the PHOTO, FOREGROUND and MANUAL settings, so all
    // uploads in one test share a group id.
    ActivityContext.Upload context = session.getActivityContextFactory().createUpload(
        ActivityContext.FileCategory.PHOTO, UploadGroupId.fromInt(7), UploadType.FOREGROUND,
        ImportSourceType.MANUAL, 0, 0, false, false);
    UploadFileTask task = UploadFileTask.builder(view, file, false, context)
        .setString(MetadataKey.FILENAME, name).build();
    manager.addTask(queue, task);
    task.awaitCompletion(20_000);
    // A task that is still unfinished when the wait ends also fails here, because its state is
    // then not SUCCEEDED.
    assertEquals(AbstractTask.State.SUCCEEDED, task.getState());
  }

  private static <T> T await(List<T> items, int count) throws InterruptedException {
    // Polls at most 200 times with 50 ms sleeps, about 10 s in all, and stops as soon as the list
    // holds count items.
    for (int i = 0; i < 200 && items.size() < count; i++) {
      Thread.sleep(50);
    }
    assertTrue("waited for " + count + ", got " + items.size(), items.size() >= count);
    // Returns the count-th item: count 1 gives items.get(0), the first one reported.
    return items.get(count - 1);
  }

  @Test
  public void signUpMailsAConfirmationLinkThatSignInWaitsFor() throws Exception {
    String email = signUp();
    try {
      // Signing in before confirmation must throw SessionError with ACCOUNT_NOT_CONFIRMED; after
      // the link is followed, the same credentials must succeed.
      signIn(email, PASSWORD);
      fail("an unconfirmed account signed in");
    } catch (SessionError e) {
      assertEquals(SessionError.ErrorCode.ACCOUNT_NOT_CONFIRMED, e.getErrorCode());
    }
    assertEquals(200, followConfirmation(email));
    assertTrue(signIn(email, PASSWORD).isSignedIn());
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    String email = signUp();
    // The account is confirmed first, so the refusal can only come from the password and not from
    // an unconfirmed account.
    followConfirmation(email);
    try {
      signIn(email, PASSWORD + "x");
      fail("signed in with a wrong password");
    } catch (SessionError e) {
      assertEquals(SessionError.ErrorCode.CREDENTIALS_REJECTED, e.getErrorCode());
    }
  }

  @Test
  public void rightPasswordSignsInAndStartsTheAccount() throws Exception {
    String email = signUp();
    followConfirmation(email);
    ValvavanSession session = signIn(email, PASSWORD);
    assertTrue(session.isSignedIn());
    // blockingFirst waits for the first account value from the user service; the session's user id
    // must then equal the id the cloud stored for this address.
    assertEquals(email, session.getUserService().refreshUserAccount().blockingFirst().getEmail());
    assertEquals(CLOUD.cloud.byEmail(email).userId, session.getUserId().getValue());
  }

  @Test
  public void uploadedDocumentReachesAQuerySubscription() throws Exception {
    ValvavanSession session = newConfirmedUser();
    ViewId home = homeView(session);
    // A CopyOnWriteArrayList, because the recorder adds to it through query callbacks while await
    // reads it.
    List<DocumentQueryResult> seen = new CopyOnWriteArrayList<>();
    // Both loaded and inserted results go into seen, so the check below expects seen to be empty
    // until the upload arrives.
    Recorder recorder = new Recorder(seen);
    DocumentQuery query = DocumentQuery.forView(home).build(session);
    // The query is subscribed first and the test waits for the first load to end, so the upload
    // arrives on a subscription that is already live.
    query.subscribe(recorder);
    query.load(recorder, AbstractQuery.ResultDirection.FORWARD, 50);
    await(recorder.ends, 1);

    upload(session, home, png(64, 48), "beach.png");

    DocumentQueryResult result = await(seen, 1);
    assertEquals("beach.png", result.getString(MetadataKey.FILENAME, null));
    // 64 is the width passed to png above, read back here from the document's metadata.
    assertEquals(64, result.getInt(MetadataKey.DISPLAY_WIDTH, 0));
  }

  @Test
  public void uploadAppearsInTheActivityFeed() throws Exception {
    ValvavanSession session = newConfirmedUser();
    ViewId home = homeView(session);
    upload(session, home, png(20, 10), "a.png");
    upload(session, home, png(30, 10), "b.png");

    ActivityQueryResult uploads = null;
    // Keeps the last UPLOAD activity in the feed. Both uploads carry upload group 7, and the test
    // expects a single activity that holds the two of them.
    for (ActivityQueryResult activity : ActivityQuery.newBuilder().build(session).fetchDefault()) {
      if (activity.getActivityType() == ActivityType.UPLOAD) {
        uploads = activity;
      }
    }
    assertNotNull(uploads);
    assertEquals(2, uploads.getNumberOfDocuments(null));
    // The activity's first content query must also fetch exactly those two documents.
    assertEquals(2, uploads.getContentQuerySupplier(0).get(session).fetchDefault().size());
  }

  @Test
  public void thumbnailIsServedOverHttp() throws Exception {
    ValvavanSession session = newConfirmedUser();
    ViewId home = homeView(session);
    upload(session, home, png(200, 100), "wide.png");
    // Takes the first document of the home view, which is this new user's only upload.
    UpDocument document = DocumentQuery.forView(home).build(session).fetchDefault().get(0).getDocument();

    // The provider never asks for a refresh and returns the session's current auth token.
    UpFs fs = UpFs.fromSession(session, gateway, new UpRequest.AccessTokenProvider() {
      @Override public boolean shouldRefresh() { return false; }
      @Override public void refresh() { }
      @Override public String getToken() { return session.getAccountToken().getAuthToken(); }
    }, null);
    // Fitting 200×100 into a 50×50 box keeps the 2:1 ratio: the width becomes 50 and the height
    // 100·50/200 = 25.
    try (InputStream in = fs.openThumbnail(document, home, 50, 50, UpFs.ThumbnailFitMode.FIT)) {
      BufferedImage thumbnail = ImageIO.read(in);
      assertEquals(50, thumbnail.getWidth());
      assertEquals(25, thumbnail.getHeight());
    }
  }

  @Test
  public void storedAccountTokenResumesUntilSignOut() throws Exception {
    ValvavanSession first = newConfirmedUser();
    // Round-trips the account token through its byte form; each later resume rebuilds it from
    // these same bytes.
    byte[] stored = first.getAccountToken().toData();
    File appData = Files.createTempDirectory("app-data").toFile();
    ValvavanSession resumed = ValvavanSession.signInWithAccountToken(gateway,
        AccountToken.fromData(stored), client, device, 1, appData, null, true);
    assertEquals(first.getUserId(), resumed.getUserId());

    // After sign-out, the same bytes used with the same app-data directory must be refused with
    // CREDENTIALS_REJECTED.
    resumed.signOut();
    try {
      ValvavanSession.signInWithAccountToken(gateway, AccountToken.fromData(stored), client, device,
          1, appData, null, true);
      fail("a signed-out token resumed a session");
    } catch (SessionError e) {
      assertEquals(SessionError.ErrorCode.CREDENTIALS_REJECTED, e.getErrorCode());
    }
  }

  @Test
  public void weakPasswordsAreClassified() {
    // Pins the code validatePassword returns for each sample; the account's PASSWORD is expected
    // to give 0.
    assertEquals(1, Session.validatePassword("a@b.org", "short1"));
    assertEquals(3, Session.validatePassword("a@b.org", "1234567890"));
    assertEquals(4, Session.validatePassword("a@b.org", "password1"));
    assertEquals(0, Session.validatePassword("a@b.org", PASSWORD));
  }

  @Test
  public void intIdsHaveTheEightHexDigitsOfAnInt() {
    // Each id prints as eight lowercase hex digits of its 32 bits: 255 is padded to 000000ff, and
    // -1, which has every bit set in two's complement, gives ffffffff.
    assertEquals("000000ff", ClientId.fromInt(255).getHexString());
    assertEquals("ffffffff", ClientId.fromInt(-1).getHexString());
  }

  @Test
  public void unknownPromotionCodeFailsSignUp() throws Exception {
    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail("promo" + USERS.incrementAndGet() + "@example.org");
    info.setPassword(PASSWORD);
    // Every other field is valid, so the failure can come only from the promotion code.
    info.setPromo("NOSUCHCODE");
    try {
      ValvavanSession.signUp(gateway, client, device, 1, info, null);
      fail("signed up with an unknown promotion code");
    } catch (SessionError e) {
      assertEquals(SessionError.ErrorCode.INVALID_PROMOTION_CODE, e.getErrorCode());
    }
  }

  /** Collects what a subscription reports. */
  private static final class Recorder implements QueryLoader<DocumentQueryResult>, QuerySubscriber<DocumentQueryResult> {
    /**
     * This is the test's seen list: loaded pages and later inserts end up in the same list.
     */
    final List<DocumentQueryResult> inserted;
    /**
     * Gets an entry when a load reaches its end, delivers its last page or fails; an UpError
     * counts as well, so awaiting one entry waits for either outcome.
     */
    final List<Object> ends = new CopyOnWriteArrayList<>();

    Recorder(List<DocumentQueryResult> inserted) {
      this.inserted = inserted;
    }

    @Override public void onResultsLoaded(LoaderController<DocumentQueryResult> loader,
        List<DocumentQueryResult> results, AbstractQuery.ResultDirection direction, boolean all) {
      inserted.addAll(results);
      // Only a page flagged as the last one marks the load as ended.
      if (all) ends.add(direction);
    }
    @Override public void onEnd(LoaderController<DocumentQueryResult> loader, AbstractQuery.ResultDirection direction) { ends.add(direction); }
    @Override public void onError(LoaderController<DocumentQueryResult> loader, UpError e) { ends.add(e); }
    @Override public void onResultsInserted(SubscriptionController<DocumentQueryResult> c, List<DocumentQueryResult> docs) { inserted.addAll(docs); }
    /**
     * Updates and removals are dropped, since no test here checks them.
     */
    @Override public void onResultsUpdated(SubscriptionController<DocumentQueryResult> c, List<DocumentQueryResult> docs) { }
    @Override public void onResultsRemoved(SubscriptionController<DocumentQueryResult> c, List<DocumentQueryResult> docs) { }
  }
}
