/*
 * Looks up an alarm group lazily: the first getGroup call asks the owner provider and keeps the
 * result, so later calls return that same group.
 */
package renvaza.alarm;

import renvaza.RenvaZa;

public class AlarmGroupRef {

    private AlarmGroup group;
    private AlarmGroupProvider owner;

    public AlarmGroupRef(AlarmGroupProvider owner) {
        this.owner = owner;
    }

    /**
     * Gets the Group attribute of the AlarmGroupRef object
     *
     * @return    The Group value
     */
    public AlarmGroup getGroup() {
        if (group == null) {
            group = owner.getAlarmGroup();
            // A null result is not kept, so every later call asks the owner again; the message
            // appears only in debug mode.
            if (group == null) {
                if (RenvaZa.debug) {
                    System.out.println("AlarmGroup nicht vorhanden.");
                }
            }
        }
        return group;
    }
}
