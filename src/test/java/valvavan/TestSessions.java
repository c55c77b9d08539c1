/*
 * Creates a new account in the LocalCloud, confirms it by passing the mailed token straight to the
 * cloud instead of opening the link over HTTP, and returns a signed-in ValvavanSession to tests in
 * other packages. Each call builds its own gateway, a random 32-byte device id and a new temporary
 * app-data directory, and draws a distinct core<n> address from USERS. await polls a list filled
 * by callbacks for up to about 10 s.
 */
package valvavan;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import standin.engine.Cloud;
import standin.engine.LocalCloud;

/** Signs a new, confirmed user into the engine stand-in's local cloud through ValvavanSession. */
public final class TestSessions {
  private static final LocalCloud CLOUD = LocalCloud.shared();
  private static final AtomicInteger USERS = new AtomicInteger();
  private static final String PASSWORD = "quiet-meadow-7";

  private TestSessions() {
  }

  public static ValvavanSession newConfirmedUser() throws Exception {
    UpGateway gateway = new UpGateway(CLOUD.endpoint(), CLOUD.serviceVersion(), "Local");
    ClientId client = ClientId.fromInt(3000);
    byte[] deviceBytes = new byte[32];
    new SecureRandom().nextBytes(deviceBytes);
    DeviceId device = DeviceId.fromBytes(deviceBytes, false);

    // incrementAndGet numbers the addresses core1, core2, … so repeated calls never reuse one in
    // the cloud.
    String email = "core" + USERS.incrementAndGet() + "@example.org";
    SignUpUserInfo info = new SignUpUserInfo(null);
    info.setIdentityProvider(ValvavanSession.IdentityProvider.VALVAVAN);
    info.setEmail(email);
    info.setPassword(PASSWORD);
    info.setName("Grace", "Hopper");
    ValvavanSession.signUp(gateway, client, device, 1, info, (session, token) -> { });

    List<Cloud.Mail> mails = CLOUD.cloud.mailTo(email);
    Matcher token = Pattern.compile("confirm\\?token=(\\w+)").matcher(mails.get(mails.size() - 1).body);
    // Only the token captured from the last mail goes to Cloud.confirm; a missing link or a
    // refused token fails with AssertionError.
    if (!token.find() || !CLOUD.cloud.confirm(token.group(1))) {
      throw new AssertionError("no confirmation for " + email);
    }

    File appData = Files.createTempDirectory("core-app-data").toFile();
    return ValvavanSession.signIn(gateway, ValvavanSession.IdentityProvider.VALVAVAN, email,
        PASSWORD, client, device, 1, appData, null, null, null, true);
  }

  /** Polls until the list holds count items (the engine reports on its own threads). */
  public static <T> T await(List<T> items, int count) throws InterruptedException {
    for (int i = 0; i < 200 && items.size() < count; i++) {
      Thread.sleep(50);
    }
    if (items.size() < count) {
      throw new AssertionError("waited for " + count + ", got " + items.size());
    }
    // count 2 returns items.get(1), the second item reported.
    return items.get(count - 1);
  }
}
