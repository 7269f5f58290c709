/*
 * Checks that changing PLC variables redraws the elements whose text, fill colour, position,
 * scale, angle or visibility expressions use them. One page is drawn at 400x300 in a 400x300
 * window, so screen pixels match page coordinates one to one. Every value is read from a Robot
 * capture before and after all six variables are changed at once; the wait on the hidden box's
 * pixel marks the redraw, then a single capture is checked.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static renvaza.PlcFixture.rect;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Job 5: values changed on the PLC show on screen through the loader's monitor: formatted text,
 * fill colour, position, size, rotation and visibility expressions.
 */
public class MonitorTest {

  /**
   * Makes a polygon filled; the caller adds the colour and the closing fill-color tag.
   */
  static final String BOX = "<has-inside-color>true</has-inside-color><fill-color>";

  /**
   * e.g. var("expr-xpos", "dx") gives <expr-xpos><expr><var>.dx</var></expr></expr-xpos>.
   */
  static String var(String tag, String name) {
    return "<" + tag + "><expr><var>." + name + "</var></expr></" + tag + ">";
  }

  @Test
  public void polledValuesRedrawTheirElements() throws Exception {
    PlcFixture plc = new PlcFixture();
    // Shared by both text boxes; the second box shows the fixed text "T=3.14 C", 40 pixels below
    // the first, so sameText can compare them.
    String text = "<font-color>0,0,0</font-color><text-format>";
    plc.write("variables.txt", "temp=1\ncol=255\ndx=0\nsc=1000\nang=0\nhide=0\n");
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>400,300</size><variablelist><variable name=\".temp\">4,0,0,6</variable><variable name=\".col\">4,4,0,5</variable>"
        + "<variable name=\".dx\">4,8,0,1</variable><variable name=\".sc\">4,10,0,1</variable><variable name=\".ang\">4,12,0,1</variable>"
        + "<variable name=\".hide\">4,14,0,0</variable></variablelist>"
        + rect("10,10,150,40", "255,255,255", text + "T=%5.2f C</text-format>" + var("text-display", "temp"))
        + rect("10,50,150,80", "255,255,255", text + "T=3.14 C</text-format>")
        + rect("10,90,60,120", "0,0,0", var("expr-fill-color", "col"))
        + rect("70,90,100,120", "0,255,0", var("expr-xpos", "dx"))
        + rect("250,120,270,140", "255,0,255", "<center>260,130</center>" + var("expr-scale", "sc"))
        + "<element type=\"polygon\"><poly-shape>polygon</poly-shape><poly-count>4</poly-count><point>300,195</point>"
        + "<point>380,195</point><point>380,205</point><point>300,205</point><center>340,200</center>" + BOX
        + "255,255,0</fill-color>" + var("expr-angle", "ang") + "</element>"
        + rect("10,140,60,170", "0,255,255", var("expr-invisible", "hide"))
        + "</visualisation>");
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");

    // With temp=1 the formatted text differs from the fixed "T=3.14 C".
    assertFalse("text before the change", PlcFixture.sameText(PlcFixture.screen(), 10));
    // col=255 shows as red 0xff0000; after col=16711680 (0xff0000) the box is blue 0x0000ff, so
    // the value's low byte lands in red.
    assertEquals(0xff0000, PlcFixture.pixel(35, 105));
    assertEquals(0x00ff00, PlcFixture.pixel(85, 105));
    // 245,115 lies outside the 250..270 x 120..140 box before scaling.
    assertEquals(0xffffff, PlcFixture.pixel(245, 115));
    // The bar spans 300..380 x 195..205 while ang is 0, so 340,170 above it is still white.
    assertEquals(0xffff00, PlcFixture.pixel(310, 200));
    assertEquals(0xffffff, PlcFixture.pixel(340, 170));
    assertEquals(0x00ffff, PlcFixture.pixel(35, 155));

    plc.set("temp", "3.14159");
    plc.set("col", "16711680");
    // Moves the 70..100 box by 50 to 120..150: 85 turns white and 135 green.
    plc.set("dx", "50");
    // Doubling sc from 1000 grows the 20x20 box about 260,130 to 40x40 over 240..280, covering
    // 245,115.
    plc.set("sc", "2000");
    // Turning the 80-wide bar by 90 about 340,200 makes it span y 160..240 at x 340, so 340,170
    // turns yellow and 310,200 white.
    plc.set("ang", "90");
    plc.set("hide", "1");
    PlcFixture.waitForPixel(35, 155, 0xffffff);
    BufferedImage s = PlcFixture.screen();
    assertEquals("formatted text", true, PlcFixture.sameText(s, 10));
    assertEquals("colour expression", 0x0000ff, s.getRGB(35, 105) & 0xffffff);
    assertEquals("moved away", 0xffffff, s.getRGB(85, 105) & 0xffffff);
    assertEquals("moved here", 0x00ff00, s.getRGB(135, 105) & 0xffffff);
    assertEquals("scaled about its centre", 0xff00ff, s.getRGB(245, 115) & 0xffffff);
    assertEquals("rotated away", 0xffffff, s.getRGB(310, 200) & 0xffffff);
    assertEquals("rotated here", 0xffff00, s.getRGB(340, 170) & 0xffffff);
  }
}
