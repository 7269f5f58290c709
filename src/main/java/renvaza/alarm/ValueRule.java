package renvaza.alarm;

/**
 * Base for the rules that turn an alarm's numbers into a state code; the configured value is fixed
 * at construction.
 */
public abstract class ValueRule {

    private int value;

    public ValueRule(int val) {
        value = val;
    }

    /**
     * Gets the Value attribute of the ValueRule object
     *
     * @return    The Value value
     */
    public int getValue() {
        return value;
    }

    /**
     * Evaluates the alarm and returns the resulting state
     *
     * @param alarm  the alarm to evaluate
     * @return       the resulting state
     */
    public abstract int evaluate(Alarm alarm);
}
