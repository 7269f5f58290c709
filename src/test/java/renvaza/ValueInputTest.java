/*
 * Runs the program against a PLC fixture with one page of six text-input rectangles. Each test
 * clicks inside a rectangle, waits for the editor that opens (keypad for input type 1, keyboard
 * for type 2, text field or text area for type 0), drives it through the Dialogs helpers and then
 * waits for the value the PLC holds. Page, variables and fixture are built once in start, and each
 * test works on its own variables, so tests do not depend on one another's writes. Two elements
 * carry a gain of 2, so they show twice the stored value and write half the typed one.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.TextComponent;
import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

import renvaza.util.CommitTextArea;
import renvaza.util.KeyboardPanel;
import renvaza.util.KeypadPanel;
import renvaza.util.TextFieldEditor;

/**
 * Job 7: a value typed into the keypad, the keyboard or an inline editor of an element is checked
 * against the element's limits, unscaled and written to the PLC; a refused value keeps the dialog
 * open, the keypad and keyboard with a message.
 */
public class ValueInputTest {

  /**
   * One fixture for the whole class, set up in start and used by every test.
   */
  static PlcFixture plc;

  /**
   * Builds a rectangle element at the given corners that shows the variable with %s, enables text
   * input of the given type and appends the limit and gain XML passed in.
   */
  static String input(String rect, String var, int type, String limits) {
    return "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>" + rect + "</rect>"
        + "<text-format>%s</text-format><text-display><expr><var>." + var + "</var></expr></text-display>"
        + "<enable-text-input>true</enable-text-input><text-input-type>" + type + "</text-input-type>" + limits + "</element>";
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // Start values: setpoint and lim are shown doubled by their gain, and dur is a time in
    // milliseconds.
    plc.write("variables.txt", "setpoint=10\nname=abc\ncount=3\nnote=x\ndur=500\nlim=5\n");
    // In each variable entry the third number is the byte size (note's 6 bytes hold 5 characters)
    // and the last is the type number as in ValidationTest: 1 integer, 8 string, 7 time.
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>600,400</size><variablelist><variable name=\".setpoint\">4,0,2,1</variable><variable name=\".name\">4,2,21,8</variable>"
        + "<variable name=\".count\">4,24,2,1</variable><variable name=\".note\">4,26,6,8</variable><variable name=\".dur\">4,32,0,7</variable>"
        + "<variable name=\".lim\">4,40,2,1</variable></variablelist>"
        + input("10,10,150,50", "setpoint", 1, "<text-input-min>0</text-input-min><text-input-max>100</text-input-max>"
            + "<text-var-gain><expr><const>2</const></expr></text-var-gain>")
        + input("160,10,300,50", "name", 2, "<text-input-min>3</text-input-min>")
        + input("10,60,150,100", "count", 0, "<text-input-min>0</text-input-min><text-input-max>50</text-input-max>")
        + input("160,60,300,100", "note", 0, "") + input("310,10,450,50", "dur", 2, "")
        + input("310,60,450,100", "lim", 0, "<text-input-min>0</text-input-min><text-input-max>50</text-input-max>"
            + "<text-var-gain><expr><const>2</const></expr></text-var-gain>")
        + "</visualisation>");
    // The server must run before the program starts, because the program loads the page and values
    // from it.
    plc.startServer();
    plc.start("PLC_VISU", "600,400", "100");
  }

  @Test
  public void keypadRefusesOutOfRangeAndWritesTheUnscaledValue() throws Exception {
    // (50,30) lies in setpoint's rectangle 10,10 to 150,50.
    PlcFixture.click(50, 30);
    KeypadPanel pad = Dialogs.await(KeypadPanel.class);
    // The stored 10 times the gain 2.
    assertEquals("shown scaled", "20", Dialogs.text(pad, 0).getText());
    // The first key replaces the shown text, so the entry is 120, which is refused against the
    // maximum 100.
    Dialogs.keys(pad, "1", "2", "0", "Ok");
    assertTrue(Dialogs.labels(pad), Dialogs.labels(pad).contains("120.0 > Max"));
    assertNotNull("stays open", Dialogs.shown(KeypadPanel.class));
    // BACK leaves 12, which passes; 12 divided by the gain 2 writes 6.
    Dialogs.keys(pad, "BACK", "Ok");
    Dialogs.awaitGone(KeypadPanel.class);
    plc.waitForValue("setpoint", "6");

    PlcFixture.click(50, 30);
    pad = Dialogs.await(KeypadPanel.class);
    // ESC closes without writing, so after the program goes idle the value is still 6.
    Dialogs.keys(pad, "9", "ESC");
    Dialogs.awaitGone(KeypadPanel.class);
    PlcFixture.idle();
    assertEquals("6", plc.value("setpoint"));
  }

  @Test
  public void keyboardChecksTheStringLengthAndConvertsATime() throws Exception {
    // (200,30) lies in the rectangle of the string variable name, which has a minimum length of 3.
    PlcFixture.click(200, 30);
    KeyboardPanel board = Dialogs.await(KeyboardPanel.class);
    assertEquals("abc", Dialogs.text(board, 0).getText());
    // Typing replaces "abc" with the two-character "Hi", which is refused with its length in the
    // message.
    Dialogs.keys(board, "Shift", "H", "Shift", "i", "Ok");
    assertTrue(Dialogs.labels(board), Dialogs.labels(board).contains("2 < Min"));
    // Appending "!<" gives four characters, which pass and are written unchanged.
    Dialogs.keys(board, "Shift", "!", "Shift", "<", "Ok");
    Dialogs.awaitGone(KeyboardPanel.class);
    plc.waitForValue("name", "Hi!<");

    // (350,30) lies in the rectangle of dur, whose stored 500 ms is shown as a time literal.
    PlcFixture.click(350, 30);
    board = Dialogs.await(KeyboardPanel.class);
    assertEquals("T#500ms", Dialogs.text(board, 0).getText());
    Dialogs.keys(board, "Shift", "T", "Shift", "#", "1", "m", "2", "s", "Ok");
    Dialogs.awaitGone(KeyboardPanel.class);
    // T#1m2s is converted to 62000 ms before it is written.
    plc.waitForValue("dur", "62000");
  }

  @Test
  public void inlineEditorsWriteValidTextOnly() throws Exception {
    // (30,68) lies in count's rectangle, whose limits are 0 to 50 with no gain.
    PlcFixture.click(30, 68);
    TextComponent field = Dialogs.await(TextFieldEditor.class);
    assertEquals("3", field.getText());
    Dialogs.setText(field, "99");
    Dialogs.key(field, KeyEvent.VK_ENTER, '\n');
    // The refused 99 leaves the field open, and the PLC keeps 3.
    assertNotNull("99 > max stays", Dialogs.shown(TextFieldEditor.class));
    Dialogs.setText(field, "25");
    Dialogs.key(field, KeyEvent.VK_ENTER, '\n');
    Dialogs.awaitGone(TextFieldEditor.class);
    plc.waitForValue("count", "25");

    // a press outside commits, Escape drops the text
    PlcFixture.click(30, 68);
    field = Dialogs.await(TextFieldEditor.class);
    Dialogs.setText(field, "26");
    // (500,300) is outside every element.
    PlcFixture.click(500, 300);
    plc.waitForValue("count", "26");
    PlcFixture.click(30, 68);
    field = Dialogs.await(TextFieldEditor.class);
    Dialogs.setText(field, "27");
    // Escape removes the field at once, with nothing written.
    Dialogs.key(field, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    assertNull(Dialogs.shown(TextFieldEditor.class));
    PlcFixture.idle();
    assertEquals("26", plc.value("count"));

    // string variables get the text area (USETEXTAREAFORSTRINGVARIABLES); 6 bytes hold 5 characters
    PlcFixture.click(180, 68);
    TextComponent area = Dialogs.await(CommitTextArea.class);
    // Seven characters do not fit in note's 6 bytes, so the area stays open.
    Dialogs.setText(area, "toolong");
    Dialogs.key(area, KeyEvent.VK_ENTER, '\n');
    assertNotNull(Dialogs.shown(CommitTextArea.class));
    Dialogs.setText(area, "short");
    Dialogs.key(area, KeyEvent.VK_ENTER, '\n');
    Dialogs.awaitGone(CommitTextArea.class);
    plc.waitForValue("note", "short");
  }

  @Test
  public void inlineEditorShowsTheSameScaledLimitsAtEachOpening() throws Exception {
    // (330,68) lies in lim's rectangle, which has a gain of 2 and limits 0 to 50.
    PlcFixture.click(330, 68);
    TextComponent field = Dialogs.await(TextFieldEditor.class);
    // The stored 5 times the gain 2; the first opening is closed with Escape so the second opening
    // can be checked for the same limits.
    assertEquals("shown scaled", "10", field.getText());
    Dialogs.key(field, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    PlcFixture.click(330, 68);
    field = Dialogs.await(TextFieldEditor.class);
    Dialogs.setText(field, "150");
    Dialogs.key(field, KeyEvent.VK_ENTER, '\n');
    assertNotNull("150 > max 50 scaled to 100 stays", Dialogs.shown(TextFieldEditor.class));
    Dialogs.setText(field, "90");
    Dialogs.key(field, KeyEvent.VK_ENTER, '\n');
    Dialogs.awaitGone(TextFieldEditor.class);
    // 90 divided by the gain 2 writes 45.
    plc.waitForValue("lim", "45");
  }
}
