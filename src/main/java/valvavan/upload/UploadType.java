package valvavan.upload;

/**
 * The method by which a document is uploaded.
 */
public enum UploadType {
  /**
   * Unknown upload type.
   */
  UNKNOWN(0),
  /**
   * Upload executed as a foreground operation.
   */
  FOREGROUND(1),
  /**
   * Upload executed as a background operation.
   */
  BACKGROUND(2);

  /**
   * Fixed codes 0 to 2; no lookup from a code back to a constant exists in this enum.
   */
  private final int value;

  private UploadType(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }
}
