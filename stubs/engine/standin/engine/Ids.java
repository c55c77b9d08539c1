/*
 * Stands in for the native engine's id helpers: 32-byte ids (views, documents, revisions,
 * branches, comments), their hex form, random tokens and the content hash of a payload.
 */
package standin.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class Ids {
  public static final int SIZE = 32;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final char[] HEX = "0123456789abcdef".toCharArray();

  private Ids() {}

  public static byte[] newId() {
    byte[] id = new byte[SIZE];
    RANDOM.nextBytes(id);
    return id;
  }

  public static String newToken() {
    return hex(newId());
  }

  public static String hex(byte[] bytes) {
    char[] out = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
      out[2 * i + 1] = HEX[bytes[i] & 0xf];
    }
    return new String(out);
  }

  /** Null for a string that is not the hex form of a 32-byte id. */
  public static byte[] parse(String hex) {
    if (hex == null || hex.length() != SIZE * 2) {
      return null;
    }
    byte[] out = new byte[SIZE];
    for (int i = 0; i < SIZE; i++) {
      int hi = Character.digit(hex.charAt(2 * i), 16);
      int lo = Character.digit(hex.charAt(2 * i + 1), 16);
      if (hi < 0 || lo < 0) {
        return null;
      }
      out[i] = (byte) ((hi << 4) | lo);
    }
    return out;
  }

  public static byte[] copy(byte[] bytes) {
    return bytes == null ? null : bytes.clone();
  }

  public static String key(byte[] bytes) {
    return bytes == null ? "-" : hex(bytes);
  }

  public static int compare(byte[] a, byte[] b) {
    for (int i = 0; i < Math.min(a.length, b.length); i++) {
      int c = Integer.compare(a[i] & 0xff, b[i] & 0xff);
      if (c != 0) {
        return c;
      }
    }
    return Integer.compare(a.length, b.length);
  }

  /** The cloud's content hash: SHA-256 of the payload, lower-case hex. */
  public static String contentHash(File file) throws IOException {
    try (InputStream in = new FileInputStream(file)) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[64 * 1024];
      int n;
      while ((n = in.read(buffer)) > 0) {
        digest.update(buffer, 0, n);
      }
      return hex(digest.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IOException(e);
    }
  }

  public static String sha256(String text) {
    try {
      return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
