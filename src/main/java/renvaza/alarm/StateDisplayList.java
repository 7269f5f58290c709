package renvaza.alarm;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Ordered list of state displays, looked up by index, text id or name.
 */
public class StateDisplayList {

    private Vector displays;

    {
        displays = new Vector();
    }

    /**
     * Adds a feature to the Display attribute of the StateDisplayList object
     *
     * @param display  The feature to be added to the Display attribute
     */
    public void addDisplay(StateDisplay display) {
        displays.addElement(display);
    }

    /**
     * Gets the DisplayCount attribute of the StateDisplayList object
     *
     * @return    The DisplayCount value
     */
    public int getDisplayCount() {
        return displays.size();
    }

    /**
     * Gets the DisplayById attribute of the StateDisplayList object
     *
     * @return    The DisplayById value
     */
    public StateDisplay getDisplayById(int id) {
        StateDisplay disp;
        for (Enumeration e = displays.elements(); e.hasMoreElements(); ) {
            disp = (StateDisplay) e.nextElement();
            // Returns the first display with the id, or null if none has it.
            if (disp.getTextId() == id) {
                return disp;
            }
        }
        return null;
    }

    /**
     * Gets the Display attribute of the StateDisplayList object
     *
     * @return      The Display value
     */
    public StateDisplay findDisplay(String name) {
        StateDisplay disp;
        for (Enumeration e = displays.elements(); e.hasMoreElements(); ) {
            disp = (StateDisplay) e.nextElement();
            // Exact, case-sensitive match; a display without a name throws NullPointerException
            // here.
            if (disp.getName().equals(name)) {
                return disp;
            }
        }
        return null;
    }

    /**
     * Gets the Display attribute of the StateDisplayList object
     *
     * @return   The Display value
     */
    public StateDisplay getDisplay(int i) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to count-1.
        return (StateDisplay) displays.elementAt(i);
    }
}
