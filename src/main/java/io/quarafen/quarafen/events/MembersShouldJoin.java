/*
 * Bundles a group id, three display strings, an action type and an array of ids.
 */
package io.quarafen.quarafen.events;

public class MembersShouldJoin {
  public String groupId;
  public String messageText;
  public String buttonText;
  public String confirmSubject;
  public int actionType;
  public String[] ids;
  /**
   * The constructor does not check actionType against these two constants; any int is stored.
   */
  public final static int API_JOIN = 0;
  public final static int SMS_JOIN = 1;

  public MembersShouldJoin(String groupId, String messageText, String buttonText,
                           String confirmSubject, int action, String[] ids) {
    this.groupId = groupId;
    this.messageText = messageText;
    this.buttonText = buttonText;
    this.confirmSubject = confirmSubject;
    this.actionType = action;
    // The array is stored by reference, so later changes by the caller show through here.
    this.ids = ids;
  }
}
