package valvavan.upload;

import com.valvavan.util.Preconditions;

import valvavan.core.AbstractIntegerId;

/**
 * Represents the ID of an upload group.
 */
public class UploadGroupId extends AbstractIntegerId {

  /**
   * May be used to construct an ID from an existing value.
   */
  private UploadGroupId(int value) {
    super(value);
  }

  /**
   * May be used to construct an ID from an existing value.
   */
  private UploadGroupId(String stringId) {
    super(stringId);
  }

  /**
   * Returns an {@code UploadGroupId} for the given string.
   * <p>
   * {@code asString()} is presumed to have been called previously to convert an
   * {@code UploadGroupId} to a string.
   *
   * @param stringId ID to be converted to an {@code UploadGroupId}.
   * @return {@code UploadGroupId}
   */
  public static UploadGroupId fromString(String stringId) {
    return new UploadGroupId(stringId);
  }

  /**
   * Generates a new ID
   */
  public static UploadGroupId generate() {
    // Math.random() is in [0, 1) and the cast truncates, so IDs fall in 0 to 2147483646 and are
    // never negative.
    return fromInt((int) (Math.random() * Integer.MAX_VALUE));
  }

  /**
   * Converts an int into an UploadGroupId
   *
   * @return {@code UploadGroupId}
   */
  public static UploadGroupId fromInt(int i) {
    return new UploadGroupId(i);
  }

  /**
   * Parses string representation of {@link UploadGroupId}.
   *
   * @param stringId a string representation of {@link UploadGroupId}
   * @return UploadGroupId uploadGroupId
   */

  public static UploadGroupId parse(String stringId) {
    // Null is checked under the name stringId before parsing.
    Preconditions.checkNotNull(stringId, "stringId");
    // Accepts decimal text within int range, sign included; "2147483648" or "abc" throws
    // NumberFormatException.
    int intId = Integer.parseInt(stringId);
    return new UploadGroupId(intId);
  }

  public String asString() {
    // Gives decimal digits, the form parse reads back.
    return Long.toString(getValue());
  }
}
