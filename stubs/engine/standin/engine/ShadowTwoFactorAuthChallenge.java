/*
 * Stands in for the natives of valvavan.ValvavanSession.TwoFactorAuthChallenge: answering the
 * e-mailed sign-in code, disabling two-factor sign-in, asking for a new code, canceling.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.ValvavanSession$TwoFactorAuthChallenge")
public class ShadowTwoFactorAuthChallenge {
  private static Session.TwoFactorChallenge challenge(long handle) {
    return Handles.get(handle, Session.TwoFactorChallenge.class);
  }

  @Implementation protected static void nCancel(long handle) { challenge(handle).cancel(); }
  @Implementation protected static void nContinueWithReponse(long handle, String response) { challenge(handle).respond(response); }
  @Implementation protected static void nDisable(long handle, String code) { challenge(handle).disable(code); }
  @Implementation protected static void nRequestNewChallenge(long handle) { challenge(handle).requestNew(); }
}
