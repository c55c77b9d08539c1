/*
 * Static argument checks that throw IllegalArgumentException with a descriptive message when a
 * condition fails.
 */
package com.valvavan.util;

public final class Preconditions {

  private Preconditions() {
  }

  public static void checkNotNull(Object o) {
    if (o == null) {
      throw new IllegalArgumentException("value cannot be null");
    }
  }

  /**
   * A null name gives the message "cannot be null"; checkNotNull(null, "key"), for example,
   * reports "key cannot be null".
   */
  public static void checkNotNull(Object o, String name) {
    if (o == null) {
      String message = (name == null ? "cannot be null" : name + " cannot be null");
      throw new IllegalArgumentException(message);
    }
  }

  public static void checkNonZero(long value, String name) {
    if (value == 0) {
      String message = (name == null ? "cannot be null" : name + " cannot be 0");
      throw new IllegalArgumentException(message);
    }
  }

  public static void checkTrue(boolean o, String errorReponse) {
    if (!o) {
      throw new IllegalArgumentException(errorReponse);
    }
  }

  /**
   * Both bounds are inclusive: checkInRange(5, n, 0, 5) passes and 6 fails. name does not appear
   * in the message.
   */
  public static void checkInRange(int value, String name, int from, int to) {
    if ((value < from) || (value > to)) {
      throw new IllegalArgumentException("Value not in range. Value: " + value + ", range: [" + from + ", " + to + "])");
    }
  }

  /**
   * from acts as an array length, so the valid range is half-open. With from equal to 3, index 2
   * passes and 3 fails.
   */
  public static void checkIndex(int value, String name, int from) {
    if ((value < 0) || (value >= from)) {
      throw new IllegalArgumentException("Value not in array range. Value: " + value + ", array length: " + from);
    }
  }

}
