/*
 * Starts a fixture with variables i=7 and b=1 and waits until b has been polled, so that
 * expressions reading .i and .b see real values. eval turns a compact token string into the Vector
 * that VisuAction.evaluate takes. The tests then check operator results by their printed form,
 * which value counts as true, that copies of constants and variable references keep their values,
 * and the printf-style formats of ColumnSpec.formatPrintf.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renvaza.chart.ColumnSpec;
import renvaza.expr.Constant;
import renvaza.expr.Expression;
import renvaza.expr.Operator;
import renvaza.expr.VariableRef;
import renvaza.util.VisuAction;

/**
 * The rules the elements' expressions and texts rest on: postfix expressions of constants, PLC
 * variables and operators (VisuAction.evaluate), truth of a value, and printf-style text formats.
 */
public class ExpressionTest {

  @BeforeClass
  public static void start() throws Exception {
    PlcFixture plc = new PlcFixture();
    plc.write("variables.txt", "i=7\nb=1\n");
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>100,100</size><variablelist><variable name=\".i\">4,0,0,1</variable><variable name=\".b\">4,2,0,0</variable>"
        + "</variablelist></visualisation>");
    plc.startServer();
    plc.start("PLC_VISU", "100,100", "100");
    // Without this wait, cases that read .i or .b could see values that have not yet been polled.
    PlcFixture.waitFor("polled values", () -> "1".equals(RenvaZa.loader.findVariable("b").getValue()), 5000);
  }

  /** Evaluates "c:const v:var o:op ..." in postfix order. */
  static Expression eval(String code) {
    // Tokens split on single spaces and lose their two-character prefix; any token starting
    // neither c: nor v: becomes an operator.
    Vector v = new Vector();
    for (String t : code.split(" ")) {
      String s = t.substring(2);
      v.addElement(t.startsWith("c:") ? new Constant(s) : t.startsWith("v:") ? new VariableRef(s) : new Operator(s));
    }
    return VisuAction.evaluate(v);
  }

  @Test
  public void postfixOperators() {
    // The printed forms show the result types: 7 - 2 gives "5.0" and 7 / 2 "3.5", while mod gives
    // "1" and returns 0 for a zero divisor; sel with true picks the last value, and limit clamps
    // its middle value into the range from first to last.
    String[][] cases = { { "c:7 c:2 o:-", "5.0" }, { "c:7 c:2 o:/", "3.5" }, { "c:7 c:2 o:mod", "1" },
        { "c:7 c:0 o:mod", "0" }, { "c:3 c:5 o:<", "true" }, { "c:3 c:5 o:>=", "false" }, { "c:3 c:4 o:<>", "true" },
        { "c:true c:10 c:20 o:sel", "20" }, { "c:false c:10 c:20 o:sel", "10" }, { "c:0 c:15 c:10 o:limit", "10" },
        { "c:0 c:-5 c:10 o:limit", "0" }, { "c:true c:false o:and(2)", "false" }, { "c:true c:false o:or(2)", "true" },
        { "c:6 c:3 o:and(2)", "true" }, { "c:true o:not", "false" }, { "c:1 c:3 o:shl", "8" }, { "c:16 c:2 o:shr", "4" },
        { "c:6 c:3 o:xor", "5" }, { "c:-2.7 o:trunc", "-2" }, { "c:2 c:10 c:20 c:30 o:mux(4)", "30" },
        { "c:5 o:int_to_bool", "1" }, { "v:.i c:1 o:+", "8.0" }, { "v:.i c:7 o:=", "true" }, { "v:.b o:not", "false" },
        { "c:3 c:4 o:+ c:5 o:not", "0" } };
    for (String[] c : cases)
      assertEquals(c[0], c[1], String.valueOf(eval(c[0]).getObject()));
    // Only a value equal to 1 counts as true: the constant 2 is false, while 1.0 and the polled
    // b=1 are true.
    assertEquals("only exactly 1 is true", false, eval("c:2").isTrue());
    assertEquals(true, eval("c:1.0").isTrue());
    assertEquals(true, eval("v:.b").isTrue());
  }

  @Test
  public void copiesKeepTheOriginalsValues() {
    // The copy, made with a null argument, keeps the name and the case flag of the original.
    VariableRef copy = (VariableRef) new VariableRef("Abc", false, true).copy(null);
    assertEquals("Abc", copy.getName());
    assertTrue(copy.isCaseFlag());
    assertEquals(Integer.valueOf(5), ((Constant) new Constant(5).copy(null)).getObject());
  }

  @Test
  public void printfFormats() {
    // Among the formats checked, %.0f turns 2.5 into "2", %.3d pads 7 to "007", %d truncates 42.7
    // to "42" and reads TRUE as 1, and %% prints one percent sign.
    String[][] cases = { { "%05d", "42", "00042" }, { "%4d", "42", "  42" }, { "%x", "255", "ff" }, { "%X", "255", "FF" },
        { "%.2f", "3.14159", "3.14" }, { "%.0f", "2.5", "2" }, { "%.3d", "7", "007" }, { "%d", "42.7", "42" },
        { "%d", "TRUE", "1" }, { "%5s|", "ab", "   ab|" }, { "a%%b", "1", "a%b" }, { "%o", "8", "10" } };
    for (String[] c : cases)
      assertEquals(c[0] + " of " + c[1], c[2], ColumnSpec.formatPrintf(c[0], c[1]));
  }
}
