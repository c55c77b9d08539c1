package com.valvavan.skydroid.data;

public abstract class DataItem implements Comparable<DataItem> {

  private String name;


  protected DataItem() {
  }

  protected void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }


  /**
   * The default order is by name, ignoring case. A null name sorts after any named item.
   */
  @Override
  public int compareTo(DataItem another) {
    // default to case insensitive sorting by name if any other sorting logic is needed
    // subclass should override this method
    if (this == another) {
      return 0;
    } else if (getName() == null) {
      return another.getName() == null ? 0 : 1;
    } else if (another.getName() == null) {
      return -1;
    }
    return getName().compareToIgnoreCase(another.getName());
  }


}
