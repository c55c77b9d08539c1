/*
 * Stands in for the natives of valvavan.ValvavanSession.ToSAcceptanceChallenge: accepting or
 * declining updated terms of service during sign-in.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.ValvavanSession$ToSAcceptanceChallenge")
public class ShadowToSAcceptanceChallenge {
  @Implementation protected static void nAccept(long handle) { Handles.get(handle, Session.TermsChallenge.class).accept(); }
  @Implementation protected static void nDecline(long handle) { Handles.get(handle, Session.TermsChallenge.class).decline(); }
}
