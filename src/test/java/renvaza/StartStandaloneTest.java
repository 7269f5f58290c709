/*
 * Starts the program standalone against a served folder holding the page, variables, error texts,
 * ini settings and an alarm configuration, and checks that each was loaded. The single rectangle
 * is blue while level is at most 50 and switches to its alarm colour, red, once level is set to
 * 70, showing that the polled value drives the redraw.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import renvaza.loader.VisuLoader;
import renvaza.util.ErrorEntry;

/** Jobs 1 and 5: the program starts standalone, draws the start visualisation and follows a value. */
public class StartStandaloneTest {

  @Test
  public void drawsStartVisuAndFollowsAPolledValue() throws Exception {
    PlcFixture plc = new PlcFixture();
    // The toggle-colour expression is level > 50 (&gt; in XML), choosing fill-color or
    // fill-color-alarm.
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name><size>400,300</size>"
        + "<variablelist><variable name=\".level\">4,0,2,1</variable></variablelist>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>10,10,110,60</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>0,0,255</fill-color><fill-color-alarm>255,0,0</fill-color-alarm>"
        + "<expr-toggle-color><expr><var>.level</var><const>50</const><op>&gt;</op></expr></expr-toggle-color>"
        + "<text-format>Level %d</text-format><text-display><expr><var>.level</var></expr></text-display></element>"
        + "</visualisation>");
    // level=10 keeps the expression false, so the box starts blue.
    plc.write("variables.txt", "level=10\n");
    // the error file, the ini file and the alarm configuration are asked for before the start visu
    plc.write("errors.xml", "<errors><error code=\"1000\"><status-text>PLC not available</status-text></error></errors>");
    // Read back below as getDialogSpacing() == 7.
    plc.write("visu.ini", "[visu]\nDIALOGSPACING=7\n");
    plc.write("alarms.xml", "<alarm-config><class name=\"Error\" id=\"1\"/><group name=\"Tanks\"/></alarm-config>");
    plc.startServer();
    // Page and window are both 400x300, so pixel 20,50 lies inside the 10..110 x 10..60 rectangle.
    RenvaZa vis = plc.start("PLC_VISU", "400,300", "100");
    assertNotNull(VisuLoader.getCurrentVisu());
    assertEquals(1, VisuLoader.getCurrentVisu().getElementCount());
    assertEquals("PLC not available", ((ErrorEntry) VisuLoader.errorCodes.get("1000")).getStatusText(""));
    assertEquals(7, vis.getDialogSpacing());
    assertNotNull(vis.getDataManager().getGroups().findGroup("Tanks"));
    assertEquals(0x0000ff, PlcFixture.pixel(20, 50));
    // 70 > 50 turns the expression true, so the same pixel must turn red.
    plc.set("level", "70");
    PlcFixture.waitForPixel(20, 50, 0xff0000);
    // The loader's own copy of the variable follows the PLC once the poll has run.
    assertEquals("70", RenvaZa.loader.findVariable("level").getValue());
  }
}
