/*
 * Holds a color and a tolerance read from tagged string attributes.
 */
package renvaza.chart;

import java.awt.Color;

class ToleranceParser {

    protected double tolerance;
    protected Color color;

    public ToleranceParser() {
    }

    public Color getColor() {
        return color;
    }

    public double getTolerance() {
        return tolerance;
    }

    public void setAttribute(String tag, String value) {
        // Tags match in any case and others are ignored; Double.valueOf throws
        // NumberFormatException on a non-numeric tolerance.
        if (tag.equalsIgnoreCase("color")) {
            color = renvaza.util.StringUtil.parseColor(value);
        } else if (tag.equalsIgnoreCase("tolerance")) {
            tolerance = Double.valueOf(value).doubleValue();
        }
    }

}
