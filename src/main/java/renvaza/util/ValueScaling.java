/*
 * Converts numbers held as text between raw and scaled form with the linear rule scaled = raw *
 * factor + offset. Factor and offset are expressions built once from postfix code by
 * VisuAction.evaluate and queried again on every conversion. A missing or unreadable factor counts
 * as 1 and a missing or unreadable offset as 0. Results keep the kind of the input: whole-number
 * input comes back rounded to a whole number, decimal input comes back as double text, and text
 * that is not a number is returned unchanged.
 */
package renvaza.util;

import java.util.Vector;

import renvaza.expr.Expression;

public class ValueScaling {

    private Expression   factor;
    private Expression   offset;

	 private static final int SCALED = 1;
	 private static final int UNSCALED = 0;

    public ValueScaling( Vector factorCode, Vector offsetCode ) {
        factor = buildNode( factorCode );
        offset = buildNode( offsetCode );
    }

    /**
     * False when both code vectors were null or empty, since evaluate returns null for an empty
     * vector. The expressions themselves are not checked.
     */
    public boolean hasScaling() {
        return factor != null || offset != null;
    }

    public String toRaw( String input ) { return convert( input, false ); }
    public String toScaled( String input ) { return convert( input, true ); }

    /**
     * Returns false only for the listed type codes; any other code, including an unknown one,
     * counts as numeric.
     */
    public boolean isNumericType( int varType ) {
        switch ( varType ) {
        case 0:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 18:
        case 19:
        case 20:
        case 21:
        case 23:
        case 24:
        case 25:
            return false;
        default:
            return true;
        }
    }

    private String convert( String input, boolean apply ) {
        try {
            // Text that parses neither as a long nor as a double throws here and is returned
            // unchanged by the catch. Example with factor 0.5 and offset 1: "12" becomes 12 * 0.5
            // + 1 = 7 and is returned as "7", while "12.0" is returned as "7.0".
            boolean isFloat = isDecimal( input );
            double r = new Double( input ).doubleValue();

            if ( apply )
                r = applyScale( r );
            else
                r = removeScale( r );

            // Whole-number input is rounded, not truncated: "3" with factor 0.5 and offset 0 gives
            // 1.5, which is returned as "2".
            if ( isFloat )
                return Double.toString( r );
            else
                return Long.toString( Math.round( r ) );

        } catch ( NumberFormatException ex ) { return input; }
    }

    /**
     * Long parsing is tried first, so "1e3" and integers beyond the long range count as decimal.
     */
    private boolean isDecimal( String input ) throws NumberFormatException {
        try {
            Long.parseLong( input );
            return false;
        } catch ( NumberFormatException lx ) {
            Double.parseDouble( input );
            return true;
        }
    }


    private double applyScale( double v ) {
        return v * getFactor() + getOffset();
    }

    /**
     * This is the inverse of applyScale: scaled 7 with factor 0.5 and offset 1 gives (7 - 1) / 0.5
     * = 12. Only an exact zero is below Double.MIN_VALUE in magnitude, and in that case 0.0 is
     * returned instead of dividing.
     */
    private double removeScale( double v ) {
        double factor = getFactor();
        if ( Math.abs( factor ) < Double.MIN_VALUE )
            return 0.0;
        else
            return ( v - getOffset() ) / factor;
    }

    private double getFactor() {
        if ( factor == null )
            return 1.0;
        try {
            Number value = factor.getNumber();
            if ( value == null )
                return 1.0;
            else
                return value.doubleValue();
        }
        catch ( NumberFormatException nx ) {
            return 1.0;
        }
    }

    private double getOffset() {
        if ( offset == null )
            return 0.0;
        try {
            Number value = offset.getNumber();
            if ( value == null )
                return 0.0;
            else
                return value.doubleValue();
        }
        catch ( NumberFormatException nx ) {
            return 0.0;
        }
    }


    /**
     * A null code vector means the term is absent, which getFactor and getOffset treat as 1 and 0.
     */
    private static Expression buildNode( Vector nodeCode ) {
        if ( nodeCode == null ) return null;
        return VisuAction.evaluate( nodeCode );
    }

}
