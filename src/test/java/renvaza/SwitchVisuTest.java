/*
 * Builds two PLC fixtures and a main page. Its rectangles zoom to another page, open a dialog page
 * through a placeholder expression, or connect to the second server, and its three references
 * cover placeholder entries, scroll bars and Tab focus. The program then runs as an applet with
 * one page preloaded. The tests run in name order and share the current page, so each test that
 * leaves the main page zooms back. z_ comes last because after it the program loads from the other
 * server. Colours read at fixed pixels show which page or toggle state is drawn.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.page;
import static renvaza.PlcFixture.rect;
import static renvaza.PlcFixture.waitForPixel;
import static renvaza.PlcFixture.zoom;

import java.awt.event.KeyEvent;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.chart.FrameElement;
import renvaza.loader.VisuLoader;

/**
 * Job 8: visualisations switch by zoom, dialog visualisations with parameters, references with
 * placeholders and scroll bars, FORCEDLOAD preloads and INTERN CONNECT_TO (last: it moves to
 * another server). The program runs as an applet in the host example, as FORCEDLOAD is an
 * applet parameter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwitchVisuTest {

  /**
   * plc serves every page except other.xml, which other serves for the CONNECT_TO test.
   */
  static PlcFixture plc, other;

  /**
   * Wraps one expression item in the named tag, e.g. expr("expr-zoom", "<var>.x</var>") gives
   * <expr-zoom><expr><var>.x</var></expr></expr-zoom>.
   */
  static String expr(String tag, String item) {
    return "<" + tag + "><expr>" + item + "</expr></" + tag + ">";
  }

  /**
   * Builds a self-closing entry that maps the placeholder name to its replacement text.
   */
  static String entry(String placeholder, String replacement) {
    return "<placeholderentry placeholder=\"" + placeholder + "\" replacement=\"" + replacement + "\"/>";
  }

  /**
   * A reference element that draws the named visualisation inside rect r; more adds placeholder
   * entries, frame flags or input actions.
   */
  static String ref(String visu, String r, String more) {
    return "<element type=\"reference\"><name>" + visu + "</name><rect>" + r + "</rect>" + more + "</element>";
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    other = new PlcFixture();
    // The alarm fill for the toggling rectangles: while their toggle expression is true they fill
    // cyan (0x00ffff) instead of their own colour.
    String toggle = "<fill-color-alarm>0,255,255</fill-color-alarm>";
    // The second rectangle zooms through a placeholder that opens dlg with x bound to .flag, and
    // test b expects dlg's $x$ toggle to follow .flag. The rectangle at 190..240 zooms to nested.
    plc.write("plc_visu.xml", page("plc_visu", "400,300",
        "<variablelist><variable name=\".flag\">4,0,0,0</variable></variablelist>"
        + rect("10,10,60,40", "0,0,255", zoom("second"))
        + rect("70,10,120,40", "0,0,255", expr("expr-zoom",
            "<placeholder>dlg(x:=.flag)</placeholder><variable name=\".flag\">4,0,0,0</variable>"))
        + rect("130,10,180,40", "0,0,255", "<execute>INTERN CONNECT_TO localhost:" + other.port + "|other</execute>")
        + ref("sub", "10,60,110,110", "<placeholderentry placeholder=\"VAR\" replacement=\"flag\"/>")
        + ref("big", "200,60,360,200", "<original-scrollable-frame>true</original-scrollable-frame><clip-frame>true</clip-frame>")
        + ref("tabsub", "10,200,190,260", "<original-frame>true</original-frame>")
        + rect("190,10,240,40", "0,0,255", zoom("nested"))));
    // sub's rectangle toggles on $VAR$, which the reference's entry replaces with "flag", so its
    // magenta fill turns cyan when .flag is 1.
    plc.write("sub.xml", page("sub", "100,50", rect("0,0,100,50", "255,0,255",
        toggle + expr("expr-toggle-color", "<placeholder>$VAR$</placeholder>"))));
    plc.write("second.xml", page("second", "400,300", rect("10,10,60,40", "255,0,0", zoom("plc_visu"))));
    plc.write("dlg.xml", page("dlg", "400,300", rect("10,10,60,40", "0,255,0",
        toggle + expr("expr-toggle-color", "<placeholder>$x$</placeholder>")) + rect("70,10,120,40", "0,0,0", zoom("plc_visu"))));
    // big's content is 400x400, red in its top-left 100x100 and blue below y=100. That is larger
    // than the 160x140 frame, so both scroll bars appear.
    plc.write("big.xml", page("big", "400,400", rect("0,0,100,100", "255,0,0", "") + rect("0,100,400,400", "0,0,255", "")));
    // Only tabsub's second rectangle has an input action (toggling .flag2), so the reference holds
    // a single element that Tab can stop at.
    plc.write("tabsub.xml", page("tabsub", "180,60", "<variablelist><variable name=\".flag2\">4,1,0,0</variable></variablelist>"
        + rect("0,0,80,50", "0,0,0", "") + rect("90,0,170,50", "0,0,0", expr("expr-toggle-var", "<var>.flag2</var>"))));
    // nested references: the leaf's own Q, not mid's; NOPE is defined nowhere; the sub reference
    // assigns, its lvalue right after a placeholder entry
    plc.write("nested.xml", page("nested", "400,300", "<variablelist><variable name=\".flag\">4,0,0,0</variable></variablelist>"
        + ref("mid", "10,10,110,60", entry("Q", "xx")) + ref("sub", "10,100,110,150", entry("VAR", "flag")
        + "<input-action-list><expr-assign><lvalue><expr><var>.flag</var></expr></lvalue><rvalue><expr><const>1</const>"
        + "</expr></rvalue></expr-assign></input-action-list>") + rect("300,250,350,290", "0,0,0", zoom("plc_visu"))));
    // nested gives mid Q as "xx", but mid passes P as "fl" and Q as "ag" to leaf. The leaf's
    // $P$$Q$ must therefore become "flag" from the nearest entries.
    plc.write("mid.xml", page("mid", "100,50", ref("leaf", "0,0,100,50", entry("P", "fl") + entry("Q", "ag"))));
    plc.write("leaf.xml", page("leaf", "100,50", rect("0,0,40,40", "255,0,255", toggle + expr("expr-toggle-color",
        "<placeholder>$P$$Q$</placeholder>")) + rect("50,0,90,40", "255,0,255", toggle + expr("expr-toggle-color",
        "<placeholder>$NOPE$</placeholder>"))));
    // No page references preload, so its .preloaded variable exists only if FORCEDLOAD read it.
    plc.write("preload.xml", page("preload", "100,100", "<variablelist><variable name=\".preloaded\">4,2,2,1</variable>"
        + "</variablelist>" + rect("0,0,10,10", "0,0,0", "")));
    // flag and flag2 start at 0, so every toggling rectangle begins with its own fill.
    plc.write("variables.txt", "flag=0\nflag2=0\n").startServer();
    // other's rectangle is orange and turns purple when .count is greater than 5; count starts at
    // 1.
    other.write("other.xml", page("other", "400,300", "<variablelist><variable name=\".count\">4,0,2,1</variable></variablelist>"
        + rect("10,10,60,40", "255,128,0", "<fill-color-alarm>128,0,128</fill-color-alarm>"
        + expr("expr-toggle-color", "<var>.count</var><const>5</const><op>&gt;</op>"))));
    other.write("variables.txt", "count=1\n").startServer();
    // FORCEDLOAD=preload makes the applet read preload.xml before the start page.
    plc.startApplet("WIDTH=400", "HEIGHT=300", "UPDATETIME=100", "FORCEDLOAD=preload");
  }

  @Test
  public void a_zoomSwitchesAndReferencesFollowTheirPlaceholders() throws Exception {
    // FORCEDLOAD: the preloaded visualisation was read before the start visualisation
    assertNotNull(RenvaZa.loader.findVariable("preloaded"));
    assertEquals("plc_visu", RenvaZa.loader.getCurrentVisuName().toLowerCase());
    // the reference draws its visualisation, $VAR$ is the frame's placeholder entry "flag"
    assertEquals(0xff00ff, PlcFixture.pixel(50, 90));
    plc.set("flag", "1");
    waitForPixel(50, 90, 0x00ffff);
    plc.set("flag", "0");
    waitForPixel(50, 90, 0xff00ff);
    // zoom to another visualisation and back
    PlcFixture.click(30, 20);
    waitForPixel(30, 20, 0xff0000);
    PlcFixture.click(30, 20);
    waitForPixel(30, 20, 0x0000ff);
    // After the return, the reference still follows its placeholder entry.
    waitForPixel(50, 90, 0xff00ff);
  }

  @Test
  public void b_dialogVisuGetsItsParameters() throws Exception {
    // 90,20 hits the placeholder-zoom rectangle. dlg draws green at 30,20, and its black rectangle
    // at 70..120 zooms back when clicked at the same point.
    PlcFixture.click(90, 20);
    waitForPixel(30, 20, 0x00ff00);
    assertEquals("dlg", RenvaZa.loader.getCurrentVisuName());
    plc.set("flag", "1");
    waitForPixel(30, 20, 0x00ffff);
    plc.set("flag", "0");
    PlcFixture.click(90, 20);
    waitForPixel(30, 20, 0x0000ff);
  }

  @Test
  public void c_scrollableReferenceScrolls() throws Exception {
    // content 400x400 in a 160x140 frame: both bars, the down arrow at the bottom of the right bar
    assertEquals(0xff0000, PlcFixture.pixel(250, 100));
    // After eight clicks on the down arrow, 250,100 must show the blue part of big below y=100
    // instead of the red square.
    for (int i = 0; i < 8; i++)
      PlcFixture.click(347, 165);
    waitForPixel(250, 100, 0x0000ff);
  }

  @Test
  public void d_tabLeavesAReferenceWithOneFocusableChild() throws Exception {
    DrawContext page = VisuLoader.getCurrentVisu();
    boolean inFrame = false, leftFrame = false;
    // Up to 12 Tab presses. inFrame is set once the single selected element is the tabsub frame,
    // and leftFrame on the first later press that selects anything else, which ends the loop.
    for (int i = 0; i < 12 && !leftFrame; i++) {
      PlcFixture.key(KeyEvent.VK_TAB, '\t', 0);
      int selected = page.findSingleSelected();
      if (selected >= 0 && page.getElement(selected) instanceof FrameElement
          && ((FrameElement) page.getElement(selected)).getBinding().getName().equals("tabsub"))
        inFrame = true;
      else if (inFrame)
        leftFrame = true;
    }
    assertTrue("Tab reaches the reference", inFrame);
    assertTrue("Tab leaves the reference", leftFrame);
  }

  @Test
  public void e_nestedReferencesTakeTheirOwnPlaceholders() throws Exception {
    // 215,25 is in the rectangle at 190..240 that zooms to nested.
    PlcFixture.click(215, 25);
    PlcFixture.waitFor("nested", () -> "nested".equals(RenvaZa.loader.getCurrentVisuName()), 5000);
    plc.set("flag", "1");
    waitForPixel(20, 20, 0x00ffff);
    // The second leaf rectangle's $NOPE$ has no entry anywhere, so it must keep its magenta fill
    // while flag is 1.
    assertEquals("an undefined placeholder", 0xff00ff, PlcFixture.pixel(70, 20));
    plc.set("flag", "0");
    waitForPixel(20, 20, 0xff00ff);
    // Clicks the sub reference in nested, whose input action assigns 1 to .flag.
    PlcFixture.click(50, 125);
    plc.waitForValue("flag", "1");
    plc.set("flag", "0");
    // The black rectangle at 300,250 zooms back to plc_visu, whose first rectangle is blue at
    // 30,20.
    PlcFixture.click(325, 270);
    waitForPixel(30, 20, 0x0000ff);
  }

  @Test
  public void z_connectToLoadsFromTheOtherHost() throws Exception {
    // 150,20 hits the CONNECT_TO rectangle; other's orange rectangle then shows at 30,20.
    PlcFixture.click(150, 20);
    waitForPixel(30, 20, 0xff8000);
    assertEquals("other", RenvaZa.loader.getCurrentVisuName());
    // A count of 9 is greater than 5, so the rectangle must switch to its purple alarm fill.
    other.set("count", "9");
    waitForPixel(30, 20, 0x800080);
  }
}
