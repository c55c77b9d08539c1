package com.valvavan.util;

/**
 * Java side of a native object. NativePeerManager calls release2 once the registered owner becomes
 * unreachable.
 */
public interface NativePeer {

  public long getPointer();

  public void setOwned(boolean value);

  public boolean isReleased();

  public void release2();

  public String describe();

}
