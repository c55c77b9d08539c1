package com.valvavan.skydroid.data;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ContentResolver;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.music.MediaPlaybackService;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.settings.SkydroidSettings;
import com.valvavan.skydroid.worker.SkydroidExecutors;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.engine.Cloud;
import standin.engine.LocalCloud;
import valvavan.ClientId;
import valvavan.DeviceId;
import valvavan.SignUpUserInfo;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.queries.MetadataKey;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;
import valvavan.views.ViewQuery;
import valvavan.views.ViewQueryResult;
import valvavan.views.ViewType;

/**
 * What the content-tab tests share: a signed-in account of the engine stand-in's local cloud (its
 * stored token resumes the session, as at an app start), uploads through the app's own
 * operations manager, the main screen and its tabs.
 */
public final class ContentFixture {

  private static final LocalCloud CLOUD = LocalCloud.shared();
  private static final AtomicInteger USERS = new AtomicInteger();
  private static final String PASSWORD = "amber-field-42";

  private ContentFixture() {
  }

  /**
   * A new confirmed account of the local cloud, signed in once; its gateway, account token and
   * home view stay in the app's settings, as a sign-in leaves them, so the app resumes it.
   */
  public static void signedInAccount() throws Exception {
    // A device has an ANDROID_ID, which the app's device id is made from; Robolectric's has none.
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
      Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "6a2b4c6d8e0f1a3b");
    }
    UpGateway gateway = new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion(), "Local");
    String email = "content" + USERS.incrementAndGet() + System.nanoTime() + "@example.org";
    ClientId client = ClientId.fromInt(2000);
    byte[] deviceBytes = new byte[32];
    new SecureRandom().nextBytes(deviceBytes);
    DeviceId device = DeviceId.fromBytes(deviceBytes, false);

    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail(email);
    info.setPassword(PASSWORD);
    info.setName("Ada", "Lovelace");
    ValvavanSession.signUp(gateway, client, device, 1, info, (session, token) -> { });
    List<Cloud.Mail> mails = CLOUD.cloud.mailTo(email);
    Matcher link = Pattern.compile("confirm\\?token=(\\w+)").matcher(mails.get(mails.size() - 1).body);
    if (!link.find() || !CLOUD.cloud.confirm(link.group(1))) {
      throw new AssertionError("no confirmation for " + email);
    }

    ValvavanSession session = ValvavanSession.signIn(gateway, ValvavanSession.IdentityProvider.VALVAVAN,
        email, PASSWORD, client, device, 1, Files.createTempDirectory("app-data").toFile(),
        null, null, null, true);
    SkydroidSettings.getInstance().setGateway(gateway);
    SkydroidSettings.getInstance().setAccountToken(session.getAccountToken());
    for (ViewQueryResult view : ViewQuery.create(session).fetchDefault()) {
      if (view.getType() == ViewType.HOME) {
        SkydroidSettings.getInstance().setHomeViewId(view.getViewId());
      }
    }
    // A returning user: privacy settings reviewed and the welcome screen seen, so no onboarding
    // covers the tabs.
    session.getUserService().setUserAccountPrivacySettings(false, false).subscribe((data, error) -> { });
    SkydroidSettings.getInstance().resetWelcomeScreen();
    session.stop();
  }

  /** Closes the app's session, so the next test starts signed out of this account. */
  public static void closeSession() {
    // Background lookups still running (a pager's revision history, say) finish with this session,
    // not with the next test's.
    ThreadPoolExecutor background = (ThreadPoolExecutor) SkydroidExecutors.getBackgroundExecutor();
    await("the background work", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
    AppLauncher.Host.idle();
    SkydroidValvavan.closeSession();
  }

  /** Uploads the file to the home view through the app's operations manager and waits for it. */
  public static void upload(File file, Map<MetadataKey, Object> extraMetadata) throws Exception {
    upload(file, extraMetadata, 7);
  }

  /** An upload in the given upload group; each group is an activity of its own in the feed. */
  public static void upload(File file, Map<MetadataKey, Object> extraMetadata, int group) throws Exception {
    Map<MetadataKey, Object> metadata = new java.util.HashMap<>();
    metadata.put(MetadataKey.FILENAME, file.getName());
    if (extraMetadata != null) {
      metadata.putAll(extraMetadata);
    }
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      ActivityContext.Upload context = valvavan.getActivityContextFactory().createUpload(
          ActivityContext.FileCategory.FILE, UploadGroupId.fromInt(group), UploadType.BACKGROUND,
          ImportSourceType.MANUAL, 1, file.length(), true, false);
      try {
        valvavan.getOperationsManager().uploadFile(file, metadata, false, context).awaitCompletion(20000);
      } catch (Exception e) {
        throw new AssertionError("upload of " + file, e);
      }
      return null;
    });
  }

  /** Creates an empty collection through the app's operations manager and waits for it. */
  public static void createCollection(String name) throws Exception {
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      try {
        valvavan.getOperationsManager().createView(name, valvavan.getActivityContextFactory()
            .createContext(ActivityContext.FileCategory.FILE)).awaitCompletion(20000);
      } catch (Exception e) {
        throw new AssertionError("creating " + name, e);
      }
      return null;
    });
  }

  public static File jpeg(String name, int width, int height) throws Exception {
    File file = new File(Files.createTempDirectory("photos").toFile(), name);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, 0x336699);
    ImageIO.write(image, "jpg", file);
    return file;
  }

  public static File file(String name, String content) throws Exception {
    File file = new File(Files.createTempDirectory("files").toFile(), name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(content.getBytes("UTF-8"));
    }
    return file;
  }

  /** Starts the main screen as the launcher does, for the stored account. */
  public static MainActivity startMain() {
    bindablePlaybackService();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppLauncher.Host.idle();
    return main;
  }

  /**
   * What the device does for bindService: runs the app's playback service and hands its binder
   * to the screens that bind it (Robolectric delivers none on its own).
   */
  public static void bindablePlaybackService() {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = MediaPlaybackService.createIntent(app);
    MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, intent).create().get();
    playback = service;
    Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        intent, new ComponentName(app, MediaPlaybackService.class), service.onBind(intent));
  }

  private static MediaPlaybackService playback;

  /**
   * What the device does for startService: hands the start requests the app made since the last
   * call to the running playback service (Robolectric only records them).
   */
  public static void deliverPlaybackCommands() {
    Application app = RuntimeEnvironment.getApplication();
    for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent() != null
          && MediaPlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
        playback.onStartCommand(intent, 0, 1);
      }
    }
    AppLauncher.Host.idle();
  }

  /** The playback service's binder, as the screens that bind it get it. */
  public static MediaPlaybackService.MediaPlaybackManager player() {
    return (MediaPlaybackService.MediaPlaybackManager) playback.onBind(
        MediaPlaybackService.createIntent(RuntimeEnvironment.getApplication()));
  }

  /** Taps the bottom-bar tab and returns the fragment it shows. */
  public static Fragment openTab(MainActivity main, int tabId) {
    main.getBottomBar().selectTabWithId(tabId);
    AppLauncher.Host.idle();
    return shownFragment(main);
  }

  public static Fragment shownFragment(Activity activity) {
    Fragment shown = null;
    for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
      if (f != null && f.isVisible()) {
        shown = f;
      }
    }
    return shown;
  }

  /**
   * Runs the main looper until the condition holds. The engine reports on its own threads in real
   * time, while the looper's clock is Robolectric's, so each round also waits 50 ms of real time.
   */
  public static void await(String what, BooleanSupplier condition) {
    for (int i = 0; i < 600; i++) {
      AppLauncher.Host.idle();
      if (condition.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out waiting for " + what);
  }

  /** What the fragment's list shows, for a failure message. */
  public static String describe(Fragment fragment) {
    RecyclerView list = list(fragment);
    if (list == null) {
      return "no list shown";
    }
    RecyclerView.Adapter adapter = list.getAdapter();
    StringBuilder sb = new StringBuilder(adapter == null ? "no adapter" : adapter.getClass().getSimpleName()
        + " with " + adapter.getItemCount() + " rows, " + list.getChildCount() + " laid out in "
        + list.getWidth() + "x" + list.getHeight()
        + (list.getChildCount() > 0 ? " first " + list.getChildAt(0).getClass().getSimpleName() : ""));
    for (SectionAdapter section : sections(fragment)) {
      sb.append("; ").append(section.getClass().getSimpleName()).append(' ').append(section.getSectionTitle())
          .append(" (").append(section.getItemCount()).append(')');
      if (section instanceof com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter) {
        sb.append(" data ").append(((com.valvavan.skydroid.ui.adapters.AbstractDataArrayAdapter) section).getDataArray().getChildren());
      }
    }
    return sb.toString();
  }

  /** The list the fragment shows. */
  public static RecyclerView list(Fragment fragment) {
    return find(fragment.getView(), RecyclerView.class);
  }

  /** The sections of the sticky-header list the fragment shows (empty for other adapters). */
  public static List<SectionAdapter> sections(Fragment fragment) {
    RecyclerView list = list(fragment);
    if (list != null && list.getAdapter() instanceof StickyHeaderAdapter) {
      return new ArrayList<>(((StickyHeaderAdapter) list.getAdapter()).getSections());
    }
    return new ArrayList<>();
  }

  /** Long-presses the tile of the named photo in the mosaic, as a user starts selecting. */
  public static void longPressTile(Fragment fragment, String filenameNoExtension) {
    for (View tile : all(fragment.getView(), com.valvavan.skydroid.mosaic.view.MosaicRowItemView.class)) {
      Object item = tile.getTag(com.valvavan.skydroid.R.id.listItemImage);
      if (item instanceof DocumentItem
          && filenameNoExtension.equals(((DocumentItem) item).getFilenameNoExtension())) {
        tile.findViewById(com.valvavan.skydroid.R.id.listItemImage).performLongClick();
        AppLauncher.Host.idle();
        return;
      }
    }
    throw new AssertionError("no tile for " + filenameNoExtension);
  }

  /** Taps the confirm button of the confirmation dialog the activity shows. */
  public static void confirmDialog(FragmentActivity activity) {
    AppLauncher.Host.idle();
    android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
        activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialogFragment");
    if (dialog == null) {
      throw new AssertionError("no confirmation dialog");
    }
    dialog.getDialog().findViewById(com.valvavan.skydroid.R.id.button_positive).performClick();
    AppLauncher.Host.idle();
  }

  /**
   * Taps the view as a finger does: a press and a release at its centre, sent through its
   * window's root view, so whichever view takes touches there gets them.
   */
  public static void tap(View view) {
    tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
  }

  /**
   * Taps the button of the multi-select bar the activity shows, as a user picks an action: once
   * the bar has slid in and the button is wholly on screen.
   */
  public static void tapSelectionAction(Activity activity, int buttonId) {
    await("the multi-select bar's button on screen", () -> selectionAction(activity, buttonId) != null);
    tap(selectionAction(activity, buttonId));
  }

  private static View selectionAction(Activity activity, int buttonId) {
    for (com.valvavan.skydroid.ui.view.UpContextualButtonBarView bar
        : all(activity.getWindow().getDecorView(), com.valvavan.skydroid.ui.view.UpContextualButtonBarView.class)) {
      View button = bar.findViewById(buttonId);
      if (bar.isShowing() && button.isShown() && whollyOnScreen(button)) {
        return button;
      }
    }
    return null;
  }

  /** Scrolls the view onto the screen and taps it once it is wholly there, as a user does. */
  public static void tapOnScreen(View view) {
    view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
    await("the view wholly on screen", () -> whollyOnScreen(view));
    tap(view);
  }

  /** Whether the whole of the view is inside its window and the views that hold it. */
  public static boolean whollyOnScreen(View view) {
    android.graphics.Rect shown = new android.graphics.Rect();
    return view.isShown() && view.getGlobalVisibleRect(shown)
        && shown.width() == view.getWidth() && shown.height() == view.getHeight();
  }

  /** Taps the view at the point (x, y) of its own area. */
  public static void tapAt(View view, float viewX, float viewY) {
    if (view.getWidth() == 0 || view.getHeight() == 0) {
      throw new AssertionError("not laid out: " + view);
    }
    int[] at = new int[2];
    view.getLocationInWindow(at);
    float x = at[0] + viewX;
    float y = at[1] + viewY;
    long now = android.os.SystemClock.uptimeMillis();
    View root = view.getRootView();
    android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
    root.dispatchTouchEvent(down);
    android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
    root.dispatchTouchEvent(up);
    down.recycle();
    up.recycle();
    AppLauncher.Host.idle();
  }

  /** Every shown view of the type under the given view. */
  public static <V extends View> List<V> all(View view, Class<V> type) {
    List<V> found = new ArrayList<>();
    collect(view, type, found);
    return found;
  }

  private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
    if (view == null || !view.isShown()) {
      return;
    }
    if (type.isInstance(view)) {
      found.add(type.cast(view));
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collect(group.getChildAt(i), type, found);
      }
    }
  }

  /** Every view under the given view, shown or not. */
  public static List<View> allViews(View view) {
    List<View> found = new ArrayList<>();
    found.add(view);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        found.addAll(allViews(group.getChildAt(i)));
      }
    }
    return found;
  }

  /** The names of the cluster's documents, once its query has loaded them. */
  public static List<String> documentNames(Cluster cluster) {
    cluster.subscribe(null);
    await("the documents of " + cluster.getName(), cluster::hasLoadedChildren);
    List<String> names = new ArrayList<>();
    for (Object child : cluster.getChildren()) {
      names.add(((DocumentItem) child).getFilenameNoExtension());
    }
    cluster.closeSubscription();
    return names;
  }

  private static <V extends View> V find(View view, Class<V> type) {
    if (type.isInstance(view) && view.isShown()) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        V found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
