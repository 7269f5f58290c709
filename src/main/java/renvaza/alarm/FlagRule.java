/*
 * Gives FLAG_INTO when the alarm's first number equals the rule flag, FLAG_OUTOF otherwise.
 */
package renvaza.alarm;

public class FlagRule extends ValueRule {

    public FlagRule(int val) {
        super(val);
    }

    @Override
    public int evaluate(Alarm al) {
        // Any nonzero rule value counts as 1.
        int value = getValue() == 0 ? 0 : 1;
        if (al.getNumber(0) == value) {
            return Alarm.FLAG_INTO;
        } else {
            return Alarm.FLAG_OUTOF;
        }
    }
}
