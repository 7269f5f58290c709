package renvaza.alarm;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.RenvaZa;

/**
 * Ordered list of the configured alarm groups; name lookups are case-insensitive.
 */
public class AlarmGroupList {

    private Vector groups;

    {
        groups = new Vector();
    }

    /**
     * Adds a feature to the Group attribute of the AlarmGroupList object
     *
     * @param grp  The feature to be added to the Group attribute
     */
    public void addGroup(AlarmGroup grp) {
        groups.addElement(grp);
    }

    /**
     * Gets the Group attribute of the AlarmGroupList object
     *
     * @return   The Group value
     */
    public AlarmGroup getGroup(int i) {
        return (AlarmGroup) groups.elementAt(i);
    }

    /**
     * Gets the GroupCount attribute of the AlarmGroupList object
     *
     * @return    The GroupCount value
     */
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Finds a group by name; "__ANY__" stands for the group of all alarms
     *
     * @return      The Group value
     */
    public AlarmGroup findGroup(String name) {
        AlarmGroup grp;
        // The name is matched exactly here, while the other group names are matched ignoring case;
        // a null name throws NullPointerException.
        if (name.equals("__ANY__")) {
            return RenvaZa.getInstance().getDataManager().getAnyGroup();
        }
        for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            grp = (AlarmGroup) e.nextElement();
            // Returns the first match, so with duplicate names the group added earlier wins.
            if (grp.toString().equalsIgnoreCase(name)) {
                return grp;
            }
        }
        return null;
    }

    /**
     * Holds this list's lock while each group refreshes and notifies its views.
     */
    public synchronized void refreshAll() {
        for (Enumeration e = groups.elements(); e.hasMoreElements(); ) {
            ((AlarmGroup) e.nextElement()).refresh();
        }
    }

    /**
     * Resolves the groups whose names are listed in groupNames
     */
    public void resolveAll(Hashtable values, Vector groupNames, Vector itemNames, Vector defaultFlag) {
        AlarmGroup grp;

        for (int j = 0; j < groups.size(); j++) {
            grp = (AlarmGroup) groups.elementAt(j);
            // Only groups named exactly (case-sensitive) in groupNames are resolved; the rest keep
            // their current items.
            if (groupNames.contains(grp.getName())) {
                grp.resolve(values, itemNames, defaultFlag);
            }
        }
    }
}
