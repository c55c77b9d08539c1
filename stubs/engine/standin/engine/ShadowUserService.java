/*
 * Stands in for the natives of valvavan.UserService: the signed-in user's account data (names,
 * e-mail, storage used, promotion, sharing, privacy choices) and privacy-setting updates.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import valvavan.UserData;
import valvavan.UserService;

@Implements(UserService.class)
public class ShadowUserService {
  private static Session session(long handle) {
    return Handles.get(handle, Session.UserServiceData.class).session;
  }

  @Implementation
  protected static void nRequestUserAccountRefresh(long handle, UserService service) {
    session(handle).refreshUserAccount(service);
  }

  @Implementation
  protected static UserData nGetUserAccount(long handle) {
    return (UserData) session(handle).userData();
  }

  @Implementation
  protected static void nRequestSetUserAccountPrivacySettings(long handle, boolean analytics,
      boolean marketing, UserService service) {
    session(handle).setPrivacy(analytics, marketing, service);
  }
}
