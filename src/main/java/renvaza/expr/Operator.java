/*
 * Evaluates one operator of a postfix expression on an array used as an operand stack. The
 * constructor picks an op code from the lowercased operator text and fixes how many operands it
 * takes. evaluate then pops those operands, computes the result, pushes one new Constant and
 * returns the new stack height. Most results are built as text and reparsed by Constant, so true
 * and false come back as Boolean, whole numbers as Long and decimals as Double, while the four
 * arithmetic operators push a Double directly. Exceptions push zero and are reported once per
 * distinct operator and operand text for each instance.
 */
package renvaza.expr;

import java.util.Hashtable;

import renvaza.RenvaZa;
import renvaza.chart.ColumnSpec;

public class Operator extends Expression
{
    private static final int UNKNOWN = -1;
    private static final int AND = 0;
    private static final int OR = 1;
    private static final int SIN = 2;
    private static final int COS = 3;
    private static final int TAN = 4;
    private static final int NOT = 5;
    private static final int MUL = 6;
    private static final int DIV = 7;
    private static final int ADD = 8;
    private static final int SUB = 9;
    private static final int MOD = 10;
    private static final int MIN = 11;
    private static final int MAX = 12;
    private static final int EQ = 13;
    private static final int NE = 14;
    private static final int GT = 15;
    private static final int LT = 16;
    private static final int GE = 17;
    private static final int LE = 18;
    private static final int SEL = 19;
    private static final int ABS = 20;
    private static final int ACOS = 21;
    private static final int ASIN = 22;
    private static final int ATAN = 23;
    private static final int SQRT = 24;
    private static final int EXP = 25;
    private static final int LOG10 = 26;
    private static final int LN = 27;
    private static final int POW = 28;
    private static final int ROL = 29;
    private static final int ROR = 30;
    private static final int SHL = 31;
    private static final int SHR = 32;
    private static final int XOR = 33;
    private static final int LIMIT = 34;
    private static final int MUX = 35;
    private static final int TRUNC = 36;
    private static final int TO_REAL = 37;
    private static final int TO_BOOL = 38;
    private static final int TO_STRING = 39;

    private int opCode = AND;
    /**
     * Both fields are set once by the constructor; for an unknown operator argCount stays 0, so
     * evaluate pops nothing.
     */
    private int argCount = 0;

    // Evaluation errors should only be reported once
    private Hashtable<String, String> loggedErrors = new Hashtable<String, String>();


    public Operator(String expr)
    {
	    super(expr);

        parseOpCode();
        computeArgCount();
    }

    @Override
    public Object copy(ColumnSpec chart)
    {
        // Rebuilding from the stored, already lowercased text gives the same op code and count;
        // the copy starts with an empty error table.
        return new Operator(text);
    }

    /**
     * stackTop is the number of filled slots, so the top operand is exprStack[stackTop-1], and the
     * return value is the height after the pops and the one push. For binary operators the top is
     * the right-hand operand: with 5 then 3 pushed, SUB pushes Double 2.0 and the height drops by
     * one.
     */
    public int evaluate(Expression[] exprStack, int stackTop)
    {
        String result = null;
        boolean numericResult = false;
        double realResult = 0.0;

        Expression obj1 = null;
        Expression obj2 = null;
        Expression obj3 = null;

        try {
            // AND, OR and MUX take the operand count parsed from their text; every other operator
            // pops one to three operands into obj1..obj3.
            if (opCode == AND || opCode == OR || opCode == MUX) {
                // operators with variable number of arguments
                if (opCode == MUX) {
                    // Get mux arguments

                    int idx = Math.min(Math.max(exprStack[stackTop-argCount].getNumber().intValue(), 0), argCount-2);

                    // The selector is the deepest of the argCount operands and is clamped to
                    // 0..argCount-2 to pick one of the rest. For mux(3) with 1, 10 and 20 pushed,
                    // idx is 1 and the result is 20; a selector of 7 also gives 20, and -1 gives
                    // 10. The pick goes through getNumber.
                    result = exprStack[stackTop-argCount+idx+1].getNumber() + "";

                    stackTop = stackTop - argCount;
                } else {
                    boolean boolResult = false;

                    // Only the top operand decides between logical and bitwise handling; the
                    // others are then read with isTrue or getNumber, whatever their type.
                    obj1 = exprStack[stackTop - 1];

                    if (obj1.getObject() instanceof Boolean) {
                        // process Boolean
                        if (opCode == AND) {
                            // AND starts at true and OR at false, so the first operand sets the
                            // running value.
                            boolResult = true;
                        }

                        for(int ii=0; ii<argCount; ii++) {
                            obj1 = exprStack[stackTop-1];
                            exprStack[stackTop-1] = null;
                            stackTop--;

                            if (opCode == AND) {
                                // Once AND is false or OR is true, the short-circuit skips isTrue,
                                // but every operand is still popped.
                                boolResult = boolResult && obj1.isTrue();
                            } else {
                                boolResult = boolResult || obj1.isTrue();
                            }
                        }
                    } else {
                        // process AND and OR as bitwise operators (long)
                        long longResult = 0;
                        if (opCode == AND) longResult = 0xFFFFFFFFFFFFFFFFL;

                        for(int ii=0; ii<argCount; ii++) {
                            obj1 = exprStack[stackTop-1];
                            exprStack[stackTop-1] = null;
                            stackTop--;

                            if (opCode == AND) {
                                longResult = longResult & obj1.getNumber().longValue();
                            } else {
                                longResult = longResult | obj1.getNumber().longValue();
                            }
                        }

                        // The bit result counts as true only when positive. and(2) of 6 and 3
                        // gives 2, so true; of 4 and 3 it gives 0, so false; a result with the
                        // sign bit set is negative, so false.
                        boolResult = longResult > 0;
                    }

                    result = boolResult + "";
                }
            } else {
                // other operators
                if (argCount > 0) {
                    // Operands are popped top first, so obj1 is the last pushed, obj2 the one
                    // below and obj3 the deepest; each freed slot is set to null.
                    obj1 = exprStack[stackTop - 1];
                    exprStack[stackTop - 1] = null;
                    stackTop--;
                }

                if (argCount > 1) {
                    obj2 = exprStack[stackTop - 1];
                    exprStack[stackTop - 1] = null;
                    stackTop--;
                }

                if (argCount > 2) {
                    obj3 = exprStack[stackTop - 1];
                    exprStack[stackTop - 1] = null;
                    stackTop--;
                }

                switch(opCode) {
                case SIN:
                    result = Math.sin(obj1.getNumber().doubleValue()) + "";
                    break;

                case COS:
                    result = Math.cos(obj1.getNumber().doubleValue()) + "";
                    break;

                case TAN:
                    result = Math.tan(obj1.getNumber().doubleValue()) + "";
                    break;

                case MUL:
                    // The four arithmetic operators keep a double and skip the text round trip, so
                    // even 2 + 3 is pushed as Double 5.0.
                    numericResult = true;
                    realResult = obj2.getNumber().doubleValue() * obj1.getNumber().doubleValue();
                    break;

                case DIV:
                    numericResult = true;
                    // Division is on doubles, so a zero divisor gives an infinite or NaN result
                    // instead of an exception.
                    realResult = obj2.getNumber().doubleValue() / obj1.getNumber().doubleValue();
                    break;

                case ADD:
                    numericResult = true;
                    realResult = obj2.getNumber().doubleValue() + obj1.getNumber().doubleValue();
                    break;

                case SUB:
                    numericResult = true;
                    realResult = obj2.getNumber().doubleValue() - obj1.getNumber().doubleValue();
                    break;

                case MOD:
                    // Both operands are cut to int first, so 7.9 mod 3 is 7 % 3 = 1. A zero
                    // divisor throws ArithmeticException, which the generic handler turns into 0.
                    result = (obj2.getNumber().intValue() % obj1.getNumber().intValue()) + "";
                    break;

                case MIN:
                    // Math.min and Math.max return a double, so min of 2 and 5 is pushed as Double
                    // 2.0.
                    result = Math.min(obj2.getNumber().doubleValue(), obj1.getNumber().doubleValue()) + "";
                    break;

                case MAX:
                    result = Math.max(obj2.getNumber().doubleValue(), obj1.getNumber().doubleValue()) + "";
                    break;

                case EQ:
                    // Comparisons run on double values, so Long 2 equals Double 2.0, and the
                    // result is pushed as a Boolean.
                    result = (obj2.getNumber().doubleValue() == obj1.getNumber().doubleValue()) + "";
                    break;

                case NE:
                    result = (obj2.getNumber().doubleValue() != obj1.getNumber().doubleValue()) + "";
                    break;

                case GT:
                    result = (obj2.getNumber().doubleValue() > obj1.getNumber().doubleValue()) + "";
                    break;

                case LT:
                    result = (obj2.getNumber().doubleValue() < obj1.getNumber().doubleValue()) + "";
                    break;

                case GE:
                    result = (obj2.getNumber().doubleValue() >= obj1.getNumber().doubleValue()) + "";
                    break;

                case LE:
                    result = (obj2.getNumber().doubleValue() <= obj1.getNumber().doubleValue()) + "";
                    break;

                case SEL:
                    // The deepest operand is the condition: with c, a and b pushed in that order,
                    // a true c gives b and a false one gives a. The chosen value is turned to text
                    // and reparsed, so a value whose text is 12 comes back as Long 12.
                    if (obj3.isTrue()) {
                        result = obj1.getObject().toString();
                    } else {
                        result = obj2.getObject().toString();
                    }
                    break;

                case NOT:
                    // NOT needs a Boolean operand; a number makes the cast throw
                    // ClassCastException, and 0 is pushed.
                    result = (!((Boolean)obj1.getObject()).booleanValue()) + "";
                    break;

                case ABS:
                    result = Math.abs(obj1.getNumber().doubleValue()) + "";
                    break;

                case ACOS:
                    result = Math.acos(obj1.getNumber().doubleValue())  + "";
                    break;

                case ASIN:
                    result = Math.asin(obj1.getNumber().doubleValue())  + "";
                    break;

                case ATAN:
                    result = Math.atan(obj1.getNumber().doubleValue())  + "";
                    break;

                case SQRT:
                    result = Math.sqrt(obj1.getNumber().doubleValue())  + "";
                    break;

                case EXP:
                    result = Math.exp(obj1.getNumber().doubleValue())  + "";
                    break;

                case LOG10:
                    result = Math.log10(obj1.getNumber().doubleValue())  + "";
                    break;

                case LN:
                    result = Math.log(obj1.getNumber().doubleValue())  + "";
                    break;

                case POW:
                    // The deeper operand is the base: with 2 then 3 pushed, the result is 2^3 =
                    // 8.0.
                    result = Math.pow(obj2.getNumber().doubleValue(), obj1.getNumber().doubleValue()) + "";
                    break;

                case ROL:
                    // The rotation width follows the boxed type of the value: Integer rotates
                    // within 32 bits and Long within 64, with the count taken modulo the width, so
                    // Long 1 rotated left by 65 gives 2. Short and Byte are rotated as a 32-bit
                    // int and then cut back to their width.
                    int numShL = obj1.getNumber().intValue();
                    Object operand2 = obj2.getObject();
                    Number rotatedNum = null;

                    if (operand2 instanceof Integer) {
                        rotatedNum = new Integer(Integer.rotateLeft(((Integer)operand2).intValue(), numShL));
                    } else if (operand2 instanceof Long) {
                        rotatedNum = new Long(Long.rotateLeft(((Long)operand2).longValue(), numShL));
                    } else if (operand2 instanceof Short) {
                        rotatedNum = new Short((short)Integer.rotateLeft(((Short)operand2).shortValue(), numShL));
                    } else if (operand2 instanceof Byte) {
                        rotatedNum = new Byte((byte)Integer.rotateLeft(((Byte)operand2).shortValue(), numShL));
                    }

                    result = rotatedNum + "";
                    break;

                case ROR:
                    // Same as ROL in the other direction: Integer 1 rotated right by 1 moves the
                    // low bit into the sign bit and gives -2147483648.
                    int numShR = obj1.getNumber().intValue();
                    Object operand2R = obj2.getObject();
                    Number rotatedNumR = null;

                    if (operand2R instanceof Integer) {
                        rotatedNumR = new Integer(Integer.rotateRight(((Integer)operand2R).intValue(), numShR));
                    } else if (operand2R instanceof Long) {
                        rotatedNumR = new Long(Long.rotateRight(((Long)operand2R).longValue(), numShR));
                    } else if (operand2R instanceof Short) {
                        rotatedNumR = new Short((short)Integer.rotateRight(((Short)operand2R).shortValue(), numShR));
                    } else if (operand2R instanceof Byte) {
                        rotatedNumR = new Byte((byte)Integer.rotateRight(((Byte)operand2R).shortValue(), numShR));
                    }

                    result = rotatedNumR + "";
                    break;

                case SHL:
                    // Both operands go through toLong, so a Boolean counts as 1 or 0 and a Double
                    // is truncated. Java uses only the low six bits of a long shift count, so 1
                    // shl 3 is 8 and 1 shl 64 is 1.
                    result = new Long(toLong(obj2.getObject()) << (int)toLong(obj1.getObject())) + "";
                    break;

                case SHR:
                    // The shift is arithmetic and keeps the sign, so -16 shr 2 gives -4.
                    result = new Long(toLong(obj2.getObject()) >> (int)toLong(obj1.getObject())) + "";
                    break;

                case XOR:
                    // Operands are read as long, so doubles are truncated first; 6 xor 3 gives 5.
                    result = new Long(obj1.getNumber().longValue() ^ obj2.getNumber().longValue()) + "";
                    break;

                case LIMIT:
                    // With mn, in and mx pushed in that order, obj3 is mn, obj2 is in and obj1 is
                    // mx, and the result is min(max(in, mn), mx). limit of 0, 15, 10 gives 10, and
                    // limit of 0, -4, 10 gives 0.
                    Object[] values = new Object[3];
                    values[0] = obj1.getObject();
                    values[1] = obj2.getObject();
                    values[2] = obj3.getObject();

                    // One Double or Float operand makes the whole clamp use doubles; otherwise
                    // longs keep the result integral.
                    if (anyFloating(values)) {
                        double limits[] = new double[3];
                        limits[0] = toDouble(values[1]);
                        limits[1] = toDouble(values[2]);
                        limits[2] = toDouble(values[0]);

                        result = new Double(Math.min(Math.max(limits[0], limits[1]), limits[2])) + "";
                    } else {
                        long limits[] = new long[3];
                        limits[0] = toLong(values[1]);
                        limits[1] = toLong(values[2]);
                        limits[2] = toLong(values[0]);

                        result = new Long(Math.min(Math.max(limits[0], limits[1]), limits[2])) + "";
                    }
                    break;

                case TRUNC:
                    result = new Long((long)toDouble(obj1.getObject())) + "";
                    break;

                case TO_REAL:
                    // Every conversion other than to bool or string lands here and yields a
                    // double, so x_to_int of 5 is pushed as Double 5.0.
                    result = obj1.getNumber().doubleValue() + "";
                    break;

                case TO_BOOL:
                    // The text 1 or 0 is reparsed as a Long, not a Boolean. Only values above zero
                    // give 1, so -3 gives 0, and isTrue later reads the 1 as true.
                    result = (obj1.getNumber().doubleValue() > 0.0 ? 1 : 0) + "";
                    break;

                case TO_STRING:
                    // Constant reparses the text, so a value that reads as a number, such as 42,
                    // comes back as a Long, and only other text stays a String.
                    result = obj1.getObject() + "";
                    break;

                }
            }
	    } catch (ClassCastException ex) {
            // The key joins the operator and operand text, so each distinct failing combination is
            // reported once per Operator instance.
            String key = "Operator " + text + " obj1 " + obj1 + " obj2 " + obj2 + " obj3 " + obj3;

            if (loggedErrors.get(key) == null) {
                // Log error only once
                loggedErrors.put(key, key);
                RenvaZa.logException(ex, key);
            }
            // A failure still pushes Long 0 on top of the operands popped before it, keeping the
            // stack in step for the operators that follow.
            result = "0";
	    } catch (Exception ex) {
            // Other failures are printed to standard output instead. These include a
            // NullPointerException from a null slot or number, an index outside the stack, and a
            // zero MOD divisor.
            String key = "Operator " + text + " obj1 " + obj1 + " obj2 " + obj2 + " obj3 " + obj3;

            if (loggedErrors.get(key) == null) {
                // Log error only once
                loggedErrors.put(key, key);
                System.out.println(key);
            }

            // Re-evaluate operands; values are unused and failures ignored
            try {
                String aVal = (obj1.getNumber().doubleValue() == obj2.getNumber().doubleValue()) + "";
                String aVal2 = (!((Boolean)obj1.getObject()).booleanValue()) + "";
            } catch (Exception ex3) {
            }

            // Fall back to a zero result
            result = "0";
	    }

        // Text results are reparsed so their type follows the text, and numericResult covers the
        // four arithmetic operators. If neither is set, as for an unknown operator, whatever slot
        // 0 already holds is pushed.
        if (result != null && result.length() > 0) {
            // Parse textual result
            exprStack[0] = new Constant(result);
        } else if (numericResult) {
            exprStack[0] = new Constant(realResult);
        }

        // Push new object back on top of stack
        exprStack[stackTop] = exprStack[0];
        stackTop++;

        return stackTop;
    }

    private void parseOpCode()
    {
        // The tests run in order on the lowercased text and the first match wins. So "<>", ">="
        // and "<=" are tried before "<" and ">", and "exp" excludes "expt" so that expt reaches
        // POW.
        if (text.startsWith("and")) {
            opCode = AND;
        } else if (text.startsWith("or")) {
            opCode = OR;
        } else if (text.startsWith("sin")) {
            opCode = SIN;
        } else if (text.startsWith("cos")) {
            opCode = COS;
        } else if (text.startsWith("tan")) {
            opCode = TAN;
        } else if (text.startsWith("not")) {
            opCode = NOT;
        } else if (text.startsWith("*")) {
            opCode = MUL;
        } else if (text.startsWith("/")) {
            opCode = DIV;
        } else if (text.startsWith("+")) {
            opCode = ADD;
        } else if (text.startsWith("-")) {
            opCode = SUB;
        } else if (text.startsWith("%") || text.startsWith("mod")) {
            opCode = MOD;
        } else if (text.startsWith("min")) {
            opCode = MIN;
        } else if (text.startsWith("max")) {
            opCode = MAX;
        } else if (text.startsWith("=")) {
            opCode = EQ;
        } else if (text.startsWith("<>")) {
            opCode = NE;
        } else if (text.startsWith(">=")) {
            opCode = GE;
        } else if (text.startsWith(">")) {
            opCode = GT;
        } else if (text.startsWith("<=")) {
            opCode = LE;
        } else if (text.startsWith("<")) {
            opCode = LT;
        } else if (text.startsWith("sel")) {
            opCode = SEL;
        } else if (text.startsWith("abs")) {
            opCode = ABS;
        } else if (text.contains("_to_") && (!text.contains("string")) && (!text.contains("_to_bool"))) {
            opCode = TO_REAL;
        } else if (text.contains("_to_") && (!text.contains("string")) && text.contains("_to_bool")) {
            opCode = TO_BOOL;
        } else if (text.startsWith("acos")) {
            opCode = ACOS;
        } else if (text.startsWith("asin")) {
            opCode = ASIN;
        } else if (text.startsWith("atan")) {
            opCode = ATAN;
        } else if (text.startsWith("sqrt")) {
            opCode = SQRT;
        } else if (text.startsWith("exp") && !text.startsWith("expt")) {
            opCode = EXP;
        } else if (text.startsWith("log")) {
            opCode = LOG10;
        } else if (text.startsWith("ln")) {
            opCode = LN;
        } else if (text.startsWith("expt")) {
            opCode = POW;
        } else if (text.startsWith("rol")) {
            opCode = ROL;
        } else if (text.startsWith("ror")) {
            opCode = ROR;
        } else if (text.startsWith("shl")) {
            opCode = SHL;
        } else if (text.startsWith("shr")) {
            opCode = SHR;
        } else if (text.startsWith("xor")) {
            opCode = XOR;
        } else if (text.startsWith("mux")) {
            opCode = MUX;
        } else if (text.startsWith("limit")) {
            opCode = LIMIT;
        } else if (text.startsWith("trunc")) {
            opCode = TRUNC;
        } else if (text.endsWith("_to_string")) {
            opCode = TO_STRING;
        } else {
            opCode = UNKNOWN;
            System.out.println("Operator: " + text + " not supported");
        }
    }

    /**
     * Gives one operand to the unary math and conversion operators, three to SEL and LIMIT, a
     * count read from the text to AND, OR and MUX, and two to the rest.
     */
    private void computeArgCount() {
        if (opCode == UNKNOWN) {
            // Unknown operation
        } else if (opCode == SIN || opCode == COS || opCode == TAN ||
            opCode == EXP || opCode == ASIN || opCode == ACOS || opCode == ATAN ||
            opCode == SQRT || opCode == LOG10 || opCode == LN || opCode == TRUNC ||
            opCode == NOT || opCode == ABS || opCode == TO_REAL | opCode == TO_BOOL || opCode == TO_STRING) {
            argCount = 1;
        } else if (opCode == SEL || opCode == LIMIT) {
            argCount = 3;
        } else if (opCode == AND || opCode == OR || opCode == MUX) {
            // The count sits in parentheses, as in "and(3)" giving 3; text missing them makes the
            // substring or the Integer parse throw, so the constructor fails.
            String argNumText = text.substring(text.indexOf("(")+1, text.indexOf(")"));
            argCount = (new Integer(argNumText)).intValue();
        } else {
            argCount = 2;
        }
    }

    public int getType()
    {
        return TYPE_OPERATOR;
    }

    /**
     * An operator has no value of its own; evaluate replaces it on the stack with a Constant.
     */
    public Object getObject()
    {
        return null;
    }

    public Object getObject(boolean formatted)
    {
        return null;
    }

    public Number getNumber()
    {
        return null;
    }

    private boolean allBoolean(Object inArray[])
    {
        boolean allBool = true;
        for(int ii=0; ii<inArray.length && allBool; ii++) {
            if (inArray[ii] instanceof Boolean) {
                allBool = true;
            } else {
                allBool = false;
            }
        }

        return allBool;
    }

    private boolean anyFloating(Object inArray[])
    {
        boolean rc = false;
        // The loop stops at the first Double or Float, so the result is true if any element is
        // floating.
        for(int ii=0; ii<inArray.length && (!rc); ii++) {
            if (inArray[ii] instanceof Double || inArray[ii] instanceof Float) {
                rc = true;
            } else {
                rc = false;
            }
        }

        return rc;
    }

    /**
     * The static converters map each boxed number or Boolean to one primitive, with true as 1 and
     * false as 0; any other object, null included, gives 0. Narrowing keeps the low bits, so Long
     * 300 becomes byte 44.
     */
    public static byte toByte(Object obj)
    {
        byte rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).byteValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).byteValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).byteValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).byteValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).byteValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).byteValue();
        } else if (obj instanceof Boolean) {
            rc = (byte)(((Boolean)obj).booleanValue() ? 1 : 0);
        }

        return rc;
    }

    /**
     * Narrowing keeps the low 16 bits, so Long 70000 becomes 4464.
     */
    public static short toShort(Object obj)
    {
        short rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).shortValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).shortValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).shortValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).shortValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).shortValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).shortValue();
        } else if (obj instanceof Boolean) {
            rc = (short)(((Boolean)obj).booleanValue() ? 1 : 0);
        }

        return rc;
    }


    /**
     * Double and Float values are truncated toward zero, so 2.9 gives 2.
     */
    public static int toInt(Object obj)
    {
        int rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).intValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).intValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).intValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).intValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).intValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).intValue();
        } else if (obj instanceof Boolean) {
            rc = ((Boolean)obj).booleanValue() ? 1 : 0;
        }

        return rc;
    }

    /**
     * SHL, SHR and the integer path of LIMIT read their operands through this.
     */
    public static long toLong(Object obj)
    {
        long rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).longValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).longValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).longValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).longValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).longValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).longValue();
        } else if (obj instanceof Boolean) {
            rc = ((Boolean)obj).booleanValue() ? 1 : 0;
        }

        return rc;
    }

    /**
     * The value is first narrowed to a byte, so 0.5 truncates to 0 and gives false; true comes
     * only from a nonzero byte.
     */
    public static boolean toBoolean(Object obj)
    {
        byte rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).byteValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).byteValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).byteValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).byteValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).byteValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).byteValue();
        } else if (obj instanceof Boolean) {
            rc = (byte)(((Boolean)obj).booleanValue() ? 1 : 0);
        }

        return 0 != rc;
    }

    public static float toFloat(Object obj)
    {
        float rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).floatValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).floatValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).floatValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).floatValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).floatValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).floatValue();
        } else if (obj instanceof Boolean) {
            rc = ((Boolean)obj).booleanValue() ? 1 : 0;
        }

        return rc;
    }

    /**
     * The floating path of LIMIT and TRUNC read operands through this; a String gives 0.
     */
    public static double toDouble(Object obj)
    {
        double rc = 0;

        if (obj instanceof Byte) {
            rc = ((Byte)obj).doubleValue();
        } else if (obj instanceof Short) {
            rc = ((Short)obj).doubleValue();
        } else if (obj instanceof Integer) {
            rc = ((Integer)obj).doubleValue();
        } else if (obj instanceof Long) {
            rc = ((Long)obj).doubleValue();
        } else if (obj instanceof Float) {
            rc = ((Float)obj).doubleValue();
        } else if (obj instanceof Double) {
            rc = ((Double)obj).doubleValue();
        } else if (obj instanceof Boolean) {
            rc = ((Boolean)obj).booleanValue() ? 1 : 0;
        }

        return rc;
    }
}
