package renvaza.alarm;

/**
 * Base for the actions run on alarm events; only these match the event flags of
 * alarmaction-alarm-event-flag (1 come, 2 acknowledged, 4 gone, 8 reset).
 */
public abstract class EventAction extends AlarmAction {
}
