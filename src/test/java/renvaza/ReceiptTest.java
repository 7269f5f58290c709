/*
 * Loads watch lists into the PLC, reads and writes receipts and saves PLC values to files on the
 * server, by name through INTERN buttons and through the file dialogs. Tests run in name order
 * because each uses what the one before left: a writes x.wtc, b lists it and writes y.wtc, c
 * overwrites and then deletes y.wtc. Screen checks compare the text box showing a with the fixed
 * "a = 5" box 40 pixels below; file checks read the served folder directly.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.intern;
import static renvaza.PlcFixture.rect;

import java.awt.EventQueue;
import java.awt.event.ItemEvent;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.loader.VisuLoader;
import renvaza.util.FileChooserDialog;
import renvaza.util.MessageDialog;

/**
 * Jobs 11 and 12: receipts and watch lists are loaded into the PLC, read from it, written to it
 * and saved on the server, by name or through the file dialogs (list, save, load); the yes/no
 * questions of the file dialog report the answer (overwrite, delete).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReceiptTest {

  /**
   * Set once in start(); all tests share the program, the PLC values and the files.
   */
  static PlcFixture plc;

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // The page declares only .a, so extra is never polled and changes to it on the PLC reach the
    // program only through a receipt read.
    plc.write("variables.txt", "a=1\nextra=2\n");
    // Loading this sets a to 5 and extra to 9 on the PLC.
    plc.write("r1.wtc", "a:=5;\n.extra:=9;\n");
    // Top row: load r1.wtc, define and read receipt r1, write receipt r1, save x.wtc; second row:
    // load and save through the file dialogs; below, a box showing a and a fixed "a = 5" box 40
    // pixels under it.
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>600,400</size><variablelist><variable name=\".a\">4,0,2,1</variable></variablelist>"
        + intern("10,10,150,50", "LOADWATCH r1.wtc") + intern("160,10,300,50", "DEFINERECEIPT r1", "READRECEIPT")
        + intern("310,10,450,50", "WRITERECEIPT r1") + intern("460,10,590,50", "SAVEWATCH x.wtc")
        + intern("10,60,150,100", "LOADWATCH") + intern("160,60,300,100", "SAVEWATCH")
        + rect("10,110,150,140", "255,255,255", "<font-color>0,0,0</font-color><text-format>a = %d</text-format>"
            + "<text-display><expr><var>.a</var></expr></text-display>")
        + rect("10,150,150,180", "255,255,255", "<font-color>0,0,0</font-color><text-format>a = 5</text-format>")
        + "</visualisation>");
    plc.startServer();
    plc.start("PLC_VISU", "600,400", "100");
  }

  /**
   * Exact content match within 5 s; read returns null while the file is missing, which never
   * equals text.
   */
  static void waitForFile(final String name, final String text) throws Exception {
    PlcFixture.waitUntil(name + " = " + text, () -> text.equals(plc.read(name)), 5000);
  }

  /** Selects a file of the dialog's list as a click on it does. */
  static void select(FileChooserDialog dialog, final String file) throws Exception {
    // The dialog's first java.awt.List is its file list.
    final java.awt.List list = Dialogs.all(dialog, java.awt.List.class).get(0);
    EventQueue.invokeAndWait(() -> {
      int i = Arrays.asList(list.getItems()).indexOf(file);
      // select alone raises no ItemEvent in AWT, so the event is dispatched to make the dialog
      // react as to a click.
      list.select(i);
      list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, file, ItemEvent.SELECTED));
    });
  }

  @Test
  public void a_namedReceiptIsLoadedReadWrittenAndSaved() throws Exception {
    assertFalse("a = 1 shown", PlcFixture.sameText(PlcFixture.screen(), 110));
    PlcFixture.click(50, 30);
    plc.waitForValue("a", "5");
    PlcFixture.waitUntil("a = 5 shown", () -> PlcFixture.sameText(PlcFixture.screen(), 110), 5000);
    plc.waitForValue("extra", "9");
    PlcFixture.click(50, 30); // loaded twice, the page is still there once

    // The program's own value of extra stays 9, since extra is not on the page's variable list.
    plc.set("extra", "11");
    PlcFixture.idle();
    assertEquals("not polled", "9", VisuLoader.getVariable("extra").getValue());
    // Reading receipt r1 fetches the PLC's current extra, 11.
    PlcFixture.click(200, 30);
    PlcFixture.waitFor("receipt read", () -> "11".equals(VisuLoader.getVariable("extra").getValue()), 5000);

    // The PLC gets 1, and writing receipt r1 sends the program's 11 back.
    plc.set("extra", "1");
    PlcFixture.click(350, 30);
    plc.waitForValue("extra", "11");

    PlcFixture.click(500, 30);
    // Names are saved without the leading dot and with the current values a=5, extra=11.
    waitForFile("x.wtc", "a:=5;\nextra:=11;\n");
  }

  @Test
  public void b_fileDialogsListSaveAndLoad() throws Exception {
    PlcFixture.click(200, 80);
    FileChooserDialog save = Dialogs.await(FileChooserDialog.class);
    assertEquals(Arrays.asList("r1.wtc", "x.wtc"), Arrays.asList(Dialogs.all(save, java.awt.List.class).get(0).getItems()));
    // Typing "y" saves as y.wtc, so the extension is added to the typed name.
    Dialogs.setText(Dialogs.text(save, 0), "y");
    Dialogs.press(save, "OK");
    Dialogs.awaitGone(FileChooserDialog.class);
    waitForFile("y.wtc", "a:=5;\nextra:=11;\n");

    // a is set to 0 first so only loading y.wtc can bring it back to 5.
    plc.set("a", "0");
    PlcFixture.click(50, 80);
    FileChooserDialog open = Dialogs.await(FileChooserDialog.class);
    select(open, "y.wtc");
    assertEquals("y.wtc", Dialogs.text(open, 0).getText());
    Dialogs.press(open, "OK");
    Dialogs.awaitGone(FileChooserDialog.class);
    plc.waitForValue("a", "5");
  }

  @Test
  public void c_questionsReportTheAnswer() throws Exception {
    // With a=7 an overwritten y.wtc differs from the a:=5 version saved in test b.
    plc.set("a", "7");
    PlcFixture.idle();
    PlcFixture.click(200, 80);
    FileChooserDialog save = Dialogs.await(FileChooserDialog.class);
    select(save, "y.wtc");
    Dialogs.press(save, "OK");
    MessageDialog question = Dialogs.await(MessageDialog.class);
    assertTrue(Dialogs.labels(question).contains("Do you want to overwrite it?"));
    // "No" leaves y.wtc as it was and returns to the still open save dialog.
    Dialogs.press(question, "No");
    Dialogs.awaitGone(MessageDialog.class);
    assertEquals("a:=5;\nextra:=11;\n", plc.read("y.wtc"));
    Dialogs.press(Dialogs.await(FileChooserDialog.class), "OK");
    // "Yes" overwrites y.wtc, now with a:=7.
    Dialogs.press(Dialogs.await(MessageDialog.class), "Yes");
    Dialogs.awaitGone(FileChooserDialog.class);
    waitForFile("y.wtc", "a:=7;\nextra:=11;\n");

    PlcFixture.click(50, 80);
    FileChooserDialog open = Dialogs.await(FileChooserDialog.class);
    select(open, "y.wtc");
    Dialogs.press(open, "Delete");
    question = Dialogs.await(MessageDialog.class);
    assertTrue(Dialogs.labels(question).contains("the file 'y.wtc'?"));
    Dialogs.press(question, "Yes");
    Dialogs.awaitGone(MessageDialog.class);
    PlcFixture.waitUntil("y.wtc deleted", () -> plc.read("y.wtc") == null, 5000);
    // After the deletion the open dialog shows again, its list no longer holding y.wtc; Cancel
    // then closes it.
    open = Dialogs.await(FileChooserDialog.class);
    assertFalse(Arrays.asList(Dialogs.all(open, java.awt.List.class).get(0).getItems()).contains("y.wtc"));
    Dialogs.press(open, "Cancel");
    Dialogs.awaitGone(FileChooserDialog.class);
  }
}
