/*
 * Stands in for the natives of valvavan.SignInToken: the token sign-up hands out to sign in
 * without the password, and its serialised form.
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.SignInToken")
public class ShadowSignInToken {
  @Implementation protected static long nCreateFromData(byte[] data) { return Handles.put(Session.SignInTokenData.parse(data)); }
  @Implementation protected static byte[] nSerializeToData(long handle) { return Handles.get(handle, Session.SignInTokenData.class).serialise(); }
}
