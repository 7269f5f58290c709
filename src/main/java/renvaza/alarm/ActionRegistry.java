/*
 * Builds alarm actions from text keys and runs the registered ones against an alarm whose state
 * code each action accepts.
 */
package renvaza.alarm;

import java.util.Enumeration;
import java.util.Vector;

public class ActionRegistry {
  private Vector actions = new Vector();

  /**
   * Keys match case-insensitively, so "EMAIL" gives an EmailAction; an unknown key returns null.
   */
  public static AlarmAction createAction(String key) {
    if (key.equalsIgnoreCase("email")) {
      return new EmailAction();
    }
    else if (key.equalsIgnoreCase("save")) {
      return new DatabaseSaveAction();
    }
    else if (key.equalsIgnoreCase("print")) {
      return new PrinterAction();
    }
    else if (key.equalsIgnoreCase("message")) {
      return new MessageAction();
    }

    return null;
  }

  public void addAction(AlarmAction action) {
    actions.addElement(action);
  }

  /**
   * Actions run in the order they were added, and each one is checked separately, so several may
   * fire for one alarm.
   */
  public void executeActions(Alarm alarm) {
    Enumeration enumeration = actions.elements();
    while (enumeration.hasMoreElements()) {
      AlarmAction action = (AlarmAction)enumeration.nextElement();
      if (action.matchesFlag(alarm.getStateCode()))
        action.execute(alarm);
    }
  }
}
