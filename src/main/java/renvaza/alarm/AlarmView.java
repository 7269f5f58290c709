package renvaza.alarm;

/**
 * A view of an alarm group, such as the alarm table; the DataManager refreshes the views
 * registered for a group when the group's alarms change.
 */
public interface AlarmView {

    /**
     * Views are refreshed for the group this returns.
     */
    public AlarmGroup getCurrentGroup();

    public void refresh();
}
