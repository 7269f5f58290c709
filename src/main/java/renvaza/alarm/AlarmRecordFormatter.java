/*
 * Builds a message from a template by passing, for each placeholder name in FIELD_NAMES, the text
 * so far, the name and the matching alarm property to StringUtil.replaceAllText. Names are handled
 * in array order starting with DATE, and each step works on the result of the one before. The
 * MESSAGE value is the alarm text, rendered through MessageTemplate when the data manager enables
 * templates; numbers are written with Double.toString.
 */
package renvaza.alarm;

import renvaza.RenvaZa;
import renvaza.util.StringUtil;

public class AlarmRecordFormatter {
    private static final int ID_DATE = 0;
    private static final int ID_TIME = 1;
    private static final int ID_STATE =2;
    private static final int ID_EXPRESSION = 3;
    private static final int ID_TARGET = 4;
    private static final int ID_PRIORITY = 5;
    private static final int ID_TYPE = 6;
    private static final int ID_CLASS = 7;
    private static final int ID_VALUE = 8;
    private static final int ID_DEADBAND = 9;
    private static final int ID_LIMIT = 10;
    private static final int ID_CURRENT_VALUE = 11;
    private static final int ID_ALARM_ID = 12;
    private static final int ID_MESSAGE = 13;
    private String template;
    private Alarm alarm;
    /**
     * The switch in format goes by the index in this array, not by the ID constants; ALLDEFAULT at
     * index 11 has no case and gets empty text.
     */
    private static final String FIELD_NAMES[] = { "DATE", "TIME", "MESSAGE", "STATE", "EXPRESSION", "TARGETVALUE",
                                                  "PRIORITY", "TYPE", "CLASS", "VALUE", "DEADBAND", "ALLDEFAULT", "ALARMID"};

    public AlarmRecordFormatter(Alarm alarm, String template) {
        this.template = template;
        this.alarm = alarm;
    }

    public String format() {
        String text = new String(template);
        String fldText;
        // cases follow the positions in FIELD_NAMES
        for (int pos = 0; pos < FIELD_NAMES.length; ++pos) {
            fldText = "";
            switch (pos) {
                case 0:
                    fldText = (new DisplayTimestamp(alarm.getTime())).getDateText();
                    break;
                case 1:
                    fldText = (new DisplayTimestamp(alarm.getTime())).getTimeText();
                    break;
                case 2:
                    fldText = alarm.getText();
                    if (RenvaZa.getInstance().getDataManager().isTemplateEnabled()) {
                        MessageTemplate msg = new MessageTemplate(fldText, alarm);
                        fldText = msg.render(true);
                    }
                    break;
                case 3:
                    fldText = alarm.getStateName();
                    break;
                case 4:
                    fldText = alarm.getComment();
                    break;
                case 5:
                    // Double.toString writes a target of 5 as "5.0".
                    fldText = new Double(alarm.getValue(2)).toString();
                    break;
                case 6:
                    fldText = new Integer(alarm.getPriority()).toString();
                    break;
                case 7:
                    fldText = alarm.getTypeName();
                    break;
                case 8:
                    fldText = alarm.getAlarmClass().toString();
                    break;
                case 9:
                    fldText = new Double(alarm.getValue(0)).toString();
                    break;
                case 10:
                    fldText = new Double(alarm.getValue(3)).toString();
                    break;
                case 12:
                    // ALARMID takes the limit id, not a separate identifier.
                    fldText = Integer.toString(alarm.getLimitId());
                    break;
            }
            text = StringUtil.replaceAllText(text, FIELD_NAMES[pos], fldText);
        }
        return text;
    }
}
