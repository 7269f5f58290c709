/*
 * Abstract base for the nodes of a postfix expression; each node reports a TYPE_ code and gives
 * its value as an object or a number.
 */
package renvaza.expr;

import renvaza.chart.ColumnSpec;

public abstract class Expression
{
    public static final int TYPE_CONSTANT = 0;
    public static final int TYPE_OPERATOR = 1;
    public static final int TYPE_VARIABLE = 2;
    public static final int TYPE_FUNCTION = 3;
    String text;


    public Expression()
    {

    }

    public Expression(String expr)
    {
	// The text from ColumnSpec.stripAccelerators is lowercased and loses one leading dot, so
	// ".Speed" would become "speed".
	text = ColumnSpec.stripAccelerators(expr).toLowerCase();

    if (text.startsWith(".")) {
        text = text.substring(1);
    }
    }

    public Expression(String expr, boolean lowerCase)
    {
        if (lowerCase) {
            text = ColumnSpec.stripAccelerators(expr).toLowerCase();
        } else {
            text = ColumnSpec.stripAccelerators(expr);
        }

        if (text.startsWith(".")) {
            text = text.substring(1);
        }
    }

    abstract public int getType();

    abstract public Object getObject();

    abstract public Object getObject(boolean formatted);

    abstract public Number getNumber();

    abstract public Object copy(ColumnSpec chart);


    public String toString()
    {
	return text;
    }

    public boolean isTrue()
    {
        boolean bVal = false;

        // Numbers count as true only when their int value is 1, so 2 is false and 1.7, truncated
        // to 1, is true; a Boolean gives itself and anything else gives false.
        if (getObject() instanceof Double || getObject() instanceof Long || getObject() instanceof Integer) {
            bVal = ((Number)getObject()).intValue() == 1;
        } else if (getObject() instanceof Boolean) {
            bVal = (Boolean)getObject();
        }

        return bVal;
    }

}
