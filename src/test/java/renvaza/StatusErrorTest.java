/*
 * Starts one PLC fixture with a visualisation, an error file and an HTML page, then checks the
 * error panel that appears over the applet. Each value written to plc_error must bring up its
 * panel, and 0 must remove it. An inline editor closed with Escape must leave the panel in place.
 * A newer visualisation file must show the "New project" panel until the reloaded page replaces
 * the old drawing. The tests share the fixture and the running program, so each test that raises
 * an error writes 0 again and waits for the panel to go before it ends.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JEditorPane;

import org.junit.BeforeClass;
import org.junit.Test;

import renvaza.util.TextFieldEditor;

/**
 * Job 16: the PLC status read every PLC state interval shows the error file's panel for a PLC
 * error and for a new download, also after an inline editor closes over it; a download reloads the
 * visualisation.
 */
public class StatusErrorTest {

  /**
   * Shared by all tests; it is created and started once in start.
   */
  static PlcFixture plc;

  /**
   * The first rectangle is filled with the given colour, so a reload can be seen at pixel 20,20.
   * The second shows .count with text input enabled, so a click inside it opens an inline editor.
   */
  static String visu(String fill) {
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name><size>400,300</size>"
        + "<variablelist><variable name=\".count\">4,0,2,1</variable></variablelist>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>10,10,110,60</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>" + fill + "</fill-color></element>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>200,200,300,250</rect><text-format>%d</text-format>"
        + "<text-display><expr><var>.count</var></expr></text-display><enable-text-input>true</enable-text-input>"
        + "<text-input-type>0</text-input-type></element></visualisation>";
  }

  /**
   * The default text is escaped markup, so once the XML is parsed it holds the text inside a bold
   * tag. The extra argument appends optional children such as an html-file or the autoreload
   * parameter.
   */
  static String error(String code, String text, String extra) {
    return "<error code=\"" + code + "\"><status-text>" + text + "</status-text><default-text>&lt;b&gt;" + text
        + "&lt;/b&gt;</default-text><width>50</width><height>40</height><xpos>40</xpos><ypos>40</ypos>" + extra + "</error>";
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    plc.write("plc_visu.xml", visu("0,0,255"));
    // Entry 1005 names err1005.htm, so its panel can show that page's body instead of a status
    // text; entry 1006 carries an autoreload parameter of 2000.
    plc.write("errors.xml", "<errors>" + error("1002", "Invalid request", "") + error("1003", "Program stopped", "")
        + error("1004", "Communication error", "") + error("1005", "PLC error", "<html-file>err1005.htm</html-file>")
        + error("1006", "New project", "<parameter name=\"autoreload\">2000</parameter>") + "</errors>");
    plc.write("variables.txt", "count=3\n");
    plc.write("err1005.htm", "<html><body>See the PLC's page</body></html>");
    plc.startServer();
    // the PLC state interval (argument 9) is 300 ms
    plc.start("PLC_VISU", "400,300", "100", "FALSE", "FALSE", "FALSE", "false", "false", "300");
  }

  /** The text of the error panel shown over the applet, or "" when none is shown. */
  static String panel() throws Exception {
    PlcFixture.idle();
    return text(RenvaZa.getInstance());
  }

  /**
   * Walks the component tree depth first and joins the text of every JEditorPane in child order.
   * Other components add nothing of their own, so "" means no editor pane is present.
   */
  static String text(Component c) {
    if (c instanceof JEditorPane)
      return ((JEditorPane) c).getText();
    String s = "";
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents())
        s += text(child);
    return s;
  }

  /**
   * An empty text waits until no panel is shown; any other text waits until the panel contains it,
   * with a limit of 5000.
   */
  static void waitForPanel(final String text) throws Exception {
    PlcFixture.waitUntil("panel " + text, () -> text.length() == 0 ? panel().length() == 0 : panel().contains(text), 5000);
  }

  @Test
  public void plcErrorsShowTheirPanels() throws Exception {
    assertEquals("", panel());
    // Each pair is a value written to plc_error and the text its panel must contain. The last case
    // expects the body of err1005.htm rather than a status text.
    String[][] cases = { { "1", "Invalid request" }, { "8", "Communication error" }, { "6", "Program stopped" },
        { "9", "See the PLC's page" } };
    for (String[] c : cases) {
      plc.write("plc_error", c[0]);
      waitForPanel(c[1]);
      // Clearing to 0 between cases makes each wait see a fresh panel, not one left over from the
      // previous error.
      plc.write("plc_error", "0");
      waitForPanel("");
    }
  }

  @Test
  public void anInlineEditorClosedOverAnErrorLeavesItsPanel() throws Exception {
    plc.write("plc_error", "6");
    waitForPanel("Program stopped");
    // The click lands in the second rectangle (200,200 to 300,250), whose text input opens a
    // TextFieldEditor over the shown panel.
    PlcFixture.click(250, 208);
    Dialogs.key(Dialogs.await(TextFieldEditor.class), KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    Dialogs.awaitGone(TextFieldEditor.class);
    // Checked right after the editor has gone and without a wait, so the panel must survive the
    // editor's closing.
    assertTrue(panel().contains("Program stopped"));
    plc.write("plc_error", "0");
    waitForPanel("");
  }

  @Test
  public void aDownloadShowsItsPanelAndReloads() throws Exception {
    plc.write("plc_visu.xml", visu("255,0,0"));
    // Moving the modification time 600000 ms ahead makes the file newer than the loaded one, which
    // the test expects to be read as a new download.
    new File(plc.folder, "plc_visu.xml").setLastModified(System.currentTimeMillis() + 600000);
    waitForPanel("New project");
    // The old blue fill still shows while the panel is up.
    assertEquals(0x0000ff, PlcFixture.pixel(20, 20));
    assertTrue("the panel stays until the reload", panel().contains("New project"));
    // Once the reload draws the red fill, the panel must be gone.
    PlcFixture.waitForPixel(20, 20, 0xff0000);
    assertEquals("", panel());
  }
}
