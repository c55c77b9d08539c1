package com.valvavan.skydroid.data;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.valvavan.skydroid.MainActivity;
import com.valvavan.skydroid.auth.SkydroidValvavan;
import com.valvavan.skydroid.host.AppLauncher;
import com.valvavan.skydroid.recycler.SectionAdapter;
import com.valvavan.skydroid.recycler.StickyHeaderAdapter;
import com.valvavan.skydroid.settings.SkydroidSettings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;

import standin.engine.LocalCloud;
import valvavan.UpGateway;
import valvavan.ValvavanSession;
import valvavan.activityfeed.ActivityContext;
import valvavan.hapi.queries.MetadataKey;
import valvavan.upload.ImportSourceType;
import valvavan.upload.UploadGroupId;
import valvavan.upload.UploadType;

/**
 * What the content-tab tests share: a signed-in account of the engine stand-in's local cloud (its
 * stored token resumes the session, as at an app start), uploads through the app's own
 * operations manager, the main screen and its tabs.
 */
public final class ContentFixture {

  private static final LocalCloud CLOUD = LocalCloud.shared();

  private ContentFixture() {
  }

  /** A new confirmed account whose token the app keeps, so the next start resumes it. */
  public static void signedInAccount() throws Exception {
    ValvavanSession session = valvavan.TestSessions.newConfirmedUser();
    SkydroidSettings.getInstance().setGateway(new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion()));
    SkydroidSettings.getInstance().setAccountToken(session.getAccountToken());
    session.close();
  }

  /** Closes the app's session, so the next test starts signed out of this account. */
  public static void closeSession() {
    SkydroidValvavan.closeSession();
  }

  /** Uploads the file to the home view through the app's operations manager and waits for it. */
  public static void upload(File file, Map<MetadataKey, Object> metadata) throws Exception {
    SkydroidValvavan.doWithSessionOrThrow((valvavan, args) -> {
      ActivityContext.Upload context = valvavan.getActivityContextFactory().createUpload(
          ActivityContext.FileCategory.FILE, UploadGroupId.fromInt(7), UploadType.BACKGROUND,
          ImportSourceType.MANUAL, 1, file.length(), true, false);
      try {
        valvavan.getOperationsManager().uploadFile(file, metadata, false, context).awaitCompletion(20000);
      } catch (Exception e) {
        throw new AssertionError("upload of " + file, e);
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
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    AppLauncher.Host.idle();
    return main;
  }

  /** Taps the bottom-bar tab and returns the fragment it shows. */
  public static Fragment openTab(MainActivity main, int tabId) {
    main.purgeCaches().selectTabWithId(tabId);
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

  /** Runs the main looper until the condition holds (the engine reports on its own threads). */
  public static void await(String what, BooleanSupplier condition) {
    for (int i = 0; i < 150; i++) {
      AppLauncher.Host.idle();
      if (condition.getAsBoolean()) {
        return;
      }
    }
    throw new AssertionError("timed out waiting for " + what);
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
