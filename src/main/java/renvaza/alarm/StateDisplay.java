package renvaza.alarm;

import java.awt.Color;
import java.awt.Image;

import renvaza.RenvaZa;

/**
 * Holds up to four colors and images per display, chosen by mapping an alarm state code to an
 * index 0 to 3.
 */
public class StateDisplay {

    public final static int INDEX_INTO = 0;
    public final static int INDEX_ACK = 1;
    public final static int INDEX_OUTOF = 2;
    public final static int INDEX_RESET = 3;

    private Color[] borderColors;
    private Color[] fillColors;
    private Image[] images;
    private int textId;
    private String name;
    private int state;
    private ActionRegistry actions;

    {
        // Four slots each, matching the indices 0 to 3; any other index given to the setters
        // throws ArrayIndexOutOfBoundsException.
        borderColors = new Color[4];
        fillColors = new Color[4];
        images = new Image[4];
        actions = new ActionRegistry();
    }

    /**
     * Sets the Image attribute of the StateDisplay object
     *
     * @param fileName  The new Image value
     * @param index     index of the image
     */
    public void setImage(String fileName, int index) {
        // The file name is trimmed before loading, so surrounding blanks in the configuration are
        // ignored.
        images[index] = RenvaZa.getInstance().getCore().loadImage(fileName.trim());
    }

    /**
     * Sets the FillColor attribute of the StateDisplay object
     *
     * @param color  The new FillColor value
     * @param index  index of the color
     */
    public void setFillColor(Color color, int index) {
        fillColors[index] = color;
    }

    /**
     * Sets the BorderColor attribute of the StateDisplay object
     *
     * @param color  The new BorderColor value
     * @param index  index of the color
     */
    public void setBorderColor(Color color, int index) {
        borderColors[index] = color;
    }

    /**
     * Sets the Name attribute of the StateDisplay object
     *
     * @param val  The new Name value
     */
    public void setName(String val) {
        name = val;
    }

    /**
     * Sets the TextId attribute of the StateDisplay object
     *
     * @param val  The new TextId value
     */
    public void setTextId(int val) {
        textId = val;
    }

    /**
     * Sets the State attribute of the StateDisplay object
     *
     * @param val  The new State value
     */
    public void setState(int val) {
        state = val;
    }

    /**
     * Gets the State attribute of the StateDisplay object
     *
     * @return    The State value
     */
    public int getState() {
        return state;
    }

    /**
     * Gets the TextId attribute of the StateDisplay object
     *
     * @return    The TextId value
     */
    public int getTextId() {
        return textId;
    }

    /**
     * Gets the BorderColor attribute of the StateDisplay object
     *
     * @return       The BorderColor value
     */
    public Color getBorderColor(int state) {
        // The argument is an alarm state code, not an index; it is mapped first.
        return borderColors[toStateIndex(state)];
    }

    /**
     * Gets the FillColor attribute of the StateDisplay object
     *
     * @return       The FillColor value
     */
    public Color getFillColor(int state) {
        return fillColors[toStateIndex(state)];
    }

    /**
     * Gets the Name attribute of the StateDisplay object
     *
     * @return    The Name value
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the Image attribute of the StateDisplay object
     *
     * @return       The Image value
     */
    public Image getImage(int state) {
        return images[toStateIndex(state)];
    }

    /**
     * Gets the Name attribute of the StateDisplay object
     *
     * @return    The Name value
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Adds a feature to the Action attribute of the StateDisplay object
     *
     * @param action  The feature to be added to the Action attribute
     */
    public void addAction(AlarmAction action) {
        actions.addAction(action);
    }

    /**
     * Passes the alarm on to the registered actions
     */
    public void runActions(Alarm al) {
        actions.executeActions(al);
    }

    /**
     * Maps an alarm state to the index of the colors and images
     */
    private int toStateIndex(int state) {
        // Codes are bit values: 1 maps to 0, 2 to 1, 4 to 2, 8 to 3. Any other code, including 0
        // or combined bits such as 3, falls back to index 0.
        if (state == Alarm.FLAG_ACK) {
            return INDEX_ACK;
        } else if (state == Alarm.FLAG_INTO) {
            return INDEX_INTO;
        } else if (state == Alarm.FLAG_OUTOF) {
            return INDEX_OUTOF;
        } else if (state == Alarm.FLAG_RESET) {
            return INDEX_RESET;
        } else {
            return INDEX_INTO;
        }
    }
}
