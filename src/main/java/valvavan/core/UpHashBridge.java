package valvavan.core;

import com.valvavan.core.UpHashAccess;

/**
 * Hands the hash bytes to com.valvavan.core without a copy.
 */
final class UpHashBridge extends UpHashAccess {
  @Override
  public byte[] encode(UpHash hash) {
    return hash.bytes;
  }
}
