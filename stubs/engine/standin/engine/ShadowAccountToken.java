/*
 * Stands in for the natives of valvavan.AccountToken: the access and refresh tokens of a signed-in
 * account and their serialised form (kept in the app's settings to resume the session).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "valvavan.AccountToken")
public class ShadowAccountToken {
  private static Session.AccountTokenData token(long handle) {
    return Handles.get(handle, Session.AccountTokenData.class);
  }

  @Implementation protected static long nCreateFromData(byte[] data) { return Handles.put(Session.AccountTokenData.parse(data)); }
  @Implementation protected static byte[] nSerializeToData(long handle) { return token(handle).serialise(); }
  @Implementation protected static String nGetAuthToken(long handle) { return token(handle).auth; }
  @Implementation protected static String nGetRefreshToken(long handle) { return token(handle).refresh; }
}
