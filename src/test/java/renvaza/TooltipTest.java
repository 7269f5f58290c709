/*
 * Serves a page with two framed rectangles: one with a fixed tooltip, one whose tooltip shows the
 * string variable .tip. It checks on screen that a tip appears near the pointer and disappears
 * when the pointer moves off. It also checks that the tip widens when the variable's text grows. A
 * tip is detected where a pixel has the TIP colour.
 */
package renvaza;

import static org.junit.Assert.assertNotEquals;

import java.awt.event.MouseEvent;

import org.junit.Test;

/**
 * Job 17: an element's tooltip shows beside the pointer after it rests on the element, and goes
 * when the pointer leaves; a tooltip bound to a variable shows the variable's text.
 */
public class TooltipTest {

  /**
   * The tooltip background colour that screen pixels are compared with.
   */
  static final int TIP = 0xffffc8;

  @Test
  public void tooltipsFollowThePointer() throws Exception {
    final PlcFixture plc = new PlcFixture();
    plc.write("variables.txt", "tip=Short\n");
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>400,300</size><variablelist><variable name=\".tip\">4,0,81,8</variable></variablelist>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>10,10,110,60</rect>"
        + "<has-frame-color>true</has-frame-color><tooltip>A static tip</tooltip></element>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>10,100,110,150</rect>"
        + "<has-frame-color>true</has-frame-color><tooltip>x</tooltip>"
        + "<expr-tooltip-display><expr><var>.tip</var></expr></expr-tooltip-display></element>"
        + "</visualisation>");
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");

    PlcFixture.mouse(MouseEvent.MOUSE_MOVED, 50, 30);
    // 72,52 is down and to the right of the pointer at 50,30, where the tip is expected.
    waitForPixel(72, 52, true);
    PlcFixture.mouse(MouseEvent.MOUSE_MOVED, 300, 250);
    waitForPixel(72, 52, false);

    PlcFixture.mouse(MouseEvent.MOUSE_MOVED, 50, 120);
    waitForPixel(72, 142, true);
    // 190,142 is 140 pixels right of the pointer; with "Short" the tip must not reach it.
    assertNotEquals("a short text gives a narrow tip", TIP, PlcFixture.pixel(190, 142));
    plc.set("tip", "A much longer tooltip from the PLC");
    PlcFixture.waitFor("the new text", () -> "A much longer tooltip from the PLC".equals(
        RenvaZa.loader.findVariable("tip").getValue()), 5000);
    // A one-pixel move brings the tip back with the new text, which now reaches 190,143.
    PlcFixture.mouse(MouseEvent.MOUSE_MOVED, 51, 121);
    waitForPixel(190, 143, true);
  }

  /**
   * Polls until the pixel's match with TIP equals the tip flag, so one helper waits both for a tip
   * to appear and for it to go.
   */
  private static void waitForPixel(final int x, final int y, final boolean tip) throws Exception {
    PlcFixture.waitUntil((tip ? "" : "no ") + "tooltip at " + x + "," + y, () -> (PlcFixture.pixel(x, y) == TIP) == tip, 5000);
  }
}
