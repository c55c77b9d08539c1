/*
 * Stands in for the natives of valvavan.ValvavanSession (see Session): session creation against
 * the gateway endpoint, sign-up, sign-in, start/stop/sign-out, ids, the system object with its
 * scheduler and user service, password validation and confirmation e-mails.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import valvavan.ValvavanSession;

/**
 * Each native resolves its Session through Handles and forwards the call, registering system
 * objects, schedulers and user services as new handles. Creating a system object, or starting with
 * a problem reported, throws the app's checked UpError, built reflectively with code
 * CREDENTIALS_REJECTED; upError never returns normally, because sneaky rethrows the error
 * unchecked. Device ids are returned as clones.
 */
@Implements(ValvavanSession.class)
public class ShadowValvavanSession {
  static Session session(long handle) {
    return Handles.get(handle, Session.class);
  }

  /** Throws the app's UpError (checked) from a native, as the engine does. */
  static RuntimeException upError(ClassLoader loader, long code, String message) {
    Object error = Dispatch.construct(loader, "valvavan.core.UpError",
        new Class<?>[] {String.class, long.class, String.class}, Session.AUTH, code, message);
    ShadowValvavanSession.<RuntimeException>sneaky((Throwable) error);
    return null;
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void sneaky(Throwable t) throws T {
    throw (T) t;
  }

  @Implementation
  protected static long nCreate(String endPoint, String serviceVersion, int clientId,
      byte[] deviceId, int clientFlags, ValvavanSession session) {
    return Handles.put(new Session(endPoint, serviceVersion, clientId, deviceId, clientFlags, session));
  }

  @Implementation
  protected static long nCreateSystemObject(long handle, String appDataPath) {
    Session s = session(handle);
    Session.SystemObject system = s.createSystem(appDataPath);
    if (system == null) {
      throw upError(s.javaSession.getClass().getClassLoader(), Session.CREDENTIALS_REJECTED,
          "session not started");
    }
    return Handles.put(system);
  }

  @Implementation
  protected static void nSignIn(long handle, String email, String password) {
    session(handle).signIn(email, password);
  }

  @Implementation
  protected static void nSignInWithIdentity(long handle, int provider, String token) {
    session(handle).signInWithIdentity(provider, token);
  }

  @Implementation
  protected static void nSignInWithToken(long handle, long signInToken) {
    session(handle).signInWithToken(Handles.find(signInToken, Session.SignInTokenData.class));
  }

  @Implementation
  protected static void nSignUp(long handle, String email, String password, String firstName,
      String lastName, String affiliateCode, String promoCode) {
    session(handle).signUp(email, password, firstName, lastName, affiliateCode, promoCode);
  }

  @Implementation
  protected static void nSignUpWithIdentity(long handle, int provider, String token,
      String affiliateCode, String promoCode) {
    session(handle).signUpWithIdentity(provider, token, affiliateCode, promoCode);
  }

  @Implementation
  protected static void nStart(long handle, long accountToken) {
    Session s = session(handle);
    String problem = s.start(Handles.find(accountToken, Session.AccountTokenData.class));
    if (problem != null) {
      throw upError(s.javaSession.getClass().getClassLoader(), Session.CREDENTIALS_REJECTED, problem);
    }
  }

  @Implementation protected static void nStop(long handle) { session(handle).stop(); }
  @Implementation protected static void nSignOut(long handle) { session(handle).signOut(); }
  @Implementation protected static int nGetClientId(long handle) { return session(handle).clientId; }
  @Implementation protected static byte[] nGetDeviceId(long handle) { return session(handle).deviceId.clone(); }
  @Implementation protected static long nGetUserId(long handle) { return session(handle).userId(); }
  @Implementation protected static int nGetInstanceId(long handle) { return session(handle).instanceId; }
  @Implementation protected static void nSetOffline(long handle, boolean offline) { session(handle).setOffline(offline); }
  @Implementation protected static void nSetFcmRegistrationId(long handle, String id) { session(handle).fcmRegistrationId = id; }
  @Implementation protected static void nRequestAccountTokenRefresh(long handle) { session(handle).requestTokenRefresh(); }

  @Implementation
  protected static long nGetScheduler(long systemHandle) {
    return Handles.put(Handles.get(systemHandle, Session.SystemObject.class).scheduler);
  }

  @Implementation
  protected static void nFlushCaches(long systemHandle) {
    // The stand-in engine keeps no local caches: queries read the cloud model directly.
    Handles.get(systemHandle, Session.SystemObject.class);
  }

  @Implementation
  protected static long nGetUserService(long systemHandle) {
    return Handles.put(new Session.UserServiceData(Handles.get(systemHandle, Session.SystemObject.class).session));
  }

  @Implementation
  protected static void nRequestPasswordValidation(long handle, String email, String password,
      ValvavanSession target) {
    session(handle).requestPasswordValidation(email, password, target);
  }

  @Implementation
  protected static void nRequestResendConfirmationEmail(long handle, long signInToken, String email,
      ValvavanSession target) {
    session(handle).requestResendConfirmation(Handles.find(signInToken, Session.SignInTokenData.class), email);
  }
}
