package valvavan.upload;

/**
 * Enumeration of actions that can be performed on upload groups.
 */
public enum UploadGroupAction {
  /**
   * Identifies a pause action.
   */
  PAUSE(1),
  /**
   * Identifies a resume action.
   */
  RESUME(2),
  /**
   * Identifies a delete action.
   */
  DELETE(3),
  /**
   * Identifies a complete action.
   */
  COMPLETE(4),
  /**
   * Identifies a create action.
   */
  CREATE(5),
  /**
   * The lone semicolon ends the constant list, so the comma after CREATE can stay when actions are
   * appended.
   */
  ;

  private int value = 0;

  private UploadGroupAction(int value) {
    this.value = value;
  }

  public int getValue() {
    return this.value;
  }
}
