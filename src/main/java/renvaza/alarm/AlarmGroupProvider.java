package renvaza.alarm;

/**
 * Declares the methods for access to the current alarmgroup
 */
public interface AlarmGroupProvider {

  public AlarmGroup getAlarmGroup();
}
