package renvaza.alarm;

/**
 * Auswertung der Regel. Entscheidet ob ein Alarm zu triggern hat.
 * Ermittelt den Zustand des Alarms.
 *
 */
public class LimitEvaluator extends ValueRule {

  public LimitEvaluator (int op) {
    super(op);
  }
  /**
   *
   * @param a alarm reference
   * @return new state of the alarm (0: inactive, 1: active, 4: pending)
   */
  public int evaluate(Alarm a) {

    int currentState = a.getStateCode();
    double monitoredValue = a.getNumber(0); // monitored value
    int rule = getValue();

    // When inactive or pending, the alarm triggers on crossing the limit. Rules 2 and 3 trigger
    // below the limit; the others trigger above it.
    if(currentState == 0
    || currentState == 4) {
      // is the limit exceeded?
      if (rule != 3 && rule != 2) {
        if(a.getValue(1) < monitoredValue) return 1;
      }
      else {
        if(a.getValue(1) > monitoredValue) return 1;
      }
    }
    else {
      // past the deadband (a percentage of the limit's size)? A low alarm goes above the limit plus
      // the deadband.
      double deadbandValue = (a.getValue(1) + Math.abs(a.getValue(1)) * ((rule == 3 || rule == 2) ? a.getValue(3) : -a.getValue(3)) / 100.0);
      if (rule != 3 && rule != 2) {
        if(monitoredValue <= deadbandValue) return 4;
      }
      else {
        if(monitoredValue >= deadbandValue) return 4;
      }
    }

    return 0;
  }
}
