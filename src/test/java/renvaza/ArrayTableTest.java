package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.Test;

import renvaza.util.TextFieldEditor;

/**
 * Job 14: an array table of 10 rows of .arr[index] shows the array's values (a text column and a
 * cell element that turns red above 150), scrolls with its scroll bar, writes the clicked cell to
 * the selection variables and the value typed into a cell to the array. A second table, wider
 * than its frame, scrolls sideways.
 */
public class ArrayTableTest {

  static final int WHITE = 0xffffff, RED = 0xff0000;

  @Test
  public void rowsShowTheArrayScrollAndAnEditedCellIsWritten() throws Exception {
    PlcFixture plc = new PlcFixture();
    plc.write("plc_visu.xml", "<visualisation><name>plc_visu</name><size>400,300</size><variablelist>"
        + "<variable name=\".arr[0]\">4,10,2,1</variable><variable name=\".arr[1]\">4,12,2,1</variable>"
        + "<variable name=\".lim[0]\">4,44,2,1</variable><variable name=\".selcol\">4,40,2,1</variable><variable name=\".selrow\">4,42,2,1</variable></variablelist>"
        + "<element type=\"array-table\"><rect>10,10,300,130</rect><frame-color>0,0,0</frame-color>"
        + "<font-color>0,0,0</font-color><row-count>10</row-count><row-size>20</row-size><has-first-row>true</has-first-row>"
        + "<has-first-column>true</has-first-column><lower-bound>0</lower-bound><selection-color>255,255,0</selection-color>"
        + "<expr-table-var>arr</expr-table-var><expr-x-selection><expr><var>.selcol</var></expr></expr-x-selection>"
        + "<expr-y-selection><expr><var>.selrow</var></expr></expr-y-selection><column-list>"
        + "<column><column-text>Value</column-text><column-size>100</column-size>"
        + "<expr-column-var><expr><var>.arr[index]</var></expr></expr-column-var></column>"
        + "<column><column-text>Edit</column-text><column-size>100</column-size>"
        + "<expr-column-var><expr><var>.arr[index]</var></expr></expr-column-var><element type=\"simple\">"
        + "<simple-shape>rectangle</simple-shape><rect>0,0,100,20</rect><has-inside-color>true</has-inside-color>"
        + "<fill-color>255,255,255</fill-color><fill-color-alarm>255,0,0</fill-color-alarm><has-frame-color>true</has-frame-color>"
        + "<frame-color>0,0,0</frame-color><frame-color-alarm>0,0,0</frame-color-alarm>"
        + "<expr-toggle-color><expr><var>.arr[index]</var><const>150</const><op>&gt;</op></expr></expr-toggle-color>"
        + "<text-format>%d</text-format><text-display><expr><var>.arr[index]</var></expr></text-display>"
        + "<enable-text-input>true</enable-text-input><text-input-type>0</text-input-type>"
        + "<text-input-min>0</text-input-min><text-input-max>1000</text-input-max></element></column>"
        + "</column-list></element>"
        + "<element type=\"array-table\"><rect>10,150,300,290</rect><frame-color>0,0,0</frame-color>"
        + "<font-color>0,0,0</font-color><row-count>10</row-count><row-size>20</row-size><has-first-row>true</has-first-row>"
        + "<expr-table-var>arr</expr-table-var><column-list>" + column("Wide", 200, "<var>.arr[index]</var>", "")
        + column("Twice", 50, "<placeholder>.arr[$rowconst$]</placeholder><const>2</const><op>*</op>", "")
        + column("A", 50, "<var>.arr[index]</var>", "") + column("B", 50, "<var>.arr[index]</var>", "")
        + column("Lim", 50, "<var>.arr[index]</var>", "<element type=\"simple\"><simple-shape>rectangle</simple-shape>"
        + "<rect>0,0,50,20</rect><has-inside-color>true</has-inside-color><fill-color>255,255,255</fill-color>"
        + "<fill-color-alarm>255,0,0</fill-color-alarm><expr-toggle-color><expr><var>.arr[index]</var>"
        + "<placeholder>.lim[$rowconst$]</placeholder><op>&gt;</op></expr></expr-toggle-color></element>")
        + "</column-list></element></visualisation>");
    // The selection starts at -1 so that 1 and 4 can only come from the click. arr[i] = 100 + 11·i
    // gives 100 to 199; every limit is 105.
    StringBuilder vars = new StringBuilder("selcol=-1\nselrow=-1\n");
    for (int i = 0; i < 10; i++)
      vars.append("arr[").append(i).append("]=").append(100 + 11 * i).append('\n')
          .append("lim[").append(i).append("]=105\n");
    plc.write("variables.txt", vars.toString());
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");

    // The lower table, one column to the right, shows all four narrow columns; the cells of the
    // last compare each row with its own limit of 105: 100 is below, 111 above.
    PlcFixture.click(275, 280);
    PlcFixture.waitForPixel(200, 182, WHITE);
    // Row 1 holds 111, above its limit of 105, so it is red; row 0 holds 100 and stays white.
    PlcFixture.waitForPixel(200, 202, RED);

    // Rows 0..3 of 100, 111, 122, 133: the cell elements are white. A value the PLC changes shows.
    for (int row = 0; row < 4; row++)
      waitForCell(row, WHITE);
    BufferedImage before = PlcFixture.screen();
    // 500 is above 150, so the cell turns red; the text column must change too.
    plc.set("arr[2]", "500");
    waitForCell(2, RED);
    assertFalse("value text changed", sameText(before, PlcFixture.screen(), 2));

    // Three steps down the scroll bar: the rows of arr[3..6] are shown, 155 and 166 red.
    for (int i = 0; i < 3; i++)
      PlcFixture.click(290, 120);
    waitForCell(0, WHITE);
    waitForCell(2, RED);
    waitForCell(3, RED);
    waitForCell(1, WHITE);

    // A click on the cell of arr[4] writes its column and row and opens the editor; 42 is written.
    PlcFixture.click(240, 42 + 20);
    plc.waitForValue("selcol", "1");
    plc.waitForValue("selrow", "4");
    final TextFieldEditor editor = Dialogs.await(TextFieldEditor.class);
    Dialogs.key(editor, KeyEvent.VK_4, '4');
    Dialogs.key(editor, KeyEvent.VK_2, '2');
    Dialogs.key(editor, KeyEvent.VK_ENTER, '\n');
    plc.waitForValue("arr[4]", "42");
    // Only the edited element is written.
    assertEquals("100", plc.value("arr[0]"));
  }

  /** A column of the table: header text, width, the expression of its rows and its cell element. */
  static String column(String text, int width, String expr, String element) {
    return "<column><column-text>" + text + "</column-text><column-size>" + width + "</column-size>"
        + "<expr-column-var><expr>" + expr + "</expr></expr-column-var>" + element + "</column>";
  }

  /** The fill of the editable cell of a visible row, away from its text. */
  static void waitForCell(int row, int rgb) throws Exception {
    // A row is 20 px high; the first data row's cell is sampled at y = 42.
    PlcFixture.waitForPixel(240, 42 + 20 * row, rgb);
  }

  /** Whether the text cell of a visible row shows the same pixels in both images. */
  static boolean sameText(BufferedImage a, BufferedImage b, int row) {
    // x 55..149 and a 16 px band per row cover the text column's value text.
    for (int x = 55; x < 150; x++)
      for (int y = 34 + 20 * row; y < 50 + 20 * row; y++)
        if (a.getRGB(x, y) != b.getRGB(x, y))
          return false;
    return true;
  }
}
