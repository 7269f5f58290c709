/*
 * Base for alarm entries: it keeps an alarm's state, type, priority, time, class and texts, and
 * turns them into display names, sort decisions and a ';'-separated record. Subclasses supply
 * getValue for the numeric slots and may override the hooks such as acknowledge, setState and
 * getGroup, which here do nothing or return false or null. serialize writes a record and
 * parseRecord reads one back, storing slot values through setExpressionValueAt, so a subclass that
 * overrides that method can be rebuilt from a stored record. getText picks the shown text from the
 * current visualisation's tables and the current language, and falls back to the expression value.
 */
package renvaza.alarm;

import java.awt.Color;
import java.awt.Image;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.RenvaZa;

public abstract class Alarm implements AlarmGroupProvider {

    /**
     * The codes are distinct powers of two; the state field holds one of them, and a combined
     * value such as 3 reads as NORM in getStateName.
     */
    public static final int STATE_NONE = 0; //Alarm is in its initial state
    public static final int FLAG_INTO = 1; //Alarm is activated
    public static final int FLAG_ACK = 2; //Alarm is acknowledged
    public static final int FLAG_OUTOF = 4; //Alarm is deactivated
    public static final int FLAG_RESET = 8; //Alarm is reset

    /**
     * Alarm kinds; getTypeName and parseTypeName map them to the names DIG=0 to ROC used in
     * records, and RuleFactory picks the rule class from them.
     */
    public static final int TYPE_DIG0 = 0;
    public static final int TYPE_DIG1 = 1;
    public static final int TYPE_LOLO = 2;
    public static final int TYPE_LO = 3;
    public static final int TYPE_HI = 4;
    public static final int TYPE_HIHI = 5;
    public static final int TYPE_DEV_MINUS = 6;
    public static final int TYPE_DEV_PLUS = 7;
    public static final int TYPE_ROC = 8;

    /**
     * The parameter slots of getValue, in the order of the alarm definition. A rate-of-change
     * alarm takes the rate from the limit slot and the time base from the deadband slot.
     */
    public static final int SLOT_VALUE = 0;
    public static final int SLOT_LIMIT = 1;
    public static final int SLOT_TARGET = 2;
    public static final int SLOT_DEADBAND = 3;
    public static final int SLOT_INHIBIT = 4;
    public static final int SLOT_ACK_VARIABLE = 5;
    public static final int SLOT_PLC_STATE = 6;
    public static final int SLOT_TIME_SECONDS = 7;
    public static final int SLOT_TIME_MILLIS = 8;
    public static final int SLOT_RESET_VARIABLE = 9;
    public static final int SLOT_COUNT = 10;

    /**
     * Time of the last state change or of the stored record; it starts as the moment the object is
     * made and drives the time sort and the tie breaks in isGreater.
     */
    private Date time = new Date();
    /**
     * Class display that supplies image, colours and text id by state; serialize, getImage,
     * getColor and the class sort in isGreater read it without a null check, so it has to be set
     * before they run.
     */
    private StateDisplay alarmClass = null;
    private int priority;
    private int state = STATE_NONE;
    /**
     * Text returned by getText when no table has an entry; written to and read from record field
     * 12.
     */
    private String expressionValue = "";
    /**
     * Shown by AlarmFieldSpec and AlarmRecordFormatter under the name EXPRESSION; record field 4.
     */
    private String comment = "";
    /**
     * Key into the group text table unless the data manager says limit ids are used.
     */
    private int targetValue;
    /**
     * Matched by ItemList.acknowledge and resetAlarms, written as record field 13, and used as the
     * text key when limit ids are in use.
     */
    private int limitId = 0;
    private int type;
    /**
     * Appended to the group name, after a '.', to form the key of the per-language text table in
     * getText.
     */
    private int classId;
    /**
     * Raw text from record field 14; getText does not read it, getRawText returns it as stored.
     */
    protected String text;

    public Alarm() {
    }

    /**
     * Returns the number in a parameter slot, SLOT_VALUE to SLOT_RESET_VARIABLE; serialize writes
     * slots 1, 2, 3 and 0.
     */
    public abstract double getValue(int which);

    /**
     * The number the rules evaluate; an AlarmItem computes it afresh, while getValue(0) keeps the
     * value of the last state change.
     */
    public double getNumber(int which) {
        return getValue(which);
    }

    public void acknowledge() {
    }

    public void reset() {
    }

    public void setValues(Vector values, int classId) {
    }

    public void setText(String text) {
        this.text = text;
    }

    private void clearInternal() {
    }

    public void loadTexts(Hashtable textsByVisu, Vector textsByKeyTexts, Vector textsByKeyKeys) {
    }

    public boolean isActive() {
        return false;
    }

    public boolean isRequiringAck() {
        return false;
    }

    public synchronized boolean setState(int state) {
        return false;
    }

    public boolean isSameGroup(Alarm other) {
        return false;
    }

    public AlarmGroup getAlarmGroup() {
        return null;
    }

    public AlarmGroup getGroup() {
        return null;
    }

    public void setAlarmClass(StateDisplay alarmClass) {
        this.alarmClass = alarmClass;
    }

    //Getter
    public int getStateCode() {
        return state;
    }

    public int getStateValue() {

        return state;
    }

    /**
     * Matches single flags only; STATE_NONE and any other code give NORM, which parseStateName
     * turns back into STATE_NONE, so the name round trip holds for the five listed codes.
     */
    public String getStateName() {
        String s = "";
        switch (state) {
            case FLAG_INTO:
                s = "INTO";
                break;
            case FLAG_OUTOF:
                s = "OUTOF";
                break;
            case FLAG_ACK:
                s = "ACK";
                break;

            case FLAG_RESET:
                s = "RESET";
                break;

            default:
                s = "NORM";
                break;
        }

        return s;
    }

    /**
     * Any unmatched name, NORM included, gives STATE_NONE; comparison is case-sensitive and a null
     * s throws NullPointerException.
     */
    public int parseStateName(String s) {

        if (s.equals("INTO")) {
            return FLAG_INTO;
        } else if (s.equals("OUTOF")) {
            return FLAG_OUTOF;
        } else if (s.equals("ACK")) {
            return FLAG_ACK;
        } else if (s.equals("RESET")) {
            return FLAG_RESET;
        } else {
            return STATE_NONE;
        }
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    public void setLimitId(int limitId) {
        this.limitId = limitId;
    }

    public int getLimitId() {
        return limitId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String s) {
        comment = s;
    }

    /**
     * Tries two tables of the current visualisation, then falls back to expressionValue. For group
     * "Plant/Tank1" and targetValue 3 it looks up the group table under "plant/tank1", then under
     * "Tank1", takes entry "3" and in it the trimmed current language; failing that it looks in
     * the key table of that language under "plant/tank1.<classId>".
     */
    public String getText() {
        Hashtable texts = RenvaZa.getInstance().getCore().getCurrentVisu().getTextsByGroup();
        if (texts != null) {
            String language = RenvaZa.getInstance().getCore().getCurrentLanguage().trim();
            //Search for text by variable name
            AlarmGroup group = getGroup();
            if (group != null) {
                // The first key is the whole group name in lower case; the fallback key is the
                // part after the last '/', with its case kept, or the whole name when there is no
                // '/'.
                Hashtable groupTexts = (Hashtable) (texts.get(group.getName().toLowerCase()));
                if (groupTexts == null) {
                    String varName = group.getName();
                    int varPos = varName.lastIndexOf("/");
                    groupTexts = (Hashtable) (texts.get(varName.substring(varPos + 1)));
                }

                if (groupTexts != null) {
                    // The entry key is the target value, or the limit id when the data manager
                    // uses limit ids; keys are compared as strings, so 3 looks up "3".
                    int whichKey = targetValue;
                    if (RenvaZa.getInstance().getDataManager().isUseLimitId()) {
                        whichKey = limitId;
                    }
                    Hashtable textsByLanguage = (Hashtable) (groupTexts.get("" + whichKey));
                    if (textsByLanguage != null) {
                        String s = (String) (textsByLanguage.get(language));
                        if (s != null) {
                            return s;
                        }
                    }
                }
            }
        }

        texts = RenvaZa.getInstance().getCore().getCurrentVisu().getTextsByKey();
        if (texts != null) {
            String language = RenvaZa.getInstance().getCore().getCurrentLanguage().trim();
            //Search for text by variable name and class id
            AlarmGroup group = getGroup();
            if (group != null) {
                Hashtable languageTexts = (Hashtable) (texts.get(language));
                if (languageTexts != null) {
                    // The whole key, group name and class id, is lower-cased, e.g. "Tank1" with
                    // class id 2 gives "tank1.2".
                    String key = (group.getName() + "." + classId).toLowerCase();
                    if (languageTexts.get(key) != null) {
                        return (String) (languageTexts.get(key));
                    }
                }
            }
        }

        return expressionValue;
    }

    public int getType() {
        return type;
    }

    /**
     * A type outside 0 to 8 gives an empty name, which parseTypeName reads back as TYPE_DIG0.
     */
    public String getTypeName() {

        switch (type) {
            case TYPE_DIG0:
                return "DIG=0";
            case TYPE_DIG1:
                return "DIG=1";
            case TYPE_LOLO:
                return "LOLO";
            case TYPE_LO:
                return "LO";
            case TYPE_HI:
                return "HI";
            case TYPE_HIHI:
                return "HIHI";
            case TYPE_DEV_MINUS:
                return "DEV-";
            case TYPE_DEV_PLUS:
                return "DEV+";
            case TYPE_ROC:
                return "ROC";
        }

        return "";
    }

    /**
     * Any name not listed, the empty one included, gives TYPE_DIG0; comparison is case-sensitive.
     */
    public int parseTypeName(String name) {

        if (name.equals("DIG=0")) {
            return TYPE_DIG0;
        } else if (name.equals("DIG=1")) {
            return TYPE_DIG1;
        } else if (name.equals("LOLO")) {
            return TYPE_LOLO;
        } else if (name.equals("LO")) {
            return TYPE_LO;
        } else if (name.equals("HI")) {
            return TYPE_HI;
        } else if (name.equals("HIHI")) {
            return TYPE_HIHI;
        } else if (name.equals("DEV-")) {
            return TYPE_DEV_MINUS;
        } else if (name.equals("DEV+")) {
            return TYPE_DEV_PLUS;
        } else if (name.equals("ROC")) {
            return TYPE_ROC;
        } else {
            return TYPE_DIG0;
        }
    }

    /**
     * sort 0 is priority, 1 alarm class text, 2 time and 3 state. For keys 0, 1 and 3, equal values count
     * the earlier alarm as greater. Equal times under key 2, or an unknown key, give false.
     */
    public boolean isGreater(Alarm b, int sort) {

        boolean greater = false;
        boolean equal = false;

        switch (sort) {
            case 2: // time
                greater = time.after(b.time);
                break;
            case 0: // priority
                equal = (priority == b.priority);
                greater = priority > b.priority;
                // Example: both have priority 2, this alarm is at 10 s and b at 20 s;
                // b.time.after(time) is true, so this one counts as greater.
                if (equal) {
                    greater = b.time.after(time);
                }
                break;
            case 1: // alarm class
                equal = alarmClass.toString().compareTo(b.alarmClass.toString()) == 0;
                greater = alarmClass.toString().compareTo(b.alarmClass.toString()) > 0;
                if (equal) {
                    greater = b.time.after(time);
                }
                break;
            case 3: // state
                equal = (state == b.state);
                greater = state > b.state;
                if (equal) {
                    greater = b.time.after(time);
                }
                break;
        }

        return greater;
    }

    //Setter
    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setExpressionValue(String expressionValue) {
        this.expressionValue = expressionValue;
    }

    public void setTime(Date date) {
        time = date;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimeMillis(long millis) {
        time = new Date(millis);
    }

    public int getPriority() {
        return priority;
    }

    public Date getTime() {
        return time;
    }

    public long getTimeMillis() {
        return time.getTime();
    }

    public StateDisplay getAlarmClass() {
        return alarmClass;
    }

    public Image getImage() {
        return alarmClass.getImage(state);
    }

    public Color getColor() {
        return alarmClass.getFillColor(state);
    }

    public Color getTextColor() {
        return alarmClass.getBorderColor(state);
    }

    /**
     * Writes the record that parseRecord reads back, less the time that the log store puts in
     * front: unitTextId;priority;state name;comment;type name;values 1, 2, 3 and 0;alarm class
     * name;priority;expression;limitId;text, with a ';' after each field. Empty text becomes one
     * space so no field is empty. A ';' inside a text would shift every later field.
     */
    public String serialize() {
        String s = "";

        s += alarmClass.getTextId() + ";";
        s += priority + ";";
        s += getStateName() + ";";

        String t = comment;
        if (t.length() == 0) t = " ";
        s += t + ";";

        s += getTypeName() + ";";
        // Written in the order limit, target, deadband, value, so parseRecord's fields 6 to 9 fill
        // slots 1, 2, 3 and 0.
        s += getValue(1) + ";" + getValue(2) + ";" + getValue(3) + ";" + getValue(0) + ";";
        // The class goes out through its toString and parseRecord finds the display again by that
        // name; of the two priorities only this second one is read back.
        s += alarmClass + ";" + priority + ";";

        t = expressionValue;
        if (t.length() == 0) t = " ";
        s += t + ";";

        s += limitId + ";";
        s += (text == null || text.length() == 0 ? " " : text) + ";";

        return s;
    }

    public String getRawText() {
        return text;
    }

    protected void setStateCode(int code) {
        state = code;
    }

    /**
     * Slot storage used by parseRecord; here it only prints a debug line, so a plain Alarm keeps
     * no slot values from a record.
     */
    protected void setExpressionValueAt(int index, String value) {
        if (RenvaZa.debug)
            System.out.println("SetExpressionValue should never be called in Alarm!");
    }

    /**
     * Reads a record shaped like serialize's output with the time as field 0. Delimiters come back
     * as tokens, so each ';' advances the field number and an empty field leaves the member as it
     * was; tokens are trimmed, so serialize's one-space placeholders come back as empty strings.
     * Fields 1 and 2, text id and first priority, are skipped.
     */
    public void parseRecord(String archiveString) {

        StringTokenizer st = new StringTokenizer(archiveString, ";", true);

        int field = 0;

        // Every slot starts as "0" so each slot holds a parsable value even when the record is
        // short.
        for (int i = 0; i < SLOT_COUNT; i++)
            setExpressionValueAt(i, "0");

        String nextToken;
        // A failing conversion, such as a non-numeric time or priority, ends the parse; fields
        // read before it keep their new values.
        try {
            while (st.hasMoreTokens()) {
                nextToken = st.nextToken().trim();
                if (nextToken.equals(";")) {
                    field++;
                    continue;
                }

                switch (field) {
                    case 0:
                        setTimeMillis((new Long(nextToken)).longValue());
                        break;
                    case 3:
                        state = parseStateName(nextToken);
                        break;
                    case 4:
                        comment = nextToken;
                        break;
                    case 5:
                        type = parseTypeName(nextToken);
                        break;
                    case 6:
                        setExpressionValueAt(1, nextToken);
                        break;
                    case 7:
                        setExpressionValueAt(2, nextToken);
                        break;
                    case 8:
                        setExpressionValueAt(3, nextToken);
                        break;
                    case 9:
                        setExpressionValueAt(0, nextToken);
                        break;
                    case 10:
                        alarmClass = RenvaZa.getInstance().getDataManager().getDisplays().findDisplay(nextToken);
                        break;
                    case 11:
                        // Integer.decode also accepts hexadecimal with a 0x or # prefix and octal
                        // with a leading 0.
                        priority = Integer.decode(nextToken).intValue();
                        break;
                    case 12:
                        expressionValue = nextToken;
                        break;
                    case 13:
                        // A bad limit id is ignored here, so limitId keeps its old value and the
                        // text in field 14 is still read.
                        try {
                            limitId = Integer.parseInt(nextToken);
                        } catch (Exception e) {
                        }
                        break;
                    case 14:
                        text = nextToken;
                        break;
                }

            }

        } catch (Exception e) {
            if (RenvaZa.debug) {
                System.out.println("Exception in Parsing Alarmrecord: " + e);
                System.out.println("\tRecord: " + archiveString);
            }
        }


    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

}
