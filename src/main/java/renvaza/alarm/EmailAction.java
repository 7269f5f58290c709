/*
 * Event action that takes e-mail settings from attributes: sender, receiver, subject and a subject
 * text id, each kept in its own field.
 */
package renvaza.alarm;

public class EmailAction extends EventAction {

    @SuppressWarnings("unused")
    private String from = "";
    @SuppressWarnings("unused")
    private String to = "";
    @SuppressWarnings("unused")
    private String subject = "";
    @SuppressWarnings("unused")
    private int subjectTextId = 0;

    @Override
    public void execute(Alarm item) {
        //Dummy
    }

    @Override
    public boolean parseAttribute(String name, String value) {
        boolean result = true;
        // Names compare without case and values are trimmed; unknown names are passed to
        // EventAction, whose answer is returned.
        if (name.equalsIgnoreCase("alarmaction-email-from")) {
            from = value.trim();
        } else if (name.equalsIgnoreCase("alarmaction-email-to")) {
            to = value.trim();
        } else if (name.equalsIgnoreCase("alarmaction-email-subject")) {
            subject = value.trim();
        } else if (name.equalsIgnoreCase("alarmaction-email-text-id-subject")) {
            // Integer.decode accepts decimal, 0x or # hexadecimal and leading-zero octal; other
            // text throws NumberFormatException.
            subjectTextId = Integer.decode(value.trim()).intValue();
        } else {
            result = super.parseAttribute(name, value) && result;
        }
        return result;
    }

}
