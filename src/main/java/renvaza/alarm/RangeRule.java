package renvaza.alarm;

/**
 * Limit check with hysteresis: a value of 6 selects a lower limit, any other value an upper limit.
 */
public class RangeRule extends ValueRule {

    public RangeRule(int val) {
        super(val);
    }

    @Override
    public int evaluate(Alarm al) {
        // Werte: 0 Istwert, 2 Grenzwert, 1 und 3 Hysterese in Prozent
        // Typ 6: Untergrenze, sonst Obergrenze
        double range = getValue();
        double val = al.getNumber(0);
        // The hysteresis is a percentage of the actual value's size. Example: value 200 or -200
        // with 5 gives 10.
        double hyst = Math.abs(val) * al.getNumber(1) / 100;
        double grenze;
        if (range == 6.0) {
            grenze = (al.getNumber(2) - hyst);
        } else {
            grenze = (al.getNumber(2) + hyst);
        }
        int rc;

        int state = al.getStateCode();
        // From state 0 or 4 the alarm can rise to 1; from any other state only the release check
        // with the second hysteresis applies.
        if (state == 0 || state == 4) {
            // Grenzwert pruefen
            if (range == 6.0) {
                if (val < grenze) {
                    rc = 1;
                } else {
                    rc = 0;
                }
            } else {
                if (val > grenze) {
                    rc = 1;
                } else {
                    rc = 0;
                }
            }
        } else {
            // Grenzwert um die zweite Hysterese verschieben
            grenze = grenze + Math.abs(grenze) * (range == 6.0 ? al.getNumber(3) : -al.getNumber(3)) / 100;
            if (range == 6.0) {
                if (val >= grenze) {
                    rc = 4;
                } else {
                    rc = 0;
                }
            } else {
                if (val <= grenze) {
                    rc = 4;
                } else {
                    rc = 0;
                }
            }
        }
        return rc;
    }
}
