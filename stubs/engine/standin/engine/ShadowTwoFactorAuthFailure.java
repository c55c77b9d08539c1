/*
 * Stands in for the natives of valvavan.ValvavanSession.TwoFactorAuthFailure: after a rejected
 * code, retry the same challenge, ask for a new code or cancel.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.ValvavanSession$TwoFactorAuthFailure")
public class ShadowTwoFactorAuthFailure {
  private static Session.TwoFactorFailure failure(long handle) {
    return Handles.get(handle, Session.TwoFactorFailure.class);
  }

  @Implementation protected static void nCancel(long handle) { failure(handle).cancel(); }
  @Implementation protected static void nContinueWithExistingChallenge(long handle) { failure(handle).continueWithExisting(); }
  @Implementation protected static void nRequestNewChallenge(long handle) { failure(handle).requestNew(); }
}
