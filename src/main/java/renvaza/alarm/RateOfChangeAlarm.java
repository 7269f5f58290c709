/*
 * Rule that raises or clears an alarm from how fast its value changes between calls to evaluate,
 * keeping the previous sample in lastTime and lastValue.
 */
package renvaza.alarm;

import java.util.Date;

public class RateOfChangeAlarm extends ValueRule {

    private long lastTime = 0;
    private double lastValue = 0;

    public RateOfChangeAlarm(int type) {
        super(type);
    }

    /**
     * Compares the absolute change per millisecond since the previous sample with the rate
     * limit per time base. For example, 6 per minute becomes 6/60000 = 0.0001 per ms.
     */
    @Override
    public int evaluate(Alarm item) {
        double value = item.getNumber(Alarm.SLOT_VALUE);
        long now = (new Date()).getTime();

        double difference = value - lastValue;
        long elapsed = now - lastTime;
        // The first call (lastTime 0) and calls with no elapsed time only store the sample and
        // report no change.
        if (lastTime != 0 && elapsed > 0) {
            double timeBaseValue = item.getValue(Alarm.SLOT_DEADBAND);
            double timeBaseMillis;

            // Deadband slot codes: 0 seconds, 1 minutes, 2 hours; any other value counts as
            // seconds.
            if (timeBaseValue == 0.0) //sec
                timeBaseMillis = 1000.0; //millis
            else if (timeBaseValue == 1.0) //min
                timeBaseMillis = 60000.0; //millis
            else if (timeBaseValue == 2.0) //hour
                timeBaseMillis = 3600000.0; //millis
            else //sec
                timeBaseMillis = 1000.0; //millis

            double deltaValue = difference;
            if (deltaValue < 0) deltaValue = -1 * deltaValue;
            double currentRate = deltaValue / elapsed;

            double rate = item.getValue(Alarm.SLOT_LIMIT) / timeBaseMillis;
            int currentState = item.getStateValue();
            // While active the alarm clears once the rate falls to or below the limit; otherwise
            // it is raised when the rate exceeds it.
            if ((currentState != Alarm.STATE_NONE) && (currentState != Alarm.FLAG_OUTOF)) {
                if (currentRate <= rate) {
                    return Alarm.FLAG_OUTOF;
                }
            } else if (currentRate > rate) {
                return Alarm.FLAG_INTO;
            }

        }

        // A returned state change skips this, so the next call measures from the same older
        // sample.
        lastValue = value;
        lastTime = now;

        return Alarm.STATE_NONE;
    }
}
