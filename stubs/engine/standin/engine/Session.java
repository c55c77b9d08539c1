/*
 * Stands in for the native session behind valvavan.ValvavanSession: the gateway it talks to
 * (the Cloud served at the endpoint), the client and device ids, sign-up, sign-in by password,
 * identity token or sign-in token (with two-factor and terms-of-service challenges), the account
 * token, start/stop/sign-out, and the "system object" that owns the task scheduler and the user
 * service. Results go back through ValvavanSession's @NativeCallback methods, in order, on the
 * session's own callback queue.
 */
package standin.engine;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.HashSet;

public final class Session {
  // SessionError.ErrorCode values.
  static final int NONE = 0, CREDENTIALS_REJECTED = 1, CREDENTIALS_MALFORMED = 2,
      SERVER_HTTP_ERROR = 6, OBSOLETE_API = 9, TWO_FACTOR_USER_CANCELED = 11,
      TWO_FACTOR_UNEXPECTED_CODE_FORMAT = 12, TWO_FACTOR_CODE_REJECTED = 13,
      TWO_FACTOR_CODE_EXPIRED = 14, ACCOUNT_NOT_CONFIRMED = 19, TOKEN_REFRESH_FAILED = 20,
      ACCOUNT_ALREADY_EXIST = 22, INVALID_PROMOTION_CODE = 33, ACCOUNT_DOES_NOT_EXIST = 34,
      ACCOUNT_ALREADY_CONFIRMED = 35, USER_MUST_ACCEPT_TOS = 36;
  static final String AUTH = "AUTH";

  // ValvavanSession.IdentityProvider values.
  static final int PROVIDER_VALVAVAN = 1;

  final String endpoint;
  final String serviceVersion;
  final int clientId;
  final byte[] deviceId;
  final int clientFlags;
  final Object javaSession;
  final Cloud cloud;
  final Dispatch.Serial callbacks = new Dispatch.Serial();

  private volatile long userId;
  volatile int instanceId;
  volatile boolean offline;
  volatile boolean started;
  volatile AccountTokenData token;
  volatile String fcmRegistrationId;
  String appDataPath;
  private SystemObject system;

  Session(String endpoint, String serviceVersion, int clientId, byte[] deviceId, int clientFlags,
      Object javaSession) {
    this.endpoint = endpoint;
    this.serviceVersion = serviceVersion;
    this.clientId = clientId;
    this.deviceId = deviceId == null ? new byte[0] : deviceId.clone();
    this.clientFlags = clientFlags;
    this.javaSession = javaSession;
    this.cloud = Cloud.at(endpoint);
  }

  public long userId() {
    return userId;
  }

  String deviceHex() {
    return Ids.hex(deviceId);
  }

  synchronized SystemObject system() {
    return system;
  }

  Scheduler scheduler() {
    SystemObject s = system();
    if (s == null) {
      throw new IllegalStateException("session has no system object");
    }
    return s.scheduler;
  }

  @Override
  public String toString() {
    return "Session{" + endpoint + ", client " + clientId + ", user " + userId + ", instance "
        + instanceId + (started ? ", started" : "") + (offline ? ", offline" : "") + "}";
  }

  // ---- the objects the natives hand out
  /** Native account token: access token, refresh token, user. */
  public static final class AccountTokenData {
    final String auth;
    final String refresh;
    final long userId;

    AccountTokenData(String auth, String refresh, long userId) {
      this.auth = auth;
      this.refresh = refresh;
      this.userId = userId;
    }

    byte[] serialise() {
      return ("AT1|" + userId + "|" + auth + "|" + refresh).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static AccountTokenData parse(byte[] data) {
      String[] parts = new String(data, java.nio.charset.StandardCharsets.UTF_8).split("\\|");
      if (parts.length != 4 || !parts[0].equals("AT1")) {
        return new AccountTokenData(null, null, 0);
      }
      try {
        return new AccountTokenData(parts[2], parts[3], Long.parseLong(parts[1]));
      } catch (NumberFormatException e) {
        return new AccountTokenData(null, null, 0);
      }
    }

    @Override
    public String toString() {
      return "AccountToken{user " + userId + "}";
    }
  }

  /** Native sign-in token, given at sign-up to sign in without the password. */
  public static final class SignInTokenData {
    final String token;

    SignInTokenData(String token) {
      this.token = token;
    }

    byte[] serialise() {
      return ("ST1|" + token).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static SignInTokenData parse(byte[] data) {
      String s = new String(data, java.nio.charset.StandardCharsets.UTF_8);
      return new SignInTokenData(s.startsWith("ST1|") ? s.substring(4) : null);
    }

    @Override
    public String toString() {
      return "SignInToken";
    }
  }

  /** The system object: per started session, owns the scheduler and the user service. */
  public static final class SystemObject {
    final Session session;
    final Scheduler scheduler;
    final String path;

    SystemObject(Session session, String path) {
      this.session = session;
      this.path = path;
      this.scheduler = new Scheduler(session);
    }

    @Override
    public String toString() {
      return "System{" + session + ", " + path + "}";
    }
  }

  public static final class UserServiceData {
    final Session session;

    UserServiceData(Session session) {
      this.session = session;
    }
  }

  // ---- callbacks into ValvavanSession
  private ClassLoader loader() {
    return javaSession.getClass().getClassLoader();
  }

  Object sessionError(int code, String message) {
    return Dispatch.construct(loader(), "valvavan.core.SessionError",
        new Class<?>[] {String.class, int.class, String.class}, AUTH, code, message);
  }

  private void callback(String name, Class<?>[] types, Object... args) {
    signInEnded(name);
    callbacks.execute(() -> Dispatch.call(javaSession, name, types, args));
  }

  private void callbackWithError(String name, int code, String message) {
    signInEnded(name);
    Class<?> errorType = Dispatch.type(loader(), "valvavan.core.SessionError");
    callbacks.execute(() -> Dispatch.call(javaSession, name, new Class<?>[] {errorType},
        sessionError(code, message)));
  }

  /** True from a sign-in request until its outcome is called back. */
  private volatile boolean signingIn;

  private void signInEnded(String callbackName) {
    if ("onSignInSucceeded".equals(callbackName) || "onSignInFailed".equals(callbackName)) {
      signingIn = false;
    }
  }

  /**
   * The end of the app's process: the session stops, and a sign-in still waiting for an answer
   * (a two-factor code, the terms) ends as a canceled one, so no thread of the ended process waits
   * on for it.
   */
  void endProcess() {
    stop();
    if (signingIn) {
      callbackWithError("onSignInFailed", TWO_FACTOR_USER_CANCELED, "the app's process ended");
    }
  }

  private boolean reachable(String failureCallback) {
    if (cloud == null) {
      callbackWithError(failureCallback, SERVER_HTTP_ERROR, "cannot reach " + endpoint);
      return false;
    }
    if (serviceVersion != null && !Cloud.API_VERSION.equals(serviceVersion)) {
      callbackWithError(failureCallback, OBSOLETE_API, "service version " + serviceVersion
          + " is not served; " + Cloud.API_VERSION + " is");
      return false;
    }
    return true;
  }

  // ---- password rules (codes of ValvavanSession.PasswordValidationResult)
  private static final Set<String> WEAK = new HashSet<>(Arrays.asList("password", "password1",
      "12345678", "123456789", "qwertyui", "qwerty123", "iloveyou", "letmein1", "11111111",
      "abcdefgh", "abc12345", "sunshine", "princess", "football", "baseball", "welcome1",
      "passw0rd", "trustno1"));

  static int validatePassword(String email, String password) {
    if (password == null || password.length() < 8) {
      return 1;
    }
    if (password.length() > 128) {
      return 2;
    }
    if (password.chars().allMatch(Character::isDigit)) {
      return 3;
    }
    String lower = password.toLowerCase(Locale.ROOT);
    String local = email == null ? "" : email.toLowerCase(Locale.ROOT).split("@")[0];
    if (WEAK.contains(lower) || (!local.isEmpty() && local.length() >= 4 && lower.contains(local))
        || lower.chars().distinct().count() <= 2) {
      return 4;
    }
    return 0;
  }

  void requestPasswordValidation(String email, String password, Object target) {
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onPasswordValidationFailed")) {
        return;
      }
      int code = validatePassword(email, password);
      callbacks.execute(() -> Dispatch.call(target, "onPasswordValidationResult",
          new Class<?>[] {int.class}, code));
    });
  }

  void requestResendConfirmation(SignInTokenData signInToken, String email) {
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onResendConfirmationEmailFailed")) {
        return;
      }
      Cloud.Account account = signInToken != null ? cloud.bySignInToken(signInToken.token)
          : cloud.byEmail(email);
      if (account == null) {
        callbackWithError("onResendConfirmationEmailFailed", ACCOUNT_DOES_NOT_EXIST, "no such account");
      } else if (account.confirmed) {
        callbackWithError("onResendConfirmationEmailFailed", ACCOUNT_ALREADY_CONFIRMED, "account already confirmed");
      } else {
        cloud.sendConfirmation(account);
        callback("onResendConfirmationEmailSucceeded", new Class<?>[0]);
      }
    });
  }

  // ---- sign-up
  void signUp(String email, String password, String first, String last, String affiliate,
      String promo) {
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onSignUpFailed")) {
        return;
      }
      if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
        callbackWithError("onSignUpFailed", CREDENTIALS_MALFORMED, "not an e-mail address");
        return;
      }
      int rule = validatePassword(email, password);
      if (rule != 0) {
        callbackWithError("onSignUpFailed", CREDENTIALS_MALFORMED, "password rejected (" + rule + ")");
        return;
      }
      finishSignUp(email, password, first, last, affiliate, promo, PROVIDER_VALVAVAN, null);
    });
  }

  void signUpWithIdentity(int provider, String identityToken, String affiliate, String promo) {
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onSignUpFailed")) {
        return;
      }
      if (identityToken == null || identityToken.isEmpty()) {
        callbackWithError("onSignUpFailed", CREDENTIALS_MALFORMED, "no identity token");
        return;
      }
      finishSignUp(null, null, null, null, affiliate, promo, provider, identityToken);
    });
  }

  private void finishSignUp(String email, String password, String first, String last,
      String affiliate, String promo, int provider, String identityToken) {
    Cloud.Account account;
    synchronized (cloud) {
      if (email != null && cloud.byEmail(email) != null
          || identityToken != null && cloud.byIdentity(provider, identityToken) != null) {
        callbackWithError("onSignUpFailed", ACCOUNT_ALREADY_EXIST, "account already exists");
        return;
      }
      if (promo != null && !promo.trim().isEmpty() && !cloud.isPromotion(promo)) {
        callbackWithError("onSignUpFailed", INVALID_PROMOTION_CODE, "unknown promotion code");
        return;
      }
      account = cloud.createAccount(email, password, first, last, affiliate, promo, provider,
          identityToken);
    }
    long handle = Handles.put(new SignInTokenData(cloud.newSignInToken(account)));
    callback("onSignUpSucceeded", new Class<?>[] {long.class}, handle);
  }

  // ---- sign-in
  void signIn(String email, String password) {
    signingIn = true;
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onSignInFailed")) {
        return;
      }
      Cloud.Account account = cloud.byEmail(email);
      if (account == null || !cloud.checkPassword(account, password)) {
        cloud.log(account == null ? 0 : account.userId, "wrong password");
        callbackWithError("onSignInFailed", CREDENTIALS_REJECTED, "e-mail or password is wrong");
        return;
      }
      new Flow(account).proceed();
    });
  }

  void signInWithIdentity(int provider, String identityToken) {
    signingIn = true;
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onSignInFailed")) {
        return;
      }
      Cloud.Account account = cloud.byIdentity(provider, identityToken);
      if (account == null) {
        callbackWithError("onSignInFailed", ACCOUNT_DOES_NOT_EXIST, "no account for this identity");
        return;
      }
      new Flow(account).proceed();
    });
  }

  void signInWithToken(SignInTokenData signInToken) {
    signingIn = true;
    Dispatch.WORKER.execute(() -> {
      if (!reachable("onSignInFailed")) {
        return;
      }
      Cloud.Account account = signInToken == null ? null : cloud.bySignInToken(signInToken.token);
      if (account == null) {
        callbackWithError("onSignInFailed", CREDENTIALS_REJECTED, "sign-in token rejected");
        return;
      }
      new Flow(account).proceed();
    });
  }

  /** One sign-in attempt after the credentials were accepted. */
  final class Flow {
    final Cloud.Account account;
    TwoFactorChallenge challenge;

    Flow(Cloud.Account account) {
      this.account = account;
    }

    void proceed() {
      if (!account.confirmed) {
        callbackWithError("onSignInFailed", ACCOUNT_NOT_CONFIRMED, "e-mail address not confirmed");
        return;
      }
      synchronized (cloud) {
        if (account.twoFactor && !account.trustedDevices.contains(deviceHex())) {
          if (challenge == null) {
            newChallenge();
          }
          return;
        }
        if (account.tosAccepted < cloud.tosVersion()) {
          long handle = Handles.put(new TermsChallenge(this));
          callback("onToSAcceptanceChallenge", new Class<?>[] {long.class}, handle);
          return;
        }
      }
      AccountTokenData issued = issue(account.userId);
      long handle = Handles.put(issued);
      callback("onTokenChanged", new Class<?>[] {long.class}, handle);
      callback("onSignInSucceeded", new Class<?>[0]);
    }

    void newChallenge() {
      challenge = new TwoFactorChallenge(this);
      cloud.mail(account.email, "Your sign-in code", "Your sign-in code is " + challenge.code + ".");
      sendChallenge();
    }

    void sendChallenge() {
      long handle = Handles.put(challenge);
      // TwoFactorAuthChallengeMethod.EMAIL (4), TwoFactorAuthChallengeReason.NEW_DEVICE (4): the
      // account asks for a code on each device it does not trust yet.
      callback("onTwoFactorChallenge", new Class<?>[] {int.class, int.class, long.class}, 4, 4, handle);
    }

    void fail(int code, String message) {
      Class<?> errorType = Dispatch.type(loader(), "valvavan.core.SessionError");
      long handle = Handles.put(new TwoFactorFailure(this));
      callbacks.execute(() -> Dispatch.call(javaSession, "onTwoFactorFailure",
          new Class<?>[] {errorType, long.class}, sessionError(code, message), handle));
    }
  }

  AccountTokenData issue(long user) {
    Cloud.Token t = cloud.issueToken(user, deviceHex());
    return new AccountTokenData(t.auth, t.refresh, user);
  }

  /** The native two-factor challenge (ValvavanSession.TwoFactorAuthChallenge). */
  public final class TwoFactorChallenge {
    final Flow flow;
    final String code;
    final long expiresAt = Cloud.now() + 10 * 60_000L;

    TwoFactorChallenge(Flow flow) {
      this.flow = flow;
      this.code = String.format(Locale.ROOT, "%06d", new java.security.SecureRandom().nextInt(1_000_000));
    }

    public void respond(String response) {
      Dispatch.WORKER.execute(() -> {
        String answer = response == null ? "" : response.trim();
        if (!answer.matches("\\d{6}")) {
          flow.fail(TWO_FACTOR_UNEXPECTED_CODE_FORMAT, "the code has six digits");
        } else if (Cloud.now() > expiresAt) {
          flow.fail(TWO_FACTOR_CODE_EXPIRED, "the code expired");
        } else if (!answer.equals(code) || flow.challenge != this) {
          flow.fail(TWO_FACTOR_CODE_REJECTED, "wrong code");
        } else {
          synchronized (cloud) {
            flow.account.trustedDevices.add(deviceHex());
          }
          flow.proceed();
        }
      });
    }

    public void disable(String disableCode) {
      Dispatch.WORKER.execute(() -> {
        synchronized (cloud) {
          if (disableCode == null || !disableCode.trim().equals(flow.account.twoFactorDisableCode)) {
            flow.fail(TWO_FACTOR_CODE_REJECTED, "wrong disable code");
            return;
          }
          flow.account.twoFactor = false;
          flow.account.twoFactorDisableCode = null;
        }
        flow.proceed();
      });
    }

    public void requestNew() {
      Dispatch.WORKER.execute(flow::newChallenge);
    }

    public void cancel() {
      Dispatch.WORKER.execute(() -> callbackWithError("onSignInFailed", TWO_FACTOR_USER_CANCELED,
          "two-factor sign-in canceled"));
    }
  }

  /** The native two-factor failure (ValvavanSession.TwoFactorAuthFailure). */
  public final class TwoFactorFailure {
    final Flow flow;

    TwoFactorFailure(Flow flow) {
      this.flow = flow;
    }

    public void continueWithExisting() {
      Dispatch.WORKER.execute(flow::sendChallenge);
    }

    public void requestNew() {
      Dispatch.WORKER.execute(flow::newChallenge);
    }

    public void cancel() {
      Dispatch.WORKER.execute(() -> callbackWithError("onSignInFailed", TWO_FACTOR_USER_CANCELED,
          "two-factor sign-in canceled"));
    }
  }

  /** The native terms-of-service challenge (ValvavanSession.ToSAcceptanceChallenge). */
  public final class TermsChallenge {
    final Flow flow;

    TermsChallenge(Flow flow) {
      this.flow = flow;
    }

    public void accept() {
      Dispatch.WORKER.execute(() -> {
        synchronized (cloud) {
          flow.account.tosAccepted = cloud.tosVersion();
        }
        flow.proceed();
      });
    }

    public void decline() {
      Dispatch.WORKER.execute(() -> callbackWithError("onSignInFailed", USER_MUST_ACCEPT_TOS,
          "the terms of service were declined"));
    }
  }

  // ---- running session
  /** nStart: the token must be live on the cloud. Returns an error message, or null. */
  String start(AccountTokenData accountToken) {
    if (cloud == null) {
      return "cannot reach " + endpoint;
    }
    if (accountToken == null || accountToken.userId == 0
        || !cloud.isValid(accountToken.auth, accountToken.refresh, accountToken.userId)) {
      return "account token rejected";
    }
    Cloud.Account account = cloud.account(accountToken.userId);
    this.token = accountToken;
    this.userId = account.userId;
    this.instanceId = cloud.instanceFor(account, deviceHex());
    this.started = true;
    callback("onSessionStarted", new Class<?>[0]);
    SystemObject s = system();
    if (s != null) {
      s.scheduler.kick();
    }
    return null;
  }

  synchronized SystemObject createSystem(String path) {
    if (!started) {
      return null;
    }
    if (system == null) {
      system = new SystemObject(this, path);
    }
    appDataPath = path;
    return system;
  }

  void stop() {
    started = false;
  }

  void setOffline(boolean value) {
    offline = value;
    SystemObject s = system();
    if (!value && s != null) {
      s.scheduler.kick();
    }
  }

  void signOut() {
    AccountTokenData current = token;
    callback("onSignOutBegan", new Class<?>[0]);
    Dispatch.WORKER.execute(() -> {
      SystemObject s = system();
      if (s != null) {
        s.scheduler.cancelAll();
      }
      if (cloud != null && current != null) {
        cloud.revoke(current.refresh);
      }
      started = false;
      token = null;
      callback("onSignOutEnded", new Class<?>[0]);
    });
  }

  void requestTokenRefresh() {
    Dispatch.WORKER.execute(() -> {
      AccountTokenData current = token;
      Cloud.Token fresh = cloud == null || current == null ? null : cloud.refresh(current.refresh);
      if (fresh == null) {
        callbackWithError("onTokenRefreshFailed", TOKEN_REFRESH_FAILED, "the account token was revoked");
        return;
      }
      AccountTokenData next = new AccountTokenData(fresh.auth, fresh.refresh, fresh.userId);
      token = next;
      long handle = Handles.put(next);
      callback("onTokenChanged", new Class<?>[] {long.class}, handle);
    });
  }

  // ---- user service (valvavan.UserService)
  /** The account data is fetched from the cloud on the first refresh (or privacy update). */
  private volatile boolean accountFetched;

  Object userData() {
    long user = userId;
    Cloud.Account a = cloud == null ? null : cloud.account(user);
    if (a == null || !accountFetched) {
      return null;
    }
    ClassLoader loader = loader();
    Object data = Dispatch.construct(loader, "valvavan.UserData", new Class<?>[] {long.class}, user);
    long accountSize = 0;
    boolean shared = false;
    synchronized (cloud) {
      for (Cloud.Document d : cloud.documents.values()) {
        if (!d.deleted && d.ownerId == user) {
          accountSize += d.head().payload == null ? 0 : d.head().payload.length();
        }
      }
      for (Cloud.View v : cloud.viewsOf(user)) {
        shared |= v.members.size() > 1 || v.isPublic;
      }
    }
    Dispatch.call(data, "setUserInfo", new Class<?>[] {String.class, String.class, String.class, long.class},
        a.email, a.firstName, a.lastName, Cloud.now());
    Dispatch.call(data, "setUserStateInfo", new Class<?>[] {String.class, boolean.class},
        Ids.sha256("analytics:" + a.userId).substring(0, 32), shared);
    Dispatch.call(data, "setUserBillingInfo", new Class<?>[] {long.class, long.class, boolean.class, long.class},
        a.promotionEnd, 0L, a.promotionEnd == 0, accountSize);
    Dispatch.call(data, "setPrivacySettings", new Class<?>[] {boolean.class, boolean.class, long.class},
        a.analyticsOptIn, a.marketingOptIn, a.privacyReviewedAt);
    return data;
  }

  void setPrivacy(boolean analytics, boolean marketing, Object service) {
    Dispatch.WORKER.execute(() -> {
      Cloud.Account a = cloud == null ? null : cloud.account(userId);
      ClassLoader loader = loader();
      Class<?> errorType = Dispatch.type(loader, "valvavan.core.UpError");
      Object error = null;
      if (a == null) {
        error = Dispatch.construct(loader, "valvavan.core.UpError",
            new Class<?>[] {String.class, long.class, String.class}, AUTH, (long) CREDENTIALS_REJECTED,
            "not signed in");
      } else {
        synchronized (cloud) {
          a.analyticsOptIn = analytics;
          a.marketingOptIn = marketing;
          a.privacyReviewedAt = Cloud.now();
          cloud.changed();
        }
        accountFetched = true;
      }
      Object result = error;
      callbacks.execute(() -> Dispatch.call(service, "onSetUserAccountPrivacySetting",
          new Class<?>[] {errorType}, result));
    });
  }

  void refreshUserAccount(Object service) {
    accountFetched = true;
    callbacks.execute(() -> Dispatch.call(service, "onUserAccountRefreshed", new Class<?>[0]));
  }
}
