/*
 * Stands in for the natives of com.valvavan.fw.Variant: typed engine values (see Val).
 */
package standin.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Values live as Val handles. getBool, getClientContentHash and getId throw IllegalStateException
 * on a type mismatch, the other getters convert through Val, and getObjectReference always returns
 * 0.
 */
@Implements(className = "com.valvavan.fw.Variant")
public class ShadowVariant {
  private static Val val(long ref) {
    return Handles.get(ref, Val.class);
  }

  private static Val typed(long ref, int type) {
    Val v = val(ref);
    if (v.type != type) {
      throw new IllegalStateException("variant holds " + v + ", not type " + type);
    }
    return v;
  }

  @Implementation protected static long createBool(boolean value) { return Handles.put(Val.ofBool(value)); }
  @Implementation protected static long createByteArray(byte[] value) { return Handles.put(Val.ofBytes(value)); }
  @Implementation protected static long createClientContentHash(String value) { return Handles.put(Val.ofHash(value)); }
  @Implementation protected static long createDouble(double value) { return Handles.put(Val.ofDouble(value)); }
  @Implementation protected static long createId(byte[] value, int type) { return Handles.put(Val.ofId(type, value)); }
  @Implementation protected static long createInt32(int value) { return Handles.put(Val.ofInt(value)); }
  @Implementation protected static long createInt64(long value) { return Handles.put(Val.ofLong(value)); }
  @Implementation protected static long createString(String value) { return Handles.put(Val.ofString(value)); }
  @Implementation protected static boolean getBool(long ref) { return (Boolean) typed(ref, Val.BOOLEAN).value; }
  @Implementation protected static String getClientContentHash(long ref) { return typed(ref, Val.CLIENT_CONTENT_HASH).text(); }
  @Implementation protected static double getDouble(long ref) { return val(ref).asDouble(); }
  @Implementation protected static byte[] getId(long ref, int type) { return typed(ref, type).bytes(); }
  @Implementation protected static int getInt32(long ref) { return (int) val(ref).asLong(); }
  @Implementation protected static long getInt64(long ref) { return val(ref).asLong(); }
  @Implementation protected static long getObjectReference(long ref) { return 0L; }
  @Implementation protected static String getString(long ref) { return val(ref).text(); }
  @Implementation protected static int getType(long ref) { return val(ref).type; }
}
