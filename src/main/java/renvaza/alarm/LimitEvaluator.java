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
    double monitoredValue = a.getNumber(Alarm.SLOT_VALUE); // monitored value
    int type = getValue();

    // When inactive or pending, the alarm triggers on crossing the limit. LOLO and LO trigger
    // below the limit; the others trigger above it.
    if(currentState == Alarm.STATE_NONE
    || currentState == Alarm.FLAG_OUTOF) {
      // is the limit exceeded?
      if (type != Alarm.TYPE_LO && type != Alarm.TYPE_LOLO) {
        if(a.getValue(Alarm.SLOT_LIMIT) < monitoredValue) return Alarm.FLAG_INTO;
      }
      else {
        if(a.getValue(Alarm.SLOT_LIMIT) > monitoredValue) return Alarm.FLAG_INTO;
      }
    }
    else {
      // past the deadband (a percentage of the limit's size)? A low alarm goes above the limit plus
      // the deadband.
      double deadbandValue = (a.getValue(Alarm.SLOT_LIMIT) + Math.abs(a.getValue(Alarm.SLOT_LIMIT)) * ((type == Alarm.TYPE_LO || type == Alarm.TYPE_LOLO) ? a.getValue(Alarm.SLOT_DEADBAND) : -a.getValue(Alarm.SLOT_DEADBAND)) / 100.0);
      if (type != Alarm.TYPE_LO && type != Alarm.TYPE_LOLO) {
        if(monitoredValue <= deadbandValue) return Alarm.FLAG_OUTOF;
      }
      else {
        if(monitoredValue >= deadbandValue) return Alarm.FLAG_OUTOF;
      }
    }

    return Alarm.STATE_NONE;
  }
}
