package renvaza.alarm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.VisuVariable;
import renvaza.history.AbstractLogStore;
import renvaza.history.RingBufferLog;
import renvaza.RenvaZa;
import renvaza.util.Controller;
import renvaza.util.PeriodicTask;

/**
 * Central owner of alarm groups, displays, formats and listeners; a periodic task started in the
 * constructor refreshes the groups.
 */
public class DataManager implements Controller {

    private AlarmGroupList groupList;
    private StateDisplayList displayList = new StateDisplayList();
    private DateFormat dateFormat, timeFormat;
    private Hashtable values;
    private PeriodicTask refresher;
    private Hashtable listeners;
    private AlarmTreeHolder anyGroup;
    private boolean paused;
    private boolean locked;
    private boolean useLimitId;
    private boolean templateEnabled;

    public DataManager() {
        groupList = new AlarmGroupList();
        // Both formats start as the same default object until one of the setters replaces it.
        timeFormat = dateFormat = new SimpleDateFormat();
        values = new Hashtable();
        // Refreshes every 200 ms from construction on; stopRefresher ends it and startRefresher
        // creates a new one.
        refresher = new PeriodicTask(this, 200, 0);
        refresher.start();
        listeners = new Hashtable();
        anyGroup = new AlarmTreeHolder(this);
    }

    /**
     * Creates a new log store
     *
     * @return    The LogStore value
     */
    public AbstractLogStore createLogStore() {
        // Each store keeps 1000 entries in a ring buffer.
        return new RingBufferLog(1000);
    }

    /**
     * Gets the Groups attribute of the DataManager object
     *
     * @return    The Groups value
     */
    public AlarmGroupList getGroups() {
        return groupList;
    }

    /**
     * Gets the Displays attribute of the DataManager object
     *
     * @return    The Displays value
     */
    public StateDisplayList getDisplays() {
        return displayList;
    }

    /**
     * Adds a feature to the Group attribute of the DataManager object
     *
     * @param grp  The feature to be added to the Group attribute
     */
    public void addGroup(AlarmGroup grp) {
        groupList.addGroup(grp);
    }

    /**
     * Adds a feature to the Display attribute of the DataManager object
     *
     * @param disp  The feature to be added to the Display attribute
     */
    public void addDisplay(StateDisplay disp) {
        displayList.addDisplay(disp);
    }

    /**
     * Sets the DateFormat attribute of the DataManager object
     *
     * @param format  The new DateFormat value
     */
    public void setDateFormat(String format) {
        dateFormat = new SimpleDateFormat(format);
    }

    /**
     * Sets the TimeFormat attribute of the DataManager object;
     * every 't' of the pattern is replaced by 'a'
     *
     * @param format  The new TimeFormat value
     */
    public void setTimeFormat(String format) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < format.length(); i++) {
            // Every 't' becomes 'a', the SimpleDateFormat letter for AM/PM. Example: "hh:mm tt"
            // becomes "hh:mm aa".
            if (format.charAt(i) == 't') {
                out.append('a');
            } else {
                out.append(format.charAt(i));
            }
        }
        timeFormat = new SimpleDateFormat(out.toString());
    }

    /**
     * Gets the TimeFormat attribute of the DataManager object
     *
     * @return    The TimeFormat value
     */
    public DateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Gets the DateFormat attribute of the DataManager object
     *
     * @return    The DateFormat value
     */
    public DateFormat getDateFormat() {
        return dateFormat;
    }

    /**
     * Sets the Values attribute of the DataManager object
     *
     * @param values  The new Values value
     */
    public void setValues(Hashtable values) {
        this.values = values;
    }

    /**
     * Gets the Values attribute of the DataManager object
     *
     * @return    The Values value
     */
    public Hashtable getValues() {
        return values;
    }

    public void resolve(Vector groupNames, Vector itemNames, Vector defaultFlag) {
        groupList.resolveAll(values, groupNames, itemNames, defaultFlag);
    }

    /**
     * Exceptions are logged and swallowed so one failing refresh does not end the periodic task.
     */
    public void onIndex(int context) {
        try {
            if (groupList.getGroupCount() > 0) {
                groupList.refreshAll();
            }
        } catch (Exception e) {
            RenvaZa.logException(e, "");
        }
    }

    public void startRefresher() {
        // After stopRefresher set it to null, a new task is created; resumeTask is called in both
        // cases.
        if (refresher == null) {
            refresher = new PeriodicTask(this, 200, 0);
            refresher.start();
        }
        refresher.resumeTask();
    }

    public void stopRefresher() {
        if (refresher != null) {
            // Pauses before stopping; the null field afterwards tells startRefresher to build a
            // new task.
            refresher.pause();
            refresher.stopTask();
            refresher = null;
        }
    }

    /**
     * Refreshes the views registered for the group and, unless the group
     * is the group of all alarms, the group of all alarms
     */
    public void notifyGroup(AlarmGroup grp) {
        Vector v = (Vector) listeners.get(grp);
        Enumeration e;
        if (v != null) {
            for (e = v.elements(); e.hasMoreElements(); ) {
                ((AlarmView) e.nextElement()).refresh();
            }
        }

        // The all-alarms group is itself passed in recursively; its isAllAlarms result ends the
        // recursion, since otherwise it would recurse without end.
        if (!grp.isAllAlarms()) {
            // The all-alarms list is rebuilt before its views refresh, so they see the change from
            // this group.
            anyGroup.filterActive();
            notifyGroup(anyGroup);
        }
    }

    /**
     * Registers the view for its current group
     */
    public void addListener(AlarmView view) {
        // Listeners are keyed by the view's current group; a view without a group is not
        // registered, and duplicate registrations are ignored.
        AlarmGroup grp = view.getCurrentGroup();
        if (grp != null) {
            if (listeners.containsKey(grp)) {
                Vector v = (Vector) listeners.get(grp);
                if (!v.contains(view)) {
                    v.addElement(view);
                }
            } else {
                Vector v = new Vector();
                v.addElement(view);
                listeners.put(grp, v);
            }
        }
    }

    /**
     * Gets the DataPoint attribute of the DataManager object
     *
     * @return      The DataPoint value
     */
    public VisuVariable getDataPoint(String name) {
        return (VisuVariable) values.get(name);
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets the Paused attribute of the DataManager object
     *
     * @param val  The new Paused value
     */
    public void setPaused(boolean val) {
        paused = val;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean val) {
        locked = val;
    }

    /**
     * Sets the AlarmSource attribute of the DataManager object
     *
     * @param store  The new AlarmSource value
     */
    public void setAlarmSource(AbstractLogStore store) {
        anyGroup.setAlarmSource(store);
    }

    /**
     * Gets the AnyGroup attribute of the DataManager object
     *
     * @return    The AnyGroup value
     */
    public AlarmGroup getAnyGroup() {
        return anyGroup;
    }

    /**
     * Alarm texts are looked up by limit id rather than by target value
     */
    public boolean isUseLimitId() {
        return useLimitId;
    }

    public void setUseLimitId(boolean val) {
        useLimitId = val;
    }

    /**
     * Alarm texts are templates whose tags such as "<VALUE>" are filled in
     */
    public boolean isTemplateEnabled() {
        return templateEnabled;
    }

    public void setTemplateEnabled(boolean val) {
        templateEnabled = val;
    }
}
