package renvaza.expr;

import java.util.Hashtable;

import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.chart.ColumnSpec;
import renvaza.chart.GroupElement;
import renvaza.chart.FrameElement;
import renvaza.util.StringUtil;

/**
 * Text with $name$ placeholders, resolved lazily, then read as a variable name or as a literal
 * boolean or number.
 */
public class TextExpression extends VariableRef {

    private boolean resolved;
    private String result;
    private ColumnSpec column;
    private boolean lowerCase;

    {
        // Lower-case conversion is the default; the one-flag constructor overrides it.
        lowerCase = true;
    }

    public TextExpression(String expr, ColumnSpec col) {
        super(expr);
        resolved = false;
        result = "";
        column = col;
    }

    /**
     * Constructor for the TextExpression object
     *
     * @param expr       the expression text
     * @param col        the column the expression belongs to
     * @param lowerCase  whether the result is converted to lower case
     */
    public TextExpression(String expr, ColumnSpec col, boolean lowerCase) {
        super(expr, lowerCase);
        this.lowerCase = lowerCase;
        resolved = false;
        result = "";
        column = col;
    }

    @Override
    public Object copy(ColumnSpec col) {
        // The copy keeps the unresolved text and the flag but is bound to the new column, so it
        // resolves on its own.
        return new TextExpression(text, col, lowerCase);
    }

    /**
     * Gets the Type attribute of the TextExpression object
     *
     * @return    The Type value
     */
    @Override
    public int getType() {
        return TYPE_FUNCTION;
    }

    /**
     * Gets the Object attribute of the TextExpression object
     *
     * @return    The Object value
     */
    @Override
    public Object getObject() {
        if (!resolved) {
            resolve(null);
        }
        // The resolved text is first taken as a variable name; only if no variable has that name
        // is it parsed as a literal.
        VisuVariable d = RenvaZa.getInstance().getCore().findVariable(result);
        if (d == null) {
            try {
                if (result.equals("true")) {
                    return new Boolean(true);
                } else if (result.equals("false")) {
                    return new Boolean(false);
                } else if (result.indexOf(".") > 0) {
                    return new Double(result);
                } else {
                    return new Long(result);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return d.getTypedValue();
    }

    @Override
    public Object getObject(boolean formatted) {
        if (!resolved) {
            resolve(null);
        }
        VisuVariable d = RenvaZa.getInstance().getCore().findVariable(result);
        if (d == null) {
            try {
                if (result.equals("true")) {
                    return new Boolean(true);
                } else if (result.equals("false")) {
                    return new Boolean(false);
                } else if (result.indexOf(".") > 0) {
                    return new Double(result);
                } else {
                    return new Long(result);
                }
            } catch (Exception e) {
                return null;
            }
        }
        return d.convertValue(formatted);
    }

    /**
     * Gets the Number attribute of the TextExpression object
     *
     * @return    The Number value
     */
    @Override
    public Number getNumber() {
        if (!resolved) {
            resolve(null);
        }
        VisuVariable d = RenvaZa.getInstance().getCore().findVariable(result);
        if (d == null) {
            try {
                if (result.indexOf(".") > 0) {
                    return new Double(result);
                } else {
                    return new Long(result);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return d.getNumberValue();
        }
    }

    /**
     * Gets the Name attribute of the TextExpression object
     *
     * @return    The Name value
     */
    @Override
    public String getName() {
        if (!resolved) {
            resolve(null);
        }
        return result;
    }

    /**
     * Gets the LowerCase attribute of the TextExpression object
     *
     * @return    The LowerCase value
     */
    public boolean isLowerCase() {
        return lowerCase;
    }

    /**
     * Sets the Expression attribute of the TextExpression object
     *
     * @param values  placeholder values, or null for a context lookup
     * @param expr    The new Expression value
     */
    public void setExpression(Hashtable values, String expr) {
        text = expr;
        resolve(values);
    }

    /**
     * Replaces the $name$ placeholders, at most 10 of them
     *
     * @param values  placeholder values, or null for a context lookup
     */
    public void resolve(Hashtable values) {
        result = text;
        int recCount = 0;
        int level = 0;
        String tmp;
        int pos;
        int end;
        do {
            tmp = result;
            result = "";
            // recCount is not reset between passes, so at most 10 replacements happen in total,
            // which stops self-referencing values from looping forever.
            for (; recCount < 10; recCount++) {
                pos = tmp.indexOf("$");
                // An unmatched single $ ends the scan and the rest is copied as is.
                end = tmp.indexOf("$", pos + 1);
                if (pos >= 0 && end >= 0) {
                    if (pos > 0) {
                        result += tmp.substring(0, pos);
                    }
                    String vname = tmp.substring(pos + 1, end);
                    String value = "";
                    if (values == null) {
                        value = lookupValue(vname, column.getPage().getParent(), level);
                        if (value != null && lowerCase && !StringUtil.isQuoted(value)) {
                            value = value.toLowerCase();
                        }
                    } else {
                        // A missing key yields null, which string concatenation appends as "null".
                        value = (String) values.get(vname);
                    }
                    result += value;
                    tmp = tmp.substring(end + 1, tmp.length());
                } else {
                    break;
                }
            }
            if (tmp.length() > 0) {
                result += tmp;
            }
            // Placeholders produced by a substituted value are replaced in a further pass while
            // replacements remain.
            pos = result.indexOf("$");
            end = result.indexOf("$", pos + 1);
            level++;
        } while (recCount < 10 && pos >= 0 && end >= 0);

        // Results that are not quoted are lower-cased; quoted text keeps its case.
        if (lowerCase && !StringUtil.isQuoted(result)) {
            result = result.toLowerCase();
        }

        // Only one leading dot is dropped. Example: ".a.b" becomes "a.b".
        if (result.startsWith(".")) {
            result = result.substring(1);
        }

        resolved = true;
    }

    /**
     * Kontext-sensitiver Lookup-Algorithmus
     *
     * @param key     name of the placeholder
     * @param source  element to start the lookup at
     * @param rec     recursion level
     * @return        the value found, or null
     */
    protected String lookupValue(String key, Object source, int rec) {
        if (source instanceof FrameElement) {
            String value = ((FrameElement) source).getPlaceholderEntry(key);
            // A missing value, or a recursion level above 0, sends the lookup to the parent; a
            // non-null value found there replaces the local one.
            if (value == null || rec > 0) {
                String v2 = lookupValue(key, ((FrameElement) source).getPage().getParent(), rec - 1);
                if (v2 != null) {
                    value = v2;
                }
            }
            return value;
        } else if (source instanceof GroupElement) {
            // Groups do not hold placeholders and pass the lookup on at the same level.
            return lookupValue(key, ((GroupElement) source).getPage().getParent(), rec);
        } else {
            return null;
        }
    }
}
