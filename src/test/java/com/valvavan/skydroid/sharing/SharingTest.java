/*
 * Exercises the sharing flows against the local cloud, using a second, confirmed account as the
 * friend where one is needed. Data the UI must find is set up directly through the account or
 * session. Each test then drives the share sheet, the collection details panel, the pager's Share
 * with path or the public collection viewer, and checks the outcome on the cloud's HTTP links or
 * from the friend's own session. Most checks go through the fixture's await, with helpers that
 * return null, -1 or false until the thing looked for is ready. Two tests cover the viewer's
 * handling of a missing or empty link, and one covers how invite addresses are parsed.
 */
package com.valvavan.skydroid.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.R;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.collections.view.CollectionDetailsView;
import com.valvavan.skydroid.collections.view.CollectionSelectionView;
import com.valvavan.skydroid.collections.view.ShareToCollectionSheet;
import com.valvavan.skydroid.data.CategoryGroup;
import com.valvavan.skydroid.data.ContentFixture;
import com.valvavan.skydroid.data.DocumentItem;
import com.valvavan.skydroid.data.ViewCluster;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.mosaic.adapter.CondensedClusterAdapter;
import com.valvavan.skydroid.mosaic.view.MosaicRowItemView;
import com.valvavan.skydroid.preview.SingleFilePagerView;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.mosaic.MosaicAdapter;
import com.valvavan.skydroid.settings.fragment.WebViewFragment;
import com.valvavan.skydroid.settings.view.SettingsToggleRowView;
import com.valvavan.skydroid.sharing.activity.PublicCollectionActivity;
import com.valvavan.skydroid.sharing.fragment.PublicCollectionFragment;
import com.valvavan.skydroid.sharing.fragment.ShareBottomSheetDialogFragment;
import com.valvavan.skydroid.sharing.view.ShareCollectionTokenizedTextView;
import com.valvavan.skydroid.sharing.view.ShareTargetView;
import com.valvavan.skydroid.ui.view.UpActionBarCustomView;
import com.valvavan.skydroid.upload.CloudAccount;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.engine.Cloud;
import standin.engine.LocalCloud;
import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.activityfeed.ActivityContext;
import valvavan.tasks.CreateViewTask;
import valvavan.ValvavanSession;
import valvavan.core.UpError;
import valvavan.hapi.queries.MetadataKey;
import valvavan.query.AbstractQuery;
import valvavan.query.DocumentQuery;
import valvavan.query.DocumentQueryResult;
import valvavan.query.QueryLoader;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;

/**
 * A public link made in the share chooser opens the collection viewer; an invite reaches a second account; a
 * collection published from its details stays listed and its post link answers while it is public; a photo shared
 * from the pager with ("Share with") a shared collection reaches the collection's other member.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SharingTest {

  /**
   * One local cloud shared by all the tests; its endpoint prefixes every link checked and serves
   * as the friend's gateway.
   */
  private static final LocalCloud CLOUD = LocalCloud.shared();

  @Before
  public void signIn() throws Exception {
    ContentFixture.signedInAccount();
  }

  @After
  public void signOut() {
    ContentFixture.closeSession();
  }

  @Test
  public void aPublicLinkFromTheShareChooserOpensTheCollectionViewer() throws Exception {
    // Uploaded straight through the account, so the photo is in the cloud before the UI starts.
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("pier.jpg", 40, 30));
    MainActivity main = ContentFixture.startMain();

    // The sheet is built and shown directly instead of being reached from a tile.
    ShareBottomSheetDialogFragment sheet = ShareBottomSheetDialogFragment.newInstance(main, true,
        Lists.newArrayList(photo), CategoryGroup.PHOTOS_AND_VIDEOS, false);
    sheet.show(main.getSupportFragmentManager(), null);
    AppLauncher.Host.idle();
    // The create-link target sends the link out through a system chooser, so the chooser is the
    // next activity started.
    ContentFixture.tap(target(sheet.getDialog().getWindow().getDecorView(), main.getString(R.string.share_link_create_short)));
    AppLauncher.Host.idle();

    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // The link is the text of the intent wrapped inside the chooser's EXTRA_INTENT.
    String url = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(url, url.startsWith(CLOUD.endpoint() + "/loop/"));
    // Polled until the server answers 200; status throws on an I/O failure rather than returning a
    // code.
    ContentFixture.await("the link served", () -> status(url) == 200);

    // The viewer is started with a VIEW intent for the link, as a browser or another app would
    // start it.
    PublicCollectionActivity viewer = Robolectric.buildActivity(PublicCollectionActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
    ContentFixture.await("the viewer", () -> ContentFixture.shownFragment(viewer) instanceof PublicCollectionFragment);
    Fragment shown = ContentFixture.shownFragment(viewer);
    // One item for the one shared photo; itemsShown returns -1 while no mosaic section exists, so
    // the wait goes on.
    ContentFixture.await("the shared photo", () -> itemsShown(shown) == 1);
  }

  @Test
  public void fromTheCollectionDetailsAnAccountIsInvitedAndTheCollectionPublished() throws Exception {
    // nanoTime makes the address unique, so each run signs up a new account on the shared cloud.
    String friend = "friend" + System.nanoTime() + "@example.org";
    ValvavanSession friendSession = confirmedUser(friend);
    DocumentItem photo = CloudAccount.upload(ContentFixture.jpeg("bay.jpg", 40, 30));
    // Creates Trip and adds the photo to it, awaiting each step for up to 20 seconds before the UI
    // reads the list.
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      CreateViewTask trip = valvavan.getOperationsManager().createView("Trip",
          valvavan.getActivityContextFactory().createContext(ActivityContext.FileCategory.PHOTO));
      try {
        trip.awaitCompletion(20_000);
        valvavan.getOperationsManager().addDocumentToView(trip.getViewId(), photo.getUpDocument(),
            valvavan.getActivityContextFactory().createShare(ActivityContext.FileCategory.PHOTO, 1, 0))
            .awaitCompletion(20_000);
      } catch (ExecutionException e) {
        throw new AssertionError(e);
      }
      return null;
    });
    MainActivity main = ContentFixture.startMain();
    Fragment collections = ContentFixture.openTab(main, R.id.tab_loops);
    ContentFixture.await("Trip in the list", () -> collection(collections, "Trip") != null);
    // The details panel is found in the window and shown for Trip directly.
    CollectionDetailsView details = details(collections);
    details.show(collection(collections, "Trip"));
    ContentFixture.await("the details panel", details::isShowing);

    ((EditText) details.findViewById(R.id.inviteToCollectionField)).setText(friend);
    details.hide(false);
    AppLauncher.Host.idle();
    details.hide(false);
    AppLauncher.Host.idle();

    // The invite is checked from the friend's side: the friend's session must list Trip, and it is
    // closed once it does.
    ContentFixture.await("the invite", () -> viewNames(friendSession).contains("Trip"));
    friendSession.close();

    // Published, Trip stays in the list and its post link answers until it is private again.
    details.show(collection(collections, "Trip"));
    ContentFixture.await("the details panel", details::isShowing);
    SettingsToggleRowView publish = details.findViewById(R.id.publishCollectionSwitch);
    // With publish on, the post link button sends the link through a chooser, just as the share
    // link was sent.
    publish.setChecked(true);
    details.findViewById(R.id.publishPostLinkButton).performClick();
    Intent chooser = shadowOf(main).getNextStartedActivity();
    String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(link, link.startsWith(CLOUD.endpoint() + "/w/share/"));
    ContentFixture.await("the post link", () -> status(link) == 200);
    // A new main activity reloads the collections, so the list reflects the published state held
    // by the cloud.
    Fragment reopened = ContentFixture.openTab(ContentFixture.startMain(), R.id.tab_loops);
    ContentFixture.await("public Trip in the list",
        () -> collection(reopened, "Trip") != null && collection(reopened, "Trip").isPublic());
    // Making the collection private again must take the link down, which shows up as a 404.
    publish.setChecked(false);
    ContentFixture.await("the post link closed", () -> status(link) == 404);
  }

  @Test
  public void aPhotoSharedFromThePagerWithASharedCollectionReachesItsOtherMember() throws Exception {
    String friend = "friend" + System.nanoTime() + "@example.org";
    ValvavanSession friendSession = confirmedUser(friend);
    CloudAccount.upload(ContentFixture.jpeg("palm.jpg", 40, 30));
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      CreateViewTask trip = valvavan.getOperationsManager().createView("Island trip",
          valvavan.getActivityContextFactory().createContext(ActivityContext.FileCategory.PHOTO));
      try {
        trip.awaitCompletion(20_000);
      } catch (ExecutionException e) {
        throw new AssertionError(e);
      }
      // The invite is not awaited here; the test waits below until the friend's session sees the
      // collection.
      valvavan.getOperationsManager().inviteUsersToView(trip.getViewId(), Lists.newArrayList(friend),
          valvavan.getActivityContextFactory().createShare(ActivityContext.FileCategory.PHOTO, 0, 0));
      return null;
    });
    ContentFixture.await("the invite", () -> viewNames(friendSession).contains("Island trip"));
    MainActivity main = ContentFixture.startMain();
    Fragment photos = ContentFixture.openTab(main, R.id.tab_photos);
    ContentFixture.await("the tile", () -> !ContentFixture.all(photos.getView(), MosaicRowItemView.class).isEmpty());
    // The first tile is tapped to open the pager.
    ContentFixture.tap(ContentFixture.all(photos.getView(), MosaicRowItemView.class).get(0).findViewById(R.id.listItemImage));
    ContentFixture.await("the pager", () -> !ContentFixture.all(main.getWindow().getDecorView(), SingleFilePagerView.class).isEmpty());

    // Pager -> Share -> "Share with" -> the collection's row -> Share.
    ContentFixture.tap(ContentFixture.all(main.getWindow().getDecorView(), SingleFilePagerView.class).get(0)
        .findViewById(R.id.leftActionButton));
    // The share sheet is found among the support fragments and its Share with target is tapped.
    for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof ShareBottomSheetDialogFragment) {
        ContentFixture.tap(target(((ShareBottomSheetDialogFragment) fragment).getDialog().getWindow().getDecorView(),
            main.getString(R.string.menu_share_with)));
      }
    }
    ContentFixture.await("the collection row", () -> row(main, "Island trip") != null);
    ContentFixture.tap(row(main, "Island trip"));
    ShareToCollectionSheet sheet = ContentFixture.all(main.getWindow().getDecorView(), ShareToCollectionSheet.class).get(0);
    // The sheet opens with the chosen collection's name already filled in.
    assertEquals("Island trip", ((TextView) sheet.findViewById(R.id.addToSearchField)).getText().toString());
    ContentFixture.tap(ContentFixture.all(sheet, UpActionBarCustomView.class).get(0).getActionButton());

    // Success is judged from the friend's account: palm.jpg must appear in Island trip.
    ContentFixture.await("palm in Island trip for the friend", () -> friendSees(friendSession, "Island trip", "palm.jpg"));
    ContentFixture.await("the sheet closed", () -> !sheet.isShowing());
    friendSession.close();
  }

  @Test
  public void theViewerClosesWithAnErrorWithoutALink() {
    // ACTION_MAIN carries no URI, so the viewer has nothing to open and finishes during setup.
    PublicCollectionActivity viewer = Robolectric.buildActivity(PublicCollectionActivity.class,
        new Intent(Intent.ACTION_MAIN)).setup().get();
    assertTrue(viewer.isFinishing());
    assertTrue(ShadowToast.showedToast(viewer.getString(R.string.collections_loading_error)));
  }

  @Test
  public void aShareLinkWithoutACollectionOpensAsAWebPage() {
    // A share path with nothing after it names no collection, so the viewer falls back to a web
    // page.
    PublicCollectionActivity viewer = Robolectric.buildActivity(PublicCollectionActivity.class,
        new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.cloudapp.example/w/share/"))).setup().get();
    AppLauncher.Host.idle();
    assertTrue(ContentFixture.shownFragment(viewer) instanceof WebViewFragment);
  }

  @Test
  public void onlyWellFormedAddressesOtherThanTheOwnAreInvited() {
    MainActivity main = ContentFixture.startMain();
    // Built by hand; the token listener does nothing, because only the parsed lists are checked.
    ShareCollectionTokenizedTextView field = new ShareCollectionTokenizedTextView(main, null);
    field.initWithTokenListener(chips -> { });
    String own = com.valvavan.skydroid.settings.SkydroidSettings.getInstance().getAccountUsername();
    // Three entries: a valid address, a malformed one, and the account's own username.
    field.setText("ada@example.org, not-an-address, " + own);
    // commitDefault turns the typed text into tokens before the lists are read.
    field.commitDefault();

    assertEquals(Collections.singletonList("ada@example.org"), field.getInviteAddresses());
    assertEquals(Lists.newArrayList("not-an-address", own), field.getNonInviteRecipients());
    assertTrue(field.containsCurrentUser());
  }

  private static ViewCluster collection(Fragment collections, String name) {
    // Reads the adapter's items rather than its views, and returns null while the list or its
    // adapter isn't ready, so awaits keep polling.
    RecyclerView list = ContentFixture.list(collections);
    if (list != null && list.getAdapter() instanceof CondensedClusterAdapter) {
      CondensedClusterAdapter<?> adapter = (CondensedClusterAdapter<?>) list.getAdapter();
      for (int i = 0; i < adapter.getItemCount(); i++) {
        Object cluster = adapter.getItem(i);
        if (cluster instanceof ViewCluster && name.equals(((ViewCluster) cluster).getName())) {
          return (ViewCluster) cluster;
        }
      }
    }
    return null;
  }

  private static View row(MainActivity main, String name) {
    for (CollectionSelectionView row : ContentFixture.all(main.getWindow().getDecorView(), CollectionSelectionView.class)) {
      // contentEquals compares against whatever CharSequence the title holds, including a styled
      // one.
      if (name.contentEquals(((TextView) row.findViewById(R.id.collectionTitle)).getText())) {
        return row;
      }
    }
    return null;
  }

  /** Whether the named collection holds the file, as the session's account reads it. */
  private static boolean friendSees(ValvavanSession session, String collection, String file) {
    // Lists the account's collections, then reads the documents of the one with the given name and
    // compares their filename metadata; returns false when either is not found.
    try {
      for (ViewQueryResult view : ViewQuery.create(session).fetchDefault()) {
        if (collection.equals(view.getName())) {
          for (DocumentQueryResult doc : DocumentQuery.forView(view.getViewId()).withDefaultAttributes()
              .build(session).fetchDefault()) {
            if (file.equals(doc.getString(MetadataKey.FILENAME, null))) {
              return true;
            }
          }
        }
      }
      return false;
    } catch (UpError e) {
      // Rethrown unchecked so that the method can run inside an await condition.
      throw new UncheckedIOException(e);
    }
  }

  private static CollectionDetailsView details(Fragment collections) {
    // Searches the whole window from its root view, not just the tab's own view.
    View root = collections.getView().getRootView();
    for (View view : ContentFixture.allViews(root)) {
      if (view instanceof CollectionDetailsView) {
        return (CollectionDetailsView) view;
      }
    }
    throw new AssertionError("no details panel");
  }

  private static View target(View root, String title) {
    for (ShareTargetView view : ContentFixture.all(root, ShareTargetView.class)) {
      if (title.contentEquals(((TextView) view.findViewById(R.id.iconLabel)).getText())) {
        return view;
      }
    }
    throw new AssertionError("no share target " + title);
  }

  private static int itemsShown(Fragment fragment) {
    for (SectionAdapter section : ContentFixture.sections(fragment)) {
      if (section instanceof MosaicAdapter) {
        return ((MosaicAdapter) section).getDataArray().childrenCount();
      }
    }
    // -1 means no mosaic section has been set up yet, which no real count can equal.
    return -1;
  }

  private static int status(String url) {
    try {
      // Opens a fresh connection on each call and always disconnects. Only the status code is
      // read, so a 404 comes back as a value instead of an exception.
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      try {
        return connection.getResponseCode();
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // Wrapped unchecked so that status can be called inside await lambdas.
      throw new UncheckedIOException(e);
    }
  }

  /** A confirmed account with the given address, signed in on its own session. */
  private static ValvavanSession confirmedUser(String email) throws Exception {
    // A gateway of its own on the local cloud's endpoint, so this account signs in separately from
    // the app's session.
    UpGateway gateway = new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion(), "Local");
    ClientId client = ClientId.fromInt(4000);
    // A random 32-byte device id gives each friend account its own device.
    byte[] deviceBytes = new byte[32];
    new SecureRandom().nextBytes(deviceBytes);
    DeviceId device = DeviceId.fromBytes(deviceBytes, false);
    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail(email);
    info.setPassword("still-lake-42");
    info.setName("Ada", "Lovelace");
    // The sign-up callback does nothing; the account is confirmed through the mail read below.
    ValvavanSession.signUp(gateway, client, device, 1, info, (session, token) -> { });
    List<Cloud.Mail> mails = CLOUD.cloud.mailTo(email);
    // Takes the newest mail sent to the address; the token is the run of word characters after
    // confirm?token=.
    Matcher token = Pattern.compile("confirm\\?token=(\\w+)").matcher(mails.get(mails.size() - 1).body);
    // One assertion covers both finding the token and the cloud accepting it.
    assertTrue(token.find() && CLOUD.cloud.confirm(token.group(1)));
    // A fresh app-data directory keeps the friend's local state apart from that of the main
    // account.
    File appData = Files.createTempDirectory("friend-app-data").toFile();
    return ValvavanSession.signIn(gateway, ValvavanSession.IdentityProvider.VALVAVAN, email, "still-lake-42",
        client, device, 1, appData, null, null, null, true);
  }

  /** The names of the collections the session's account sees. */
  private static List<String> viewNames(ValvavanSession session) {
    // Thread-safe lists, because the loader's callbacks may run on another thread while this
    // method polls.
    List<String> names = new CopyOnWriteArrayList<>();
    List<Object> ends = new CopyOnWriteArrayList<>();
    ViewQuery.create(session).load(new QueryLoader<ViewQueryResult>() {
      @Override public void onResultsLoaded(LoaderController<ViewQueryResult> loader, List<ViewQueryResult> results,
          AbstractQuery.ResultDirection direction, boolean allLoaded) {
        for (ViewQueryResult view : results) {
          names.add(String.valueOf(view.getName()));
        }
        // Any entry in ends, whether from a full load, an end or an error, stops the wait below.
        if (allLoaded) ends.add(direction);
      }
      @Override public void onEnd(LoaderController<ViewQueryResult> loader, AbstractQuery.ResultDirection direction) {
        ends.add(direction);
      }
      @Override public void onError(LoaderController<ViewQueryResult> loader, UpError e) {
        ends.add(e);
      }
    }, AbstractQuery.ResultDirection.FORWARD, 50);
    // Waits up to 100 × 20 ms, about two seconds. On a timeout or an error it returns whatever
    // names arrived, which is why callers poll it inside await.
    for (int i = 0; i < 100 && ends.isEmpty(); i++) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    return names;
  }
}
