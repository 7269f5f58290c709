/*
 * Maps an alarm type to the rule that evaluates it: digital, limit, deviation and rate-of-change
 * types each get their class, and any other type gives null.
 */
package renvaza.alarm;

public class RuleFactory {
    public static ValueRule create(int ruleType) {
        switch(ruleType) {
            case Alarm.TYPE_DIG0:
            case Alarm.TYPE_DIG1:
                return new FlagRule(ruleType);
            case Alarm.TYPE_LOLO:
            case Alarm.TYPE_LO:
            case Alarm.TYPE_HI:
            case Alarm.TYPE_HIHI:
                return new LimitEvaluator(ruleType);
            case Alarm.TYPE_DEV_MINUS:
            case Alarm.TYPE_DEV_PLUS:
                return new RangeRule(ruleType);
            case Alarm.TYPE_ROC:
                return new RateOfChangeAlarm(ruleType);
            default:
                return null;
        }
    }
}
