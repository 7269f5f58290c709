/*
 * Shows a triggered alarm in a dialog: the alarm is formatted with the action's message template
 * and passed to showDialog with the label "Alarm" and two empty extra strings.
 */
package renvaza.alarm;

import java.util.Vector;

import renvaza.RenvaZa;

public class MessageAction extends EventAction {

    public MessageAction() {
    }

    @Override
    public void execute(Alarm alarm) {
        RenvaZa vr = RenvaZa.instance;

        Vector parameters = new Vector();
        Vector params = new Vector();
        parameters.addElement("Alarm");
        // params is added before it is filled; the outer Vector holds the same object, so the
        // later additions reach the dialog.
        parameters.addElement(params);

        //create record from alarm using message format
        AlarmRecordFormatter formatter = new AlarmRecordFormatter(alarm, getMessage());
        String message = formatter.format();

        params.addElement(message);
        params.addElement("");
        params.addElement("");

        vr.showDialog(7, parameters);
    }

}
