/*
 * Serves a 200 by 150 visualisation with one element of each kind over a background bitmap, starts
 * the applet at 400 by 300 with visu.ini asking for best fit, and checks colours in a single
 * screenshot. sx and sy, the applet's size over the visualisation's, turn element coordinates into
 * screen pixels; at reads one pixel there, while near searches a 13 by 13 box for thin strokes. It
 * also checks that a user control is created from a class name at its scaled bounds, and that the
 * value the Echo control returns reaches variable p.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import renvaza.loader.VisuLoader;

/**
 * Job 4: every element type of a visualisation is drawn, scaled to the applet by BESTFIT from
 * visu.ini, over the visualisation's background bitmap.
 */
public class DrawElementsTest {

  /**
   * E gives an element a black frame; FILL adds the inside-colour flag and leaves the fill-color
   * tag open for the caller to close after its RGB triple.
   */
  static final String E = "<has-frame-color>true</has-frame-color><frame-color>0,0,0</frame-color>";
  static final String FILL = "<has-inside-color>true</has-inside-color>" + E + "<fill-color>";

  /**
   * Set once by the test before at and near are used.
   */
  private BufferedImage shot;
  private double sx, sy;

  @Test
  public void drawsEveryElementTypeScaledToFit() throws Exception {
    PlcFixture plc = new PlcFixture();
    // write returns the fixture, so calls chain; both bitmaps are 20 by 20 and of one colour.
    plc.write("img.bmp", bitmap(0x00ff00)).write("bg.bmp", bitmap(0x808000)).write("visu.ini", "BESTFIT=TRUE\n");
    // s feeds the slider, and m and p are the method and parameter that the Echo control receives.
    plc.write("variables.txt", "s=50\nm=upper\np=abc\n");
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>200,150</size><bitmap>bg.bmp</bitmap><variablelist><variable name=\".s\">4,0,2,1</variable>"
        + "<variable name=\".m\">4,2,81,8</variable><variable name=\".p\">4,4,81,8</variable></variablelist>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>5,5,45,35</rect>" + FILL + "255,0,0</fill-color></element>"
        + "<element type=\"simple\"><simple-shape>round-rect</simple-shape><rect>50,5,90,35</rect>" + FILL + "0,255,0</fill-color></element>"
        + "<element type=\"simple\"><simple-shape>circle</simple-shape><rect>95,5,135,35</rect>" + FILL + "0,0,255</fill-color></element>"
        + "<element type=\"simple\"><simple-shape>line</simple-shape><rect>140,5,195,35</rect><has-frame-color>true</has-frame-color>"
        + "<frame-color>255,0,255</frame-color><line-width>3</line-width></element>"
        + poly("polygon", "5,40 45,40 25,80", FILL + "255,255,0</fill-color>")
        + poly("polyline", "50,40 90,40 70,80", "<has-frame-color>true</has-frame-color><frame-color>0,128,0</frame-color>")
        + poly("bezier", "95,80 105,40 125,40 135,80", "<has-frame-color>true</has-frame-color><frame-color>0,0,128</frame-color>")
        + "<element type=\"bitmap\"><rect>140,40,195,80</rect><file-name>img.bmp</file-name><frame-type>anisotropic</frame-type></element>"
        + "<element type=\"button\"><rect>5,85,45,115</rect><fill-color>200,200,200</fill-color></element>"
        + "<element type=\"piechart\"><poly-count>4</poly-count><point>70,100</point><point>85,115</point><point>85,100</point>"
        + "<point>70,85</point>" + FILL + "255,128,0</fill-color></element>"
        + "<element type=\"group\"><rect>95,85,135,115</rect>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>0,0,10,15</rect><has-inside-color>true</has-inside-color>"
        + "<fill-color>0,255,255</fill-color></element>"
        + "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>10,0,20,15</rect><has-inside-color>true</has-inside-color>"
        + "<fill-color>128,0,128</fill-color></element><element type=\"unsupported\"><rect>0,0,5,5</rect></element></element>"
        + "<element type=\"scrollbar\"><rect>140,85,195,95</rect><expr-tap-var><expr><var>.s</var></expr></expr-tap-var>"
        + "<expr-lower-bound><expr><const>0</const></expr></expr-lower-bound><expr-upper-bound><expr><const>100</const></expr>"
        + "</expr-upper-bound></element>"
        + "<element type=\"user-control\"><rect>140,100,195,115</rect><usercontrol-id>java.awt.Button</usercontrol-id></element>"
        + "<element type=\"user-control\"><rect>0,140,10,150</rect><usercontrol-id>renvaza.DrawElementsTest$Echo</usercontrol-id>"
        + "<usercontrol-method-call><expr><var>.m</var></expr></usercontrol-method-call>"
        + "<usercontrol-method-param><expr><var>.p</var></expr></usercontrol-method-param></element>"
        + "</visualisation>");
    plc.startServer();
    RenvaZa vis = plc.start("PLC_VISU", "400,300", "100");
    // With an applet 400 wide and 300 high, sx and sy are both 2.0, so at(25,20) reads pixel
    // 50,40; the assertion only requires more than 1.5.
    sx = vis.getWidth() / 200.0;
    sy = vis.getHeight() / 150.0;
    assertTrue("scaled up", sx > 1.5 && sy > 1.5);
    shot = PlcFixture.screen();

    // Read unscaled: 2,2 lies inside the 20 by 20 bitmap drawn at 0,0 and left of every element.
    assertEquals("background bitmap, unscaled at 0,0", 0x808000, shot.getRGB(2, 2) & 0xffffff);
    // A clone of the current visualisation must also load its own background bitmap within 2 s.
    DrawContext copy = (DrawContext) VisuLoader.getCurrentVisu().clone();
    PlcFixture.waitFor("copy's background bitmap ready", copy::isBitmapReady, 2000);
    assertEquals("rectangle", 0xff0000, at(25, 20));
    assertEquals("round rectangle", 0x00ff00, at(70, 20));
    assertEquals("ellipse", 0x0000ff, at(115, 20));
    // 96,6 lies inside the ellipse's bounding box but outside the ellipse, where no fill is drawn.
    assertEquals("outside the ellipse", 0xffffff, at(96, 6));
    // Strokes are thin and land at rounded positions, so near looks up to 6 pixels around the
    // point.
    assertTrue("line", near(167, 20, 0xff00ff));
    assertEquals("polygon", 0xffff00, at(25, 50));
    assertTrue("polyline", near(70, 40, 0x008000));
    // 70,50 lies inside the polyline's triangle; white there shows the shape is not filled.
    assertEquals("polyline is not filled", 0xffffff, at(70, 50));
    assertTrue("bezier", near(115, 52, 0x000080));
    assertEquals("bitmap", 0x00ff00, at(167, 60));
    assertEquals("button face", 0xc8c8c8, at(30, 105));
    assertEquals("pie sector", 0xff8000, at(64, 106));
    assertEquals("pie gap", 0xffffff, at(77, 92));
    // The group is 40 by 30 while its children span 0..20 by 0..15, so they are doubled: the first
    // covers 95..115 and holds x=100, the second covers 115..135 and holds x=130.
    assertEquals("group child scaled into the group", 0x00ffff, at(100, 100));
    assertEquals("second child, before an unsupported last one", 0x800080, at(130, 100));
    assertEquals("slider track", 0xe6e6e6, at(154, 90));

    Component control = null;
    // Keeps the last Button among the applet's direct children.
    for (Component c : vis.getComponents())
      if (c instanceof Button)
        control = c;
    assertNotNull("user control created by class name", control);
    Rectangle b = control.getBounds();
    // Allows 2 pixels for rounding: with sx at 2.0 the control should sit at x 280 with width 110.
    assertTrue("user control at the scaled rect: " + b, Math.abs(b.x - 140 * sx) <= 2 && Math.abs(b.width - 55 * sx) <= 2);
    // Echo upper-cases the parameter when the method is "upper", so "abc" is expected to reach p
    // as "ABC".
    plc.waitForValue("p", "ABC");
  }

  /** A user control: its invokeBeanMethods gets the method and parameter variables' values. */
  public static class Echo extends java.awt.Canvas {
    /**
     * Returns null for any other method name; a null param with "upper" would throw.
     */
    public String invokeBeanMethods(String method, String param) {
      return "upper".equals(method) ? param.toUpperCase() : null;
    }
  }

  /**
   * poly-count is the number of space-separated points, so "5,40 45,40 25,80" gives 3.
   */
  private static String poly(String shape, String points, String rest) {
    StringBuilder s = new StringBuilder("<element type=\"polygon\"><poly-shape>" + shape + "</poly-shape><poly-count>"
        + points.split(" ").length + "</poly-count>");
    for (String p : points.split(" "))
      s.append("<point>").append(p).append("</point>");
    return s.append(rest).append("</element>").toString();
  }

  /** A 20 by 20 .bmp of one colour, as the PLC serves it. */
  static String bitmap(int rgb) throws Exception {
    BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 20; y++)
      for (int x = 0; x < 20; x++)
        img.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "bmp", out);
    // ISO-8859-1 maps each byte value 0..255 to one char and back, so the binary bitmap survives
    // as a String.
    return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
  }

  /**
   * Scales, then truncates toward zero; the mask drops the alpha byte that getRGB returns.
   */
  private int at(double x, double y) {
    return shot.getRGB((int) (x * sx), (int) (y * sy)) & 0xffffff;
  }

  /**
   * Returns on the first pixel of that colour in the 13 by 13 box around the scaled point.
   */
  private boolean near(double x, double y, int rgb) {
    int cx = (int) (x * sx), cy = (int) (y * sy);
    for (int dy = -6; dy <= 6; dy++)
      for (int dx = -6; dx <= 6; dx++)
        if ((shot.getRGB(cx + dx, cy + dy) & 0xffffff) == rgb)
          return true;
    return false;
  }
}
