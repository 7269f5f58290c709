/*
 * Alarm rebuilt from a stored record: parseRecord stores each slot's text through
 * setExpressionValueAt, getValue parses it as a double, and the group is fixed at construction.
 */
package renvaza.alarm;

//Virtual Item for AlarmList
public class VirtualAlarm extends Alarm {

    private String[] values = new String[SLOT_COUNT];
    private AlarmGroup group;

    public VirtualAlarm(AlarmGroup group) {
        this.group = group;
    }

    @Override
    public double getValue(int which) {
        return Double.valueOf(values[which]).doubleValue();
    }

    @Override
    protected void setExpressionValueAt(int index, String value) {
        values[index] = value;
    }

    @Override
    public AlarmGroup getGroup() {
        return group;
    }

}
