package valvavan.views;

import valvavan.core.UpRuntimeException;

/**
 * The view type.
 *
 */
public enum ViewType {

 /**
  * Unknown view
  */
 UNKNOWN,

 /**
  * Home view.
  */
 HOME,

 /**
  * Archive view.
  */
 ARCHIVE,

 /**
  * Any other view.
  */
 OTHER;

 /**
  * Cached once because values() returns a new copy per call; ordinals follow declaration order, so
  * reordering constants changes the mapping.
  */
 private static ViewType[] types = values();

 /**
  * Converts an integer into a ViewType
  *
  * @param ordinal integer value
  * @return ViewType
  */
 public static ViewType fromOrdinal(int ordinal) {
  if (ordinal < 0 || ordinal >= types.length) {
   throw new UpRuntimeException("incorrect ViewType ordinal: " + ordinal);
  }
  return types[ordinal];
 }

}
