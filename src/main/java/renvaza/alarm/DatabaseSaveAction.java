/*
 * Stores a triggered alarm in the log store of its group as the alarm's time in milliseconds plus
 * its serialize record, the shape parseRecord reads back; without a store it only prints a debug
 * line.
 */
package renvaza.alarm;

import renvaza.RenvaZa;
import renvaza.history.AbstractLogStore;

public class DatabaseSaveAction extends EventAction {

    @Override
    public void execute(Alarm alarm) {

        AbstractLogStore db = alarm.getGroup().getAlarmSource();
        if (db != null) {
            db.append(alarm.getTimeMillis(), alarm.serialize());
        } else {
            if (RenvaZa.debug)
                System.out.println("AlarmSaveAction: can't save Alarm because Database not found");
        }

    }

    @Override
    public boolean parseAttribute(String name, String value) {
        boolean result = true;
        // This name is accepted without keeping its value; every other name goes to EventAction.
        if (name.equalsIgnoreCase("alarmaction-save-dbid")) {
            //data base id
        } else {
            result = super.parseAttribute(name, value) && result;
        }
        return result;
    }

}
