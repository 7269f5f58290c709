package renvaza.alarm;

/**
 * Base for actions run on an alarm; the attributes are filled through parseAttribute.
 */
public abstract class AlarmAction {

    private int eventFlag = 0;
    private int textId = 0;
    private String message;

    public AlarmAction() {
    }

    public abstract void execute(Alarm alarm);

    /**
     * Parses one attribute of the action
     *
     * @return       true if the attribute is known
     */
    public boolean parseAttribute(String att, String value) {
        boolean ret = true;
        if (att.equalsIgnoreCase("alarmaction-alarm-event-flag")) {
            // Integer.decode accepts hex ("0x10") and octal ("010") as well as decimal; a
            // malformed value throws NumberFormatException to the caller.
            eventFlag = Integer.decode(value.trim()).intValue();
        } else if (att.equalsIgnoreCase("alarmaction-text-id")) {
            textId = Integer.decode(value.trim()).intValue();
        } else if (att.equalsIgnoreCase("alarmaction-message")) {
            message = value.trim();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Checks the event flag; only event actions can match
     */
    public boolean matchesFlag(int flg) {
        // Only EventAction instances compare flags; every other action never matches. Example:
        // eventFlag 6 and flg 4 match because 6 & 4 = 4.
        if (this instanceof EventAction) {
            return ((eventFlag & flg) != 0);
        } else {
            return false;
        }
    }

    /**
     * Gets the Message attribute of the AlarmAction object
     *
     * @return    The Message value
     */
    public String getMessage() {
        return message;
    }
}
