/*
 * Evaluates a limit alarm with hysteresis: the rule value selects a lower limit for TYPE_DEV_MINUS
 * and an upper limit otherwise. While the alarm is in STATE_NONE or FLAG_OUTOF, passing the limit
 * widened by the first percentage gives FLAG_INTO. In any other state, FLAG_OUTOF needs the value
 * back past that limit, moved inward by the second percentage; otherwise STATE_NONE is returned.
 */
package renvaza.alarm;

public class RangeRule extends ValueRule {

    public RangeRule(int val) {
        super(val);
    }

    @Override
    public int evaluate(Alarm al) {
        // Werte: 0 Istwert, 2 Grenzwert, 1 und 3 Hysterese in Prozent
        // Typ 6: Untergrenze, sonst Obergrenze
        int type = getValue();
        double val = al.getNumber(0);
        // The hysteresis is a percentage of the actual value's size. Example: value 200 or -200
        // with 5 gives 10.
        double hyst = Math.abs(val) * al.getNumber(1) / 100;
        double grenze;
        if (type == Alarm.TYPE_DEV_MINUS) {
            grenze = (al.getNumber(2) - hyst);
        } else {
            grenze = (al.getNumber(2) + hyst);
        }
        int rc;

        // Example, upper limit 100, percentages 5 and 10, value 110: hyst 5.5 and limit 105.5, so
        // an idle alarm goes into; leaving then needs the value at or below 105.5 - 10.55 = 94.95.
        int state = al.getStateCode();
        if (state == Alarm.STATE_NONE || state == Alarm.FLAG_OUTOF) {
            // Grenzwert pruefen
            if (type == Alarm.TYPE_DEV_MINUS) {
                if (val < grenze) {
                    rc = Alarm.FLAG_INTO;
                } else {
                    rc = Alarm.STATE_NONE;
                }
            } else {
                if (val > grenze) {
                    rc = Alarm.FLAG_INTO;
                } else {
                    rc = Alarm.STATE_NONE;
                }
            }
        } else {
            // Grenzwert um die zweite Hysterese verschieben
            grenze = grenze + Math.abs(grenze) * (type == Alarm.TYPE_DEV_MINUS ? al.getNumber(3) : -al.getNumber(3)) / 100;
            if (type == Alarm.TYPE_DEV_MINUS) {
                if (val >= grenze) {
                    rc = Alarm.FLAG_OUTOF;
                } else {
                    rc = Alarm.STATE_NONE;
                }
            } else {
                if (val <= grenze) {
                    rc = Alarm.FLAG_OUTOF;
                } else {
                    rc = Alarm.STATE_NONE;
                }
            }
        }
        return rc;
    }
}
