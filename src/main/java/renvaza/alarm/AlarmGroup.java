package renvaza.alarm;

import java.util.Hashtable;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.history.AbstractLogStore;
import renvaza.expr.Expression;
import renvaza.util.VisuAction;

/**
 * A named set of alarms; the active list holds only the items whose state is not 0 and is rebuilt
 * on refresh.
 */
public class AlarmGroup {

    private ItemList items = new ItemList();
    private Vector triggers = null;
    private ItemList activeItems = new ItemList();
    private String name;
    private DataManager manager = RenvaZa.getInstance().getDataManager();
    private AbstractLogStore alarmSource;

    /**
     * Rebuilds the active items and notifies the manager if the items changed
     */
    public synchronized void refresh() {
        // Only a change in the items rebuilds the list and notifies the manager, so unchanged
        // groups cost nothing per refresh cycle.
        if (items.changed()) {
            filterActive();
            // Notifying after the rebuild lets listeners read the new active list.
            manager.notifyGroup(this);
        }
    }

    /**
     * Collects all items whose state is not normal
     */
    public void filterActive() {
        // neue Liste bauen...
        activeItems = new ItemList();
        for (int i = 0; i < items.size(); i++) {
            Alarm al = items.getAlarm(i);
            if (al.getStateCode() != Alarm.STATE_NONE) {
                activeItems.add(al);
            }
        }
    }

    /**
     * Evaluates the trigger expressions
     *
     * @return    true if the trigger evaluates to true
     */
    public boolean isTriggered() {
        // No triggers, or an expression that evaluates to null, both count as not triggered.
        if (triggers != null) {
            Expression d = VisuAction.evaluate(triggers);
            if (d != null) {
                return d.isTrue();
            }
        }
        return false;
    }

    /**
     * Gets the Name attribute of the AlarmGroup object
     *
     * @return    The Name value
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Adds a feature to the Item attribute of the AlarmGroup object
     *
     * @param al  The feature to be added to the Item attribute
     */
    public void addItem(Alarm al) {
        items.add(al);
    }

    /**
     * Sets the Triggers attribute of the AlarmGroup object
     *
     * @param vec  The new Triggers value
     */
    public void setTriggers(Vector vec) {
        triggers = vec;
    }

    /**
     * Sets the Flag attribute of the active items
     */
    public void setFlag(int flag, boolean ok) {
        // Flags go only to the active items, not to every item of the group.
        getActiveItems().acknowledge(flag, ok);
    }

    /**
     * Resets the Flag attribute of the active items
     */
    public void resetFlag(int flag, boolean active) {
        getActiveItems().resetAlarms(flag, active);
    }

    /**
     * Gets the Name attribute of the AlarmGroup object
     *
     * @return    The Name value
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the Name attribute of the AlarmGroup object
     *
     * @param val  The new Name value
     */
    public void setName(String val) {
        name = val;
    }

    /**
     * Sets the AlarmSource attribute of the AlarmGroup object
     *
     * @param store  The new AlarmSource value
     */
    public void setAlarmSource(AbstractLogStore store) {
        alarmSource = store;
    }

    public void removeItem(Alarm item) {
        items.remove(item);
    }

    /**
     * Registers a state change of an item: the active list is rebuilt on the next refresh, the
     * related items follow and the actions of the item's class run
     */
    public void register(Alarm al) {
        items.markChanged();
        items.updateRelated(al);
        if (al.getAlarmClass() != null) {
            al.getAlarmClass().runActions(al);
        }
    }

    /**
     * Gets the ActiveItems attribute of the AlarmGroup object
     *
     * @return    The ActiveItems value
     */
    public ItemList getActiveItems() {
        return activeItems;
    }

    /**
     * Gets the AlarmSource attribute of the AlarmGroup object
     *
     * @return    The AlarmSource value
     */
    public AbstractLogStore getAlarmSource() {
        return alarmSource;
    }

    public void resolve(Hashtable values, Vector itemNames, Vector defaultFlag) {
        items.resolve(values, itemNames, defaultFlag);
    }

    /**
     * Plain groups return false, so the manager also refreshes the group of all alarms after
     * notifying them.
     */
    public boolean isAllAlarms() {
        return false;
    }
}
