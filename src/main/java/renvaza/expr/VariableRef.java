/*
 * Refers to a named variable and reads it afresh on every getObject or getNumber call. Each call
 * looks the name up in the core's variable table and falls back to a VisuVariable global lookup
 * when no variable is found. The case flag is stored, copied and returned but plays no part in
 * these lookups.
 */
package renvaza.expr;

import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.chart.ColumnSpec;

public class VariableRef extends Expression
{
    private boolean caseFlag = false;


    public VariableRef(String expr)
    {
	super(expr);
    }

    public VariableRef(String expr, boolean lowerCase)
    {
        super(expr, lowerCase);
    }

    public VariableRef(String expr, boolean lowerCase, boolean caseFlag)
    {
        super(expr, lowerCase);
        this.caseFlag = caseFlag;
    }

    public boolean isCaseFlag()
    {
        return caseFlag;
    }

    @Override
    public Object copy(ColumnSpec chart)
    {
        // The text is copied as it is, already lowercased or not, with the case flag.
        return new VariableRef(text, false, caseFlag);
    }

    public int getType()
    {
        return TYPE_VARIABLE;
    }

    public String getName()
    {
        return text;
    }

    public Object getObject()
    {
	    return getObject(false);
    }

    public Object getObject(boolean formatted)
    {
        // The name is used as stored, so it is lowercased only if the constructor did so.
        VisuVariable myVar = RenvaZa.getInstance().getCore().findVariable(text);

        if (myVar == null) {
            return VisuVariable.getGlobalInteger(text);
        } else {
	    return myVar.convertValue(formatted);
        }
    }

    public Number getNumber()
    {
        VisuVariable numVar = RenvaZa.getInstance().getCore().findVariable(text);

        if (numVar == null) {
            // Unlike getObject, this fallback always gets the name lowercased.
            return VisuVariable.getGlobalNumber(text.toLowerCase());
        } else {
	    return numVar.getNumberValue();
        }
    }
}
