/*
 * Holds a 32-byte hash as a Java byte array. The array comes either from a string parsed by native
 * code or from a copy of a caller's array. Equality, hashing and printing all work on those bytes.
 * A static block installs a bridge into UpHashAccess when the class loads.
 */
package valvavan.core;

import java.util.Arrays;

/**
 * A 32-byte hash value. The Java UpHash keeps the hash bytes itself instead of wrapping a
 * native object.
 */
public final class UpHash {

  public static final int HASH_LENGTH = 32;

  /**
   * 0 means not computed yet. If Arrays.hashCode returns 0, the value is simply recomputed on each
   * call.
   */
  private int cachedHashCode = 0;

  byte[] bytes;

  static {
    com.valvavan.core.UpHashAccess.setInstance(new UpHashBridge());
  }

  public UpHash(String string) {
    // Native parsing returns null for a string it cannot parse, and that case throws below.
    byte[] hashBytes = createHashFromString(string);
    if (hashBytes != null) {
      bytes = hashBytes;
    } else {
      throw new IllegalArgumentException("hexString is not a valid hex string: " + string);
    }

    // the returned string is not used
    toHexString();
  }

  public UpHash(byte[] hashBytes) {
    if (hashBytes == null) {
      throw new IllegalArgumentException("hashValue cannot be null");
    }
    if (hashBytes.length != HASH_LENGTH) {
      throw new IllegalArgumentException("hashValue array has wrong size");
    }
    // The bytes are copied, so later changes to the caller's array cannot alter this hash.
    bytes = Arrays.copyOf(hashBytes, hashBytes.length);

    // the returned string is not used
    toHexString();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof UpHash) {
      UpHash otherHash = (UpHash) other;
      return Arrays.equals(bytes, otherHash.bytes);
    }

    return false;
  }

  public byte[] getBytes() {
    // Hands out a copy, so callers cannot change the stored bytes.
    return Arrays.copyOf(bytes, bytes.length);
  }

  @Override
  public int hashCode() {
    if (cachedHashCode == 0) {
      cachedHashCode = Arrays.hashCode(bytes);
    }
    return cachedHashCode;
  }

  public String toHexString() {
    final StringBuilder stringBuilder = new StringBuilder(64);

    for (int i = 0; i < bytes.length; i++) {
      // The mask turns the signed byte into 0..255. For example, byte -1 becomes 255 and prints
      // "ff", while byte 10 becomes "a" and is padded to "0a" below, so each byte gives two
      // characters.
      String hex = Integer.toHexString(bytes[i] & 0xFF);
      if (hex.length() < 2) {
        stringBuilder.append("0");
      }
      stringBuilder.append(hex);
    }
    return stringBuilder.toString();
  }

  @Override
  public String toString() {
    // Produces text such as "UpHash: [32]: '<64 hex chars>'".
    return new StringBuffer("UpHash: [")
        .append(bytes.length)
        .append("]: \'")
        .append(toHexString())
        .append('\'')
        .toString();
  }


  /********************  native methods **********************/

  private static native byte[] createHashFromString(String hexString);

  static native byte[] testUpHashToHashAndBack(byte[] bytes);  // exposed for testing
}
