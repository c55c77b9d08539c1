package com.valvavan.util;

/**
 * Java side of a native object. NativePeerManager calls release once the registered owner becomes
 * unreachable.
 */
public interface NativePeer {

  public long getPointer();

  public void setOwned(boolean value);

  public boolean isReleased();

  public void release();

  public String describe();

}
