/*
 * Holds alarms in a Vector in display order and works on them as a group: filtering by class and
 * priority, sorting by one of isGreater's keys, acknowledging or resetting by limit id, and
 * detecting changes. The modified flag is set by add, insert, remove and markChanged; changed()
 * lets each AlarmItem update its state, then reads and clears the flag. resolve and loadTexts pass
 * their arguments on to the items, and updateRelated moves LO or HI alarms to ACK when their LOLO
 * or HIHI partner fires.
 */
package renvaza.alarm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.util.StringUtil;

public class ItemList {

    public static final int PRIORITY_LOW = 0;
    public static final int PRIORITY_MEDIUM = 1;
    public static final int PRIORITY_HIGH = 2;
    public static final int PRIORITY_CRITICAL = 3;

    private Vector items = new Vector();
    private boolean modified = false;

    public ItemList() {
    }

    /**
     * Copies the references from a, then b, into a new list, so the alarms themselves are shared
     * with both sources.
     */
    public ItemList(ItemList a, ItemList b) {
        this();
        Enumeration e = a.items.elements();
        while (e.hasMoreElements())
            items.addElement(e.nextElement());
        e = b.items.elements();
        while (e.hasMoreElements())
            items.addElement(e.nextElement());
    }

    /**
     * Does not set the modified flag, so a following changed() reports only item updates.
     */
    public void clear() {
        items.removeAllElements();
    }

    //Filter
    public ItemList filter(Vector selected, int prioLow, int prioHigh) {
        // With no class selection and the full priority range 0 to 255 the list itself, not a
        // copy, is returned, and only the other path drops alarms whose time is 0.
        if ((selected.isEmpty()) && (prioLow == 0)
                && (prioHigh == 255))
            return this;
        else {
            ItemList result = new ItemList();

            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                Alarm a = (Alarm) e.nextElement();
                // An empty selection accepts every class; the priority bounds are inclusive, so
                // prioLow 1 and prioHigh 2 keep priorities 1 and 2.
                if ((selected.isEmpty() || StringUtil.containsInt(selected, a.getAlarmClass().getTextId()))
                        && (a.getPriority() >= prioLow) && (a.getPriority() <= prioHigh)
                        && (a.getTime().getTime() != 0)) {
                    result.add(a);
                }
            }

            return result;
        }
    }

    /**
     * Insertion sort, ascending by isGreater when order is true, descending otherwise. Descending
     * moves past elements that are not greater, equal ones included, which reverses runs of equal
     * elements; reversing the list first restores their original order.
     */
    public void sortInsertion(int sort, boolean order) {
        if (!order)
            this.reverse();

        int n = size();
        Alarm temp;
        for (int i = 1; i < n; i++) {
            temp = getAlarm(i);
            int j = i - 1;
            while (j >= 0 && // ascending?
                    ((order && getAlarm(j).isGreater(temp, sort)) ||
                    // descending?
                            (!order && !getAlarm(j).isGreater(temp, sort)))) {
                items.setElementAt(getAlarm(j), j + 1);
                j--;
            }
            items.setElementAt(temp, j + 1);
        }

    }

    /**
     * Selection sort by swapping, so equal elements can change places; order works as in
     * sortInsertion, and descending also reverses the list first.
     */
    public void sortSelection(int sort, boolean order) {
        if (!order)
            this.reverse();

        int n = size();
        for (int i = 0; i < n; i++) {
            int kleinstesIndex = i;
            for (int j = i + 1; j < n; j++) {
                if ((order && getAlarm(kleinstesIndex).isGreater(getAlarm(j), sort)) ||
                        // descending?
                        (!order && !getAlarm(kleinstesIndex).isGreater(getAlarm(j), sort))) {
                    kleinstesIndex = j;
                }
            }
            if (i != kleinstesIndex)
                swap(i, kleinstesIndex);
        }

    }

    /**
     * Returns null for an index at or past the end; a negative index throws from Vector.
     */
    public Alarm getAlarm(int index) {
        if (index < items.size()) {
            return (Alarm) items.elementAt(index);
        } else {
            return null;
        }
    }

    public int size() {
        return items.size();
    }

    /**
     * With ackAll every alarm is acknowledged; otherwise only the first alarm with the given limit
     * id is, and the loop stops there.
     */
    public void acknowledge(int limitId, boolean ackAll) {

        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Alarm a = (Alarm) e.nextElement();
            if (ackAll) {
                a.acknowledge();
            } else if (a.getLimitId() == limitId) {
                a.acknowledge();
                return;
            }
        }
    }

    /**
     * Same rule as acknowledge: all alarms with resetAll, otherwise only the first match of the
     * limit id.
     */
    public void resetAlarms(int limitId, boolean resetAll) {

        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Alarm a = (Alarm) e.nextElement();
            if (resetAll) {
                a.reset();
            } else if (a.getLimitId() == limitId) {
                a.reset();
                return;
            }
        }
    }

    public void add(Alarm a) {
        items.addElement(a);
        modified = true;
    }

    public void insert(Alarm a, int index) {
        items.insertElementAt(a, index);
        modified = true;
    }

    public void remove(Alarm a) {
        items.removeElement(a);
        modified = true;
    }

    public void markChanged() {
        modified = true;
    }

    /**
     * Evaluates the alarm items and tells whether the list changed since the last call: an item
     * was added, removed or registered a new state, or its time was updated
     */
    public boolean changed() {
        // Every AlarmItem is updated, even after one has reported a change, so no item skips its
        // evaluation; the flag is cleared on every call.
        boolean result = false;
        for (int i = 0; i < items.size(); i++) {
            Alarm a = getAlarm(i);
            if (a instanceof AlarmItem && ((AlarmItem) a).updateState()) {
                result = true;
            }
        }
        result = result || modified;
        modified = false;
        return result;
    }

    /**
     * Collects the variables that the alarm items read, see AlarmItem.collectValues
     */
    public void resolve(Hashtable values, Vector variableNames, Vector variableValues) {
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof AlarmItem) {
                ((AlarmItem) items.elementAt(i)).collectValues(values, variableNames, variableValues);
            }
        }
    }

    /**
     * isActive is called on every alarm, with no stop at the first active one.
     */
    public boolean hasActiveAlarm() {
        boolean active = false;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            Alarm a = (Alarm) e.nextElement();
            active = a.isActive() || active;
        }
        return active;
    }

    /**
     * When current is LOLO (2) or HIHI (5), the related LO (3) or HI (4) alarms of the same group
     * that are still in INTO are moved to ACK.
     */
    public void updateRelated(Alarm current) {
        int t = current.getType();
        // Only for value alarms
        if ((t == Alarm.TYPE_HIHI) || (t == Alarm.TYPE_LOLO)) {
            Enumeration e = items.elements();

            while (e.hasMoreElements()) {
                Alarm a = (Alarm) e.nextElement();
                if (a == current)
                    continue;

                if (((t == Alarm.TYPE_LOLO) && (a.getType() == Alarm.TYPE_LO)) ||
                        ((t == Alarm.TYPE_HIHI) && (a.getType() == Alarm.TYPE_HI))) {
                    // Check for same group
                    if (a.isSameGroup(current)) {
                        // Only alarms still in INTO move; a HI alarm already in ACK or OUTOF is
                        // left as it is.
                        if (a.getStateValue() == Alarm.FLAG_INTO) {
                            a.setState(Alarm.FLAG_ACK);
                        }
                    }
                }
            }

        }
    }


    private void swap(int i, int j) {
        Alarm tmp = (Alarm) items.elementAt(i);
        items.setElementAt(items.elementAt(j), i);
        items.setElementAt(tmp, j);
    }

    /**
     * Swaps pairs from both ends; for 5 items it swaps 0 with 4 and 1 with 3 and leaves the middle
     * one.
     */
    private void reverse() {
        int len = items.size();
        for (int i = 0; i < (len / 2); i++) {
            swap(i, len - i - 1);
        }
    }

    public void loadTexts(Hashtable textsByVisu, Vector textsByKeyTexts, Vector textsByKeyKeys) {
        for (int i = 0; i < items.size(); i++) {
            ((Alarm) items.elementAt(i)).loadTexts(textsByVisu, textsByKeyTexts, textsByKeyKeys);
        }
    }
}
