package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.page;
import static renvaza.PlcFixture.rect;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.util.ConsoleWindow;

/**
 * Job 1 as RenvaZaFrame starts it (webclient_conf.ini, full screen, no decorations), job 18 (the
 * debug console) and job 20 standalone: links and the redundant systems' trigger leave the
 * applet context alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest {

  /**
   * Shared by all three tests; started is taken just before main runs, so test c can wait until
   * seven seconds after the frame's start.
   */
  static PlcFixture plc;
  static long started;

  @BeforeClass
  public static void startFrame() throws Exception {
    plc = new PlcFixture();
    // START holds two link rectangles: a green one with an INTERN LINK execute command and a cyan
    // one with a constant link expression. Test c clicks their centres, 60,35 and 170,35.
    plc.write("start.xml", page("start", "400,300", rect("10,10,110,60", "0,255,0", "<execute>INTERN LINK http://example.com/a.htm</execute>")
        + rect("120,10,220,60", "0,255,255", "<expr-link><expr><const>http://example.com/b.htm</const></expr></expr-link>")));
    plc.write("main.xml", page("main", "400,300", rect("10,10,110,60", "255,0,0", "")));
    // alive and usealt are the variables named in the ini's REDUNDANTSYSTEMSVARIABLENAMES entry;
    // both start at 0.
    plc.write("variables.txt", "alive=0\nusealt=0\n");
    plc.startServer();
    File dir = Files.createTempDirectory("conf").toFile();
    // UPDATETIME=100 is the value test a reads back as the loader's monitor timeout.
    Files.write(new File(dir, "webclient_conf.ini").toPath(), ("# read by RenvaZaFrame\n[client]\nURL=" + plc.url()
        + "\nSTARTVISU=START\nUPDATETIME=100\nREDUNDANTSYSTEMSSYSTEMA=http://a.example/\n"
        + "REDUNDANTSYSTEMSSYSTEMB=http://b.example/\nREDUNDANTSYSTEMSVARIABLENAMES=x:alive|y:usealt\n").getBytes());
    // Set before main runs, the test relying on the frame finding the ini just written in this
    // directory.
    System.setProperty("user.dir", dir.getPath());
    started = System.currentTimeMillis();
    RenvaZaFrame.main(new String[0]);
    // Waits up to 15 s for the loader to exist and show the visualisation named in STARTVISU.
    PlcFixture.waitFor("START drawn", () -> RenvaZa.loader != null
        && "START".equals(RenvaZa.loader.getCurrentVisuName()), 15000);
    PlcFixture.idle();
  }

  /**
   * Depth-first search: && binds tighter than ||, so a null label matches the first TextArea, and
   * any other label matches a Checkbox with an equal label; null if nothing matches.
   */
  static Component find(Container c, String label) {
    for (Component child : c.getComponents()) {
      if (child instanceof Checkbox && ((Checkbox) child).getLabel().equals(label) || child instanceof TextArea && label == null)
        return child;
      Component found = child instanceof Container ? find((Container) child, label) : null;
      if (found != null)
        return found;
    }
    return null;
  }

  /**
   * Clicks through the real mouse, 6 px in from the component's left edge at half its height, then
   * waits for the event queue to go idle.
   */
  static void robotClick(Component c) throws Exception {
    Point p = c.getLocationOnScreen();
    Robot robot = new Robot();
    robot.mouseMove(p.x + 6, p.y + c.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    PlcFixture.idle();
  }

  @Test
  public void a_theFrameCoversTheScreenWithTheIniFilesStartVisu() throws Exception {
    Frame frame = RenvaZa.mainFrame;
    assertTrue(frame instanceof RenvaZaFrame);
    assertTrue(frame.isUndecorated());
    // The frame fills the screen, and 60,35 is the centre of the green rectangle spanning 10..110
    // by 10..60.
    assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), frame.getSize());
    assertEquals(100, RenvaZa.loader.getMonitorTimeout());
    assertEquals(0x00ff00, PlcFixture.pixel(60, 35));
  }

  @Test
  public void b_shiftSpaceOpensTheConsoleWhoseBoxesSetTheLoadersFlags() throws Exception {
    // If more than one visible ConsoleWindow exists, the loop keeps the last one found.
    PlcFixture.key(KeyEvent.VK_SPACE, ' ', InputEvent.SHIFT_DOWN_MASK);
    ConsoleWindow console = null;
    for (Window w : Window.getWindows())
      if (w instanceof ConsoleWindow && w.isVisible())
        console = (ConsoleWindow) w;
    final TextArea log = (TextArea) find(console, null);
    assertTrue(log.getText(), log.getText().contains("Version = V2.3.9.45"));
    // Ticking this box enables the loader's debug flag; afterwards the log must show a poll
    // request, marked "|p|", within 3 s.
    robotClick(find(console, "Monitor update request"));
    assertTrue(RenvaZa.loader.isDebugEnabled());
    PlcFixture.waitFor("poll requests logged", () -> log.getText().contains("|p|"), 3000);
    // with the current visu variable, the PLC switches the visualisation
    robotClick(find(console, "Use current visu variable"));
    // Only after the box is ticked does a PLC write to currentvisu make the loader switch.
    plc.set("currentvisu", "MAIN");
    PlcFixture.waitFor("MAIN drawn", () -> "MAIN".equals(RenvaZa.loader.getCurrentVisuName()), 5000);
    // the loader tells the PLC which visualisation it shows
    plc.waitForValue("currentvisu", "MAIN");
  }

  @Test
  public void c_standaloneLinksLeaveTheAppletContextAlone() throws Exception {
    final StringBuffer asked = new StringBuffer();
    // Every method of the stub is inert except getAppletContext, which appends to asked, so any
    // call to it makes the final assertion fail.
    RenvaZa.getInstance().setStub(new AppletStub() {
      public boolean isActive() {
        return true;
      }

      public URL getDocumentBase() {
        return null;
      }

      public URL getCodeBase() {
        return null;
      }

      public String getParameter(String name) {
        return null;
      }

      public AppletContext getAppletContext() {
        asked.append("asked ");
        return null;
      }

      public void appletResize(int width, int height) {
      }
    });
    // the loader's own write of MAIN may still be on its way: the PLC asks again until START shows
    PlcFixture.waitFor("START drawn", () -> {
      // Each round writes START again and waits 500 ms; an exception counts as not yet drawn, so
      // waitFor keeps retrying until its 8 s run out.
      try {
        plc.set("currentvisu", "START");
        Thread.sleep(500);
      } catch (Exception e) {
        return false;
      }
      return "START".equals(RenvaZa.loader.getCurrentVisuName());
    }, 8000);
    PlcFixture.click(60, 35);
    PlcFixture.click(170, 35);
    // the trigger variable alive is 0: past the redundant systems' hold-off a browser would switch
    Thread.sleep(Math.max(0, started + 7000 - System.currentTimeMillis()));
    // Empty means the clicks and the trigger never asked the stub for its applet context.
    assertEquals("", asked.toString());
  }
}
