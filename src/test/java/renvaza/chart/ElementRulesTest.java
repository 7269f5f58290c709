/*
 * Drives one page whose elements each hit an edge case of drawing or input, plus a sub page shown
 * through a reference. Some tests look at screen pixels, one calls dispatchInput on the current
 * DrawContext directly, and one clones polygon and simple elements made without a page to check
 * that a moved copy leaves its original alone. Probe records every user-control call in a static
 * list, which the tests read and clear.
 */
package renvaza.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.page;
import static renvaza.PlcFixture.rect;

import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renvaza.DrawContext;
import renvaza.PlcFixture;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

/**
 * The drawn elements' rules: hidden formatted values, expressions that give no number, user
 * controls whose variables the PLC does not hold, a reference passing on its child's input, and
 * copies of elements (array table cells) that keep their own settings and points.
 */
public class ElementRulesTest {

  /**
   * Built once in start and shared by every test.
   */
  static PlcFixture plc;

  static String expr(String tag, String item) {
    return "<" + tag + "><expr>" + item + "</expr></" + tag + ">";
  }

  /**
   * A user-control element that names Probe by its class name, with one expression for the method
   * to call and one for its parameter.
   */
  static String control(String r, String call, String param) {
    return "<element type=\"user-control\"><rect>" + r + "</rect><usercontrol-id>" + Probe.class.getName()
        + "</usercontrol-id>" + expr("usercontrol-method-call", call) + expr("usercontrol-method-param", param) + "</element>";
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // Each element appends its own format and then closes text-format.
    String text = "<font-color>0,0,0</font-color><text-format>";
    // The first rectangle shows n through three conversions as hidden input; the second spells out
    // in stars the text the first is expected to look like. The red rectangle's scale is a
    // placeholder, one user control takes its method from an undeclared variable and the other its
    // parameter, and the green rectangle is added last as a marker.
    plc.write("plc_visu.xml", page("plc_visu", "400,300",
        "<variablelist><variable name=\".n\">4,0,2,1</variable><variable name=\".m\">4,2,81,8</variable>"
        + "<variable name=\".tp\">4,84,0,0</variable>"
        + "<variable name=\".arr[0]\">4,86,2,1</variable><variable name=\".arr[1]\">4,88,2,1</variable></variablelist>"
        + rect("10,10,150,40", "255,255,255", text + "%.3d %.2o %.1e s</text-format><hidden-input>true</hidden-input>"
            + expr("text-display", "<var>.n</var>"))
        + rect("10,50,150,80", "255,255,255", text + "*** ** ******* s</text-format>")
        + rect("200,10,260,40", "255,0,0", expr("expr-scale", "<placeholder>true</placeholder>"))
        + control("300,10,340,40", "<var>.nosuch</var>", "<var>.m</var>")
        + control("350,10,390,40", "<var>.m</var>", "<var>.nosuch</var>")
        + "<element type=\"reference\"><name>sub</name><rect>10,100,110,150</rect></element>"
        + rect("200,100,260,130", "0,0,255", expr("expr-zoom", "<var>.zv</var><variable name=\".zv\">4,90,21,8</variable>"))
        + "<element type=\"array-table\"><rect>10,160,220,230</rect><frame-color>0,0,0</frame-color>"
        + "<font-color>0,0,0</font-color><row-count>2</row-count><row-size>20</row-size><has-first-row>true</has-first-row>"
        + "<lower-bound>0</lower-bound><expr-table-var>arr</expr-table-var><column-list>"
        + "<column><column-text>Tap</column-text><column-size>100</column-size>"
        + expr("expr-column-var", "<var>.arr[index]</var>") + rect("0,0,100,20", "0,255,255", "<tap-false>true</tap-false>"
            + expr("expr-tap-var", "<var>.tp</var>")) + "</column></column-list></element>"
        + rect("300,260,390,290", "0,255,0", "")));
    // The sub page is shown through the reference rectangle 10,100 to 110,150, and its one
    // rectangle covers it completely with a tap on t.
    plc.write("sub.xml", page("sub", "100,50", "<variablelist><variable name=\".t\">4,0,0,0</variable></variablelist>"
        + rect("0,0,100,50", "255,0,255", expr("expr-tap-var", "<var>.t</var>"))));
    plc.write("variables.txt", "n=7\nm=upper\ntp=0\nt=0\narr[0]=1\narr[1]=2\n");
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");
  }

  /** A user control that records the method and parameter values it is called with. */
  public static class Probe extends java.awt.Canvas {
    /**
     * A Vector, so calls from the drawing thread and reads from the test thread share one
     * synchronized list.
     */
    static final List<String> calls = new Vector<String>();

    public String invokeBeanMethods(String method, String param) {
      calls.add(method + ":" + param);
      return null;
    }
  }

  @Test
  public void drawsHiddenValuesAsStarsAndSkipsWhatHasNoNumberOrVariable() throws Exception {
    // The green marker is the last element, so once its pixel is drawn the rest of the page has
    // been drawn too.
    PlcFixture.waitForPixel(345, 275, 0x00ff00);
    assertTrue("each hidden conversion as stars, the text after it kept", PlcFixture.sameText(PlcFixture.screen(), 10));
    // The red rectangle still covers (230,25), so a scale expression that gives no number leaves
    // it at its drawn size.
    assertEquals("a scale that is no number leaves the size", 0xff0000, PlcFixture.pixel(230, 25));
    // m holds "upper", so the control with an undeclared parameter variable is called with an
    // empty parameter.
    PlcFixture.waitFor("call with an empty parameter", () -> Probe.calls.contains("upper:"), 5000);

    // the user controls draw again, once the monitor's time has passed, without a call for the first
    Thread.sleep(300);
    final DrawContext visu = VisuLoader.getCurrentVisu();
    final Rectangle[] all = { new Rectangle(0, 0, 400, 300) };
    final BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Probe.calls.clear();
    // Draws only the user controls on the event thread, into an off-screen image with a clip over
    // the whole page.
    EventQueue.invokeAndWait(() -> {
      for (int i = 0; i < visu.getElementCount(); i++)
        if (visu.getElement(i) instanceof UserControlElement)
          visu.getElement(i).drawElement(image.getGraphics(), RenvaZa.loader, null, all);
    });
    // Only the control whose method variable is declared is called, and only once.
    assertEquals("[upper:]", Probe.calls.toString());
  }

  @Test
  public void referenceReportsThePressItsChildTook() throws Exception {
    final DrawContext visu = VisuLoader.getCurrentVisu();
    final boolean[] taken = new boolean[2];
    EventQueue.invokeAndWait(() -> {
      // (60,125) lies inside the reference and so on the sub page's tap rectangle; 0 is the press
      // and 1 the release, and both must be reported as taken.
      taken[0] = visu.dispatchInput(RenvaZa.getInstance(), 0, 60, 125, null);
      taken[1] = visu.dispatchInput(RenvaZa.getInstance(), 1, 60, 125, null);
    });
    assertTrue("press", taken[0]);
    assertTrue("release", taken[1]);
  }

  @Test
  public void copiesKeepTheirOwnSettingsAndGeometry() throws Exception {
    // a cell of the array table is a copy of the column's element: tap-false writes 0, then 1
    PlcFixture.click(60, 190);
    plc.waitForValue("tp", "1");

    // an element whose zoom variable is declared in its expression is asked for its instance copy
    DrawContext visu = VisuLoader.getCurrentVisu();
    // The test passes as long as no element throws when asked for its copy.
    for (int i = 0; i < visu.getElementCount(); i++)
      visu.getElement(i).getInstanceCopy();

    PolygonElement polygon = new PolygonElement(null);
    polygon.applyAttribute("poly-count", "3");
    // Three points make a triangle with its right angle at the origin.
    for (String p : new String[] { "0,0", "20,0", "0,20" })
      polygon.applyAttribute("point", p);
    PolygonElement movedPolygon = (PolygonElement) polygon.clone();
    movedPolygon.moveBy(100, 100);
    // The copy moved by 100 contains (105,105) while the original keeps (5,5) and not (105,105),
    // so the two do not share points.
    assertTrue(movedPolygon.containsPoint(105, 105));
    assertTrue("the original keeps its points", polygon.containsPoint(5, 5));
    assertFalse(polygon.containsPoint(105, 105));

    SimpleElement box = new SimpleElement(null);
    // The rect attribute gives two corners, so 0,0,20,20 becomes a 20 × 20 box.
    box.applyAttribute("rect", "0,0,20,20");
    SimpleElement movedBox = (SimpleElement) box.clone();
    movedBox.moveBy(100, 100);
    assertEquals(new Rectangle(100, 100, 20, 20), movedBox.getBounds());
    assertEquals("the original keeps its rectangle", new Rectangle(0, 0, 20, 20), box.getBounds());
  }
}
