/*
 * Holds a literal operand. Text is parsed into a Boolean, Long, Double or, failing those, a
 * String, while the int and double constructors store an Integer or Double directly. rawText keeps
 * the source as given, beside the lowercased text built by the base class.
 */
package renvaza.expr;

import renvaza.chart.ColumnSpec;

public class Constant extends Expression
{
    Object value = null;
    String rawText = "";

    public Constant()
    {
    }

    public String unquote(String qString)
    {
        if (qString.startsWith("'") && qString.endsWith("'")) {
            qString = qString.substring(1, qString.length()-1);
        } else if (qString.startsWith("\"") && qString.endsWith("\"")) {
            qString = qString.substring(1, qString.length()-1);
        }

        return qString;
    }

    public Constant(String expr)
    {
	super(expr);
	// parse gets expr as given, so rawText and a String value keep their case.
	parse(expr);
    }

    public Constant(int val)
    {
	setValue(val);
    }

    public Constant(double val)
    {
	setValue(val);
    }

    public void parse(String expr)
    {
        rawText = expr;

	if (expr.toLowerCase().equals("true")) {
	    value = new Boolean(true);
	} else if (expr.toLowerCase().equals("false")) {
	    value = new Boolean(false);
	} else {
	    try {
		// Text without a dot is tried as a Long, so "42" gives Long 42, "4.2" gives a Double and
		// "abc" gives a String.
		if (expr.indexOf(".") < 0) {
		    value = new Long(expr);
		} else {
		    value = new Double(expr);
		}
	    } catch (NumberFormatException ex) {
		value = new String(expr);
	    }
	}
    }

    public void setValue(int val)
    {
	rawText = Integer.toString(val);
	value = new Integer(val);
    }

    public void setValue(double val)
    {
	rawText = Double.toString(val);
	value = new Double(val);
    }

    @Override
    public Object copy(ColumnSpec chart)
    {
	// The copy is rebuilt from the raw text, so string constants keep their case, and takes the
	// value over, so a number keeps its type.
	Constant copy = new Constant(rawText);
	copy.value = value;
	return copy;
    }

    public int getType()
    {
	return TYPE_CONSTANT;
    }

    public Object getObject()
    {
	return value;
    }

    public Object getObject(boolean formatted)
    {
	return value;
    }

    public Number getNumber()
    {
	if (value instanceof Boolean) {
	    // A Boolean value only comes from parse, which also sets text, so true gives 1 and false
	    // gives 0.
	    return text.toLowerCase().equals("true") ? new Integer(1) : new Integer(0);
	} else {
	    return (Number)value;
	}
    }

    public String getRawText()
    {
        return rawText;
    }
}
