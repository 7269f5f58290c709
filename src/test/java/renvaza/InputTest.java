/*
 * Drives the running visualisation with AWT mouse and key events and checks what each input wrote
 * by asking the PLC for its variables over HTTP. The fixture, page and program start once for the
 * class in start(), so every test works on the same window and PLC values. Points are given in
 * page coordinates; click and mouse double them because the 400x300 page is best-fit into the
 * 800x600 window. Each write is awaited with waitForValue, while "nothing changed" checks idle
 * first and then read once.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 6: mouse, focus keys and key bindings write to the PLC: tap, toggle, set/reset, assign and
 * INTERN commands; and the slider (scrollbar element) steps, jumps, drags and clamps its value. The
 * visualisation is scaled to the applet (BESTFIT), so every point is mapped back.
 */
public class InputTest {

  /**
   * Set once in start() before any test runs; all three tests read and write the same PLC through
   * it.
   */
  static PlcFixture plc;

  /**
   * A filled rectangle element whose input action (or nothing, for an inactive box) goes in rest
   * after the fill colour.
   */
  static String box(String rect, String rest) {
    return "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>" + rect + "</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>200,200,255</fill-color>" + rest + "</element>";
  }

  /**
   * One key binding with modifiers 0; rest carries the action's expression or its list of commands
   * and assignments.
   */
  static String key(int code, int action, String rest) {
    return "<key-info><modifiers>0</modifiers><key>" + code + "</key><action>" + action + "</action>" + rest + "</key-info>";
  }

  /**
   * The page names variables with a leading dot, while variables.txt and plc.value use the bare
   * name.
   */
  static String bool(String name) {
    return "<variable name=\"." + name + "\">4,0,0,0</variable>";
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // level=10 makes the assignment level+5 give 15; sl=9 lies inside the slider's bounds 0..10,
    // so one step up reaches 10.
    plc.write("variables.txt", "tap=0\ntog=0\nlevel=10\nres=0\nkset=0\nktog=0\nkres=0\nsl=9\nctog=0\ngtap=0\nkl=0\n");
    // Element order matters for focus: the four top boxes are indices 0..3, the slider 4, the
    // circle 5, the group 6 and the box without an action 7.
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>400,300</size><variablelist>" + bool("tap") + bool("tog") + bool("kset") + bool("ktog") + bool("ctog") + bool("gtap")
        + "<variable name=\".level\">4,2,0,1</variable><variable name=\".res\">4,4,0,6</variable>"
        + "<variable name=\".kres\">4,6,0,1</variable><variable name=\".kl\">4,10,0,1</variable><variable name=\".sl\">4,8,0,1</variable></variablelist>"
        + "<key-info-list>"
        + key(KeyEvent.VK_F2, 1, "<expr-key><expr><var>.kset</var></expr></expr-key>")
        + key(KeyEvent.VK_F3, 0, "<expr-key><expr><var>.ktog</var></expr></expr-key>")
        + key(KeyEvent.VK_F4, 4, "<expr-assign><lvalue><expr><var>.kres</var></expr></lvalue>"
            + "<rvalue><expr><const>7</const></expr></rvalue></expr-assign>")
        + key(KeyEvent.VK_F5, 4, "<execute>touch " + plc.folder + "/Started</execute><execute>INTERN LINK http://localhost/</execute>"
            + "<expr-assign><lvalue><expr><var>.kl</var></expr></lvalue><rvalue><expr><const>9</const></expr></rvalue></expr-assign>")
        + "</key-info-list>"
        + box("10,10,90,50", "<expr-tap-var><expr><var>.tap</var></expr></expr-tap-var>")
        + box("110,10,190,50", "<expr-toggle-var><expr><var>.tog</var></expr></expr-toggle-var>")
        + box("210,10,290,50", "<expr-assign><lvalue><expr><var>.res</var></expr></lvalue><rvalue><expr>"
            + "<var>.level</var><const>5</const><op>+</op></expr></rvalue></expr-assign>")
        + box("310,10,390,50", "<execute>INTERN REQUESTWRITEACCESS</execute>")
        + "<element type=\"scrollbar\"><rect>10,100,210,120</rect><expr-tap-var><expr><var>.sl</var></expr></expr-tap-var>"
        + "<expr-lower-bound><expr><const>0</const></expr></expr-lower-bound><expr-upper-bound><expr><const>10</const>"
        + "</expr></expr-upper-bound></element>"
        + "<element type=\"simple\"><simple-shape>circle</simple-shape><rect>250,150,330,230</rect>"
        + "<expr-toggle-var><expr><var>.ctog</var></expr></expr-toggle-var></element>"
        + "<element type=\"group\"><rect>10,150,90,190</rect>" + box("0,0,20,10", "<expr-tap-var><expr><var>.gtap</var>"
            + "</expr></expr-tap-var>") + "</element>"
        + box("300,260,390,290", "")
        + "</visualisation>");
    // BESTFIT makes the 400x300 page fill the 800x600 window passed to start, which is why every
    // point is doubled.
    plc.write("visu.ini", "BESTFIT=TRUE\n");
    // The server must run first because start waits for the start visualisation to load from it.
    plc.startServer();
    plc.start("PLC_VISU", "800,600", "100");
  }

  /** Pointer events at a point of the visualisation, which best fit shows twice as large. */
  static void click(int x, int y) throws Exception {
    // PlcFixture.click sends press, release and click, then idles, so a tap box ends released
    // again.
    PlcFixture.click(2 * x, 2 * y);
  }

  static void mouse(int id, int x, int y) throws Exception {
    // A single event, for checks that must see the state between press and release or during a
    // drag.
    PlcFixture.mouse(id, 2 * x, 2 * y);
  }

  @Test
  public void mouseAndKeysWriteToThePlc() throws Exception {
    // Page point 50,30 is inside the tap box 10..90 x 10..50; tap is 1 only while the button is
    // held.
    mouse(MouseEvent.MOUSE_PRESSED, 50, 30);
    plc.waitForValue("tap", "1");
    mouse(MouseEvent.MOUSE_RELEASED, 50, 30);
    plc.waitForValue("tap", "0");
    final RenvaZa vis = RenvaZa.getInstance();
    // Four fast taps: press and release go in one event-queue task at window 100,60 (page 50,30),
    // with no modifiers, so the PLC may never see the press; each round must still leave tap at 0.
    for (int i = 0; i < 4; i++) {
      java.awt.EventQueue.invokeAndWait(() -> {
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
          vis.dispatchEvent(new MouseEvent(vis, id, System.currentTimeMillis(), 0, 100, 60, 1, false, MouseEvent.BUTTON1));
      });
      PlcFixture.idle();
      assertEquals("a quick tap ends released", "0", plc.value("tap"));
    }
    click(150, 30);
    plc.waitForValue("tog", "1");
    // res = level + 5 = 10 + 5; the PLC reports it as 15.0.
    click(250, 30);
    plc.waitForValue("res", "15.0");
    click(350, 30);
    // The request is sent as a second client; the wait ends once its reply starts with "0" after
    // the INTERN REQUESTWRITEACCESS box was clicked.
    PlcFixture.waitUntil("write access held by the program", () -> plc.plc("|r|0|another|1000|").startsWith("0"), 5000);

    // Tab focuses the first active element; Space taps it; the right arrow moves to the toggle.
    PlcFixture.key(KeyEvent.VK_TAB, '\t', 0);
    // Press and release are sent separately so the wait can see tap at 1 while Space is held.
    java.awt.EventQueue.invokeAndWait(() -> vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' ')));
    plc.waitForValue("tap", "1");
    java.awt.EventQueue.invokeAndWait(() -> vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_RELEASED,
        System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' ')));
    plc.waitForValue("tap", "0");
    // From the tap box the right arrow moves to the toggle box, and Space turns tog from 1 back to
    // 0.
    PlcFixture.key(KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
    PlcFixture.key(KeyEvent.VK_SPACE, ' ', 0);
    plc.waitForValue("tog", "0");
    // Shift+Tab goes back round to the last active element (the group), Tab wraps past the
    // trailing inactive one to the first.
    PlcFixture.key(KeyEvent.VK_TAB, '\t', KeyEvent.SHIFT_MASK);
    // From the toggle box the first Shift+Tab goes to the tap box, and the second wraps to the
    // group at index 6, skipping box 7 because it has no action.
    PlcFixture.key(KeyEvent.VK_TAB, '\t', KeyEvent.SHIFT_MASK);
    assertTrue(RenvaZa.getInstance().getBinding().getElementAt(6).isSelected());
    // Tab from the group passes over box 7 and wraps to the tap box at index 0.
    PlcFixture.key(KeyEvent.VK_TAB, '\t', 0);
    java.awt.EventQueue.invokeAndWait(() -> vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, KeyEvent.VK_SPACE, ' ')));
    plc.waitForValue("tap", "1");
    // PlcFixture.key sends press, typed and release; the release ends the tap started by the press
    // above.
    PlcFixture.key(KeyEvent.VK_SPACE, ' ', 0);
    plc.waitForValue("tap", "0");

    // Key bindings: set while held, toggle, and an assignment.
    java.awt.EventQueue.invokeAndWait(() -> vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
    // Only the press is dispatched, so kset must be 1 while F2 is held and 0 after its release.
    plc.waitForValue("kset", "1");
    java.awt.EventQueue.invokeAndWait(() -> vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_RELEASED,
        System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
    plc.waitForValue("kset", "0");
    PlcFixture.key(KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED, 0);
    plc.waitForValue("ktog", "1");
    // F4 runs a single assignment of the constant 7.
    PlcFixture.key(KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED, 0);
    plc.waitForValue("kres", "7");
    // a list of actions: a program started as written, a link (not shown standalone) and an assignment
    PlcFixture.key(KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED, 0);
    // The assignment is the last action of F5's list, so once kl is 9 the touch command before it
    // has also run.
    plc.waitForValue("kl", "9");
    assertTrue("program started", new java.io.File(plc.folder, "Started").isFile());
  }

  @Test
  public void hitsFollowTheShapeAndTheGroupScale() throws Exception {
    // 256,156 lies inside the circle's box 250..330 x 150..230 but is about 48 from its centre
    // 290,190, beyond the radius 40.
    click(256, 156);
    PlcFixture.idle();
    assertEquals("the corner of the ellipse is no hit", "0", plc.value("ctog"));
    click(290, 190);
    plc.waitForValue("ctog", "1");
    // Relative to the group at 10,150 the point is 60,30, outside the child's own 20x10 box; it
    // hits only because the 80x40 group scales the child by 4 in each direction.
    mouse(MouseEvent.MOUSE_PRESSED, 70, 180);
    plc.waitForValue("gtap", "1");
    mouse(MouseEvent.MOUSE_RELEASED, 70, 180);
    plc.waitForValue("gtap", "0");
  }

  @Test
  public void sliderStepsDragsAndClamps() throws Exception {
    // Near the upper end of the 10..210 track a click steps sl up by one, from 9 to 10.
    click(200, 110);
    plc.waitForValue("sl", "10");
    click(200, 110);
    PlcFixture.idle();
    assertEquals("clamped to the upper bound", "10", plc.value("sl"));
    click(20, 110);
    plc.waitForValue("sl", "9");
    // A press at 110, halfway along 10..210, jumps to 5, halfway along 0..10.
    mouse(MouseEvent.MOUSE_PRESSED, 110, 110);
    plc.waitForValue("sl", "5");
    mouse(MouseEvent.MOUSE_DRAGGED, 185, 110);
    plc.waitForValue("sl", "10");
    // Dragging near either end gives the bounds 10 and 0, never a value outside them.
    mouse(MouseEvent.MOUSE_DRAGGED, 25, 110);
    plc.waitForValue("sl", "0");
    mouse(MouseEvent.MOUSE_RELEASED, 25, 110);
    // After the release a drag must not move the slider, so sl stays 0.
    mouse(MouseEvent.MOUSE_DRAGGED, 185, 110);
    PlcFixture.idle();
    assertTrue("no drag after the release", "0".equals(plc.value("sl")));
  }
}
