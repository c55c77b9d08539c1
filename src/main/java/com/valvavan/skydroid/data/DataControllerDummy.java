/*
 * Lazily created singleton DataController, held in a nested holder class, whose loadNextPage does
 * nothing.
 */
package com.valvavan.skydroid.data;

public class DataControllerDummy implements DataController {

  private DataControllerDummy() {
    super();
  }

  public static DataController getDataController() {
    return Holder.instance;
  }

  @Override
  public void loadNextPage() {

  }

  private static class Holder {
    static DataController instance = new DataControllerDummy();

  }


}
