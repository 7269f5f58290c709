/*
 * Parses one placeholder of an alarm layout, such as <DATE> or <VALUE %5.1f>, into a field code
 * and an optional printf-style format, then renders that field of an alarm as text. The
 * constructor keeps the given position and the placeholder's full length, brackets included, and
 * takes field and format from parse, whose checks isValid also reports. format picks the alarm
 * property by field code, and numeric fields pass through formatValue.
 */
package renvaza.alarm;

import java.util.Hashtable;

import renvaza.chart.ColumnSpec;

public class AlarmFieldSpec {
    private int position;
    private int length;
    private String format = "";
    private int field = -1;
    /**
     * Maps the upper-case placeholder names to field codes; filled once by the static block, and
     * no name maps to code 10.
     */
    private static Hashtable FIELD_CODES = new Hashtable();
    private static final int FIELD_DATE = 0;
    private static final int FIELD_TIME = 1;
    private static final int FIELD_STATE = 2;
    private static final int FIELD_EXPRESSION = 3;
    private static final int FIELD_TARGETVALUE = 4;
    private static final int FIELD_PRIORITY = 5;
    private static final int FIELD_TYPE = 6;
    private static final int FIELD_CLASS = 7;
    private static final int FIELD_VALUE = 8;
    private static final int FIELD_DEADBAND = 9;
    private static final int FIELD_LIMIT = 11;
    private static final int FIELD_CURRENTVALUE = 12;

    static {
        FIELD_CODES.put("DATE", new Integer(FIELD_DATE));
        FIELD_CODES.put("TIME", new Integer(FIELD_TIME));
        FIELD_CODES.put("STATE", new Integer(FIELD_STATE));
        FIELD_CODES.put("EXPRESSION", new Integer(FIELD_EXPRESSION));
        FIELD_CODES.put("TARGETVALUE", new Integer(FIELD_TARGETVALUE));
        FIELD_CODES.put("PRIORITY", new Integer(FIELD_PRIORITY));
        FIELD_CODES.put("TYPE", new Integer(FIELD_TYPE));
        FIELD_CODES.put("CLASS", new Integer(FIELD_CLASS));
        FIELD_CODES.put("VALUE", new Integer(FIELD_VALUE));
        FIELD_CODES.put("DEADBAND", new Integer(FIELD_DEADBAND));
        FIELD_CODES.put("LIMIT", new Integer(FIELD_LIMIT));
        FIELD_CODES.put("CURRENTVALUE", new Integer(FIELD_CURRENTVALUE));
    }

    /**
     * Precondition: isValid(spec) is true, because parse returns null otherwise and its result is
     * read directly.
     */
    public AlarmFieldSpec(int position, String spec) {
        this.position = position;
        length = spec.length();
        AlarmFieldSpec s = parse(spec);
        format = s.format;
        field = s.field;
    }

    private AlarmFieldSpec() {
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }

    /**
     * EXPRESSION shows the comment; LIMIT, TARGETVALUE and DEADBAND read slots 1, 2 and 3; a code
     * with no case gives "???".
     */
    public String format(Alarm item, boolean currentValue) {
        switch (field) {
            case FIELD_CLASS:
                return item.getAlarmClass().toString();
            case FIELD_DATE:
                return (new DisplayTimestamp(item.getTime())).getDateText();
            case FIELD_DEADBAND:
                return formatValue(item.getValue(3), item);
            case FIELD_EXPRESSION:
                return item.getComment();
            case FIELD_LIMIT:
                return formatValue(item.getValue(1), item);
            case FIELD_PRIORITY:
                return new Integer(item.getPriority()).toString();
            case FIELD_STATE:
                return item.getStateName();
            case FIELD_TARGETVALUE:
                return formatValue(item.getValue(2), item);
            case FIELD_TIME:
                return (new DisplayTimestamp(item.getTime())).getTimeText();
            case FIELD_VALUE:
            case FIELD_CURRENTVALUE:
                double d;
                // CURRENTVALUE always reads the AlarmItem's double value; VALUE reads it only when
                // currentValue is set.
                if (item instanceof AlarmItem && (field == FIELD_CURRENTVALUE || currentValue)) {
                    d = ((AlarmItem) item).getDoubleValue(0);
                } else {
                    d = item.getValue(0);
                }
                return formatValue(d, item);
            case FIELD_TYPE:
                return item.getTypeName();
        }
        return "???";
    }

    public static boolean isValid(String spec) {
        return parse(spec) != null;
    }

    /**
     * Without a format, digital alarms show TRUE or FALSE and other values String.valueOf, so 3
     * shows as "3.0". With a format, whole numbers reach ColumnSpec.formatPrintf without a
     * fraction, so 3.0 is passed as "3" and 2.5 as "2.5".
     */
    private String formatValue(double d, Alarm item) {
        if (format == null || format == "") {
            if (isBoolean(d, item)) {
                return isOne(d) ? "TRUE" : "FALSE";
            }
            return String.valueOf(d);
        } else {
            if (isBoolean(d, item)) {
                String s = (d == 1) ? "TRUE" : "FALSE";
                return ColumnSpec.formatPrintf(format, s);
            }
            if (isWhole(d)) {
                return ColumnSpec.formatPrintf(format, String.valueOf((long) d));
            }
            return ColumnSpec.formatPrintf(format, String.valueOf(d));
        }
    }

    private static boolean isOne(double d) {
        return Math.abs(d - 1) < Double.MIN_VALUE;
    }

    /**
     * A DIG=0 alarm is always shown as a truth value; a DIG=1 alarm only when the value is 0 or 1,
     * other values show as numbers.
     */
    private static boolean isBoolean(double d, Alarm item) {
        return item.getType() == Alarm.TYPE_DIG0 || (item.getType() == Alarm.TYPE_DIG1 && (isOne(d) || d == 0));
    }

    private static boolean isWhole(double d) {
        return (long) d == d;
    }

    /**
     * The spec must start with '<', hold no second '<', and have its first '>' as its last
     * character. An optional format follows the name after a space and must start with '%' right
     * after it. For "<VALUE %5.1f>" the space is at 6 and '%' at 7, so the name is "VALUE" and the
     * format "%5.1f".
     */
    private static AlarmFieldSpec parse(String spec) {
        AlarmFieldSpec result = new AlarmFieldSpec();

        if (spec.indexOf("<") != 0) return null;
        if (spec.indexOf("<", 1) != -1) return null;

        int length = spec.length();
        if (spec.indexOf(">", 1) != length - 1) return null;

        // length of the field name between the brackets
        int last = length - 2;

        boolean found = false;
        int i = spec.indexOf(" ", 0);
        if (i > 0) {
            int iFormat = spec.indexOf("%", i);
            if (iFormat != i + 1) return null;
            last = i - 1;
            result.format = spec.substring(iFormat, length - 1);
            found = true;
        }

        // The lookup is case-sensitive, so "<value>" is rejected; an unknown name gives -1 and
        // thus null.
        result.field = fieldCode(spec.substring(1, 1 + last));

        // Only the value-like fields VALUE, CURRENTVALUE, TARGETVALUE, DEADBAND and LIMIT may
        // carry a format; "<DATE %s>" is rejected.
        if (found && result.field != FIELD_VALUE && result.field != FIELD_CURRENTVALUE
                && result.field != FIELD_TARGETVALUE && result.field != FIELD_DEADBAND
                && result.field != FIELD_LIMIT) return null;

        return result.field == -1 ? null : result;
    }

    private static int fieldCode(String name) {
        if (FIELD_CODES.containsKey(name)) {
            return ((Integer) FIELD_CODES.get(name)).intValue();
        } else {
            return -1;
        }
    }

}
