package renvaza;

import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import renvaza.loader.VisuLoader;

/**
 * Test fixture: the stand-in PLC web server (plc.PlcServer) on a free port of localhost, serving
 * a folder the test writes, and the program started standalone against it as RenvaZa.main starts
 * it. Each test class runs in its own JVM (the program keeps its state in statics).
 */
public class PlcFixture {

  public final File folder;
  public final int port;

  public PlcFixture() throws Exception {
    folder = Files.createTempDirectory("plc").toFile();
    // deleteOnExit removes the directory only if it is empty, and the files written into it are
    // not deleted.
    folder.deleteOnExit();
    // Binding port 0 lets the OS pick a free port. The socket is closed so the server can bind
    // that port.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
  }

  public String url() {
    return "http://localhost:" + port + "/";
  }

  /** Writes a file of the served folder (ISO-8859-1, as the PLC serves its files). */
  public PlcFixture write(String name, String text) throws Exception {
    Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    return this;
  }

  public String read(String name) throws Exception {
    File f = new File(folder, name);
    return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : null;
  }

  /** A cookie that the applet host keeps in cookies.properties of the served folder, or null. */
  public String cookie(String name) throws Exception {
    Properties p = new Properties();
    String file = read("cookies.properties");
    // With no cookie file the properties stay empty, and every cookie is null.
    if (file != null)
      p.load(new StringReader(file));
    return p.getProperty(name);
  }

  /** A visualisation file as the PLC serves it: name, size ("w,h") and the elements. */
  public static String page(String name, String size, String body) {
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>" + name + "</name><size>" + size
        + "</size>" + body + "</visualisation>";
  }

  /** A filled rectangle element; more goes after its fill colour. */
  public static String rect(String r, String fill, String more) {
    return "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>" + r + "</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>" + fill + "</fill-color>" + more + "</element>";
  }

  /** A zoom to another visualisation. */
  public static String zoom(String visu) {
    return "<expr-zoom><expr><placeholder>" + visu + "</placeholder></expr></expr-zoom>";
  }

  /** A grey rectangle whose input runs INTERN commands. */
  public static String intern(String r, String... commands) {
    String s = "<input-action-list>";
    for (String c : commands)
      s += "<execute>INTERN " + c + "</execute>";
    return rect(r, "220,220,220", s + "</input-action-list>");
  }

  public PlcFixture startServer() throws Exception {
    // The server runs in this JVM, serving the folder on the chosen port.
    plc.PlcServer.main(new String[] { String.valueOf(port), folder.getPath() });
    return this;
  }

  /**
   * Starts the program with RenvaZa.main's positional arguments after the URL (start visu, size,
   * update time, ...) and waits until the start visualisation is drawn.
   */
  public RenvaZa start(String... args) throws Exception {
    String[] all = new String[args.length + 1];
    all[0] = url();
    System.arraycopy(args, 0, all, 1, args.length);
    RenvaZa.main(all);
    // Defaults to PLC_VISU when no argument is given, and the name is compared case-insensitively.
    final String visu = args.length > 0 ? args[0] : "PLC_VISU";
    waitFor("visualisation " + visu + " loaded", () -> RenvaZa.loader != null
        && VisuLoader.getCurrentVisu() != null && visu.equalsIgnoreCase(RenvaZa.loader.getCurrentVisuName()), 15000);
    idle();
    return RenvaZa.getInstance();
  }

  /**
   * Starts the program as an applet in the host example (host.AppletHost) with its KEY=VALUE
   * parameters (ADDR is this server, COOKIEFILE in the served folder unless given) and waits
   * until the start visualisation (STARTVISU, default PLC_VISU) is drawn.
   */
  public RenvaZa startApplet(String... params) throws Exception {
    String visu = "PLC_VISU";
    for (String p : params)
      if (p.toUpperCase().startsWith("STARTVISU="))
        visu = p.substring(10);
    launchApplet(params);
    final String start = visu;
    waitFor("visualisation " + visu + " loaded", () -> RenvaZa.loader != null && VisuLoader.getCurrentVisu() != null
        && start.equalsIgnoreCase(RenvaZa.loader.getCurrentVisuName()) && RenvaZa.getInstance().isShowing(), 15000);
    idle();
    return RenvaZa.getInstance();
  }

  /** Starts the host example with those parameters (ADDR and COOKIEFILE as startApplet gives them) and returns. */
  public void launchApplet(String... params) {
    final String[] all = new String[params.length + 2];
    all[0] = "ADDR=" + url();
    all[1] = "COOKIEFILE=" + new File(folder, "cookies.properties").getPath();
    System.arraycopy(params, 0, all, 2, params.length);
    // The host runs on a daemon thread, so the test is not blocked and the JVM can exit without
    // it.
    Thread thread = new Thread(() -> {
      try {
        host.AppletHost.main(all);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  /** Sends one command to the PLC as the loader does and returns the reply. */
  public String plc(String command) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url() + "plc-request").openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.setRequestProperty("Content-Type", "text/plain; charset=ISO-8859-1");
    try (OutputStream out = c.getOutputStream()) {
      out.write(command.getBytes(StandardCharsets.ISO_8859_1));
    }
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /** The PLC's value of a variable, or null when the PLC does not hold it. */
  public String value(String name) throws Exception {
    String reply = plc("|p|" + name + "|");
    int at = reply.indexOf("value=\"");
    // The value comes from the value="..." attribute. &amp; is decoded last, so "&amp;lt;" becomes
    // "&lt;" and not "<".
    return at < 0 ? null : reply.substring(at + 7, reply.indexOf('"', at + 7)).replace("&quot;", "\"")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

  /** Sets a variable on the PLC, as if the machine had changed it. */
  public void set(String name, String value) throws Exception {
    plc("|w|" + name + "|" + value + "|");
  }

  /** Waits until the PLC holds the expected value. */
  public void waitForValue(final String name, final String expected) throws Exception {
    // A failing request counts as not yet. Gives up after 10 seconds.
    waitUntil(name + " = " + expected, () -> expected.equals(value(name)), 10000);
  }

  public static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked once before any timeout, then every 50 ms. fail throws an
    // AssertionError.
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      Thread.sleep(50);
    }
  }

  /** As waitFor, for a condition that may throw: an exception counts as not yet. */
  public static void waitUntil(String what, Callable<Boolean> condition, long millis) throws Exception {
    waitFor(what, () -> {
      try {
        return condition.call();
      } catch (Exception e) {
        return false;
      }
    }, millis);
  }

  /** Lets the event queue and a couple of monitor cycles run. */
  public static void idle() throws Exception {
    // At the 100 ms update time the tests start with, 400 ms covers a few monitor cycles.
    Thread.sleep(400);
    // Returns only after every event queued before this point has run.
    EventQueue.invokeAndWait(() -> { });
  }

  /** A mouse press and release at a point of the applet, through AWT's event queue. */
  public static void click(final int x, final int y) throws Exception {
    mouse(MouseEvent.MOUSE_PRESSED, x, y);
    mouse(MouseEvent.MOUSE_RELEASED, x, y);
    // Elements may act on press, release or click, so all three are sent.
    mouse(MouseEvent.MOUSE_CLICKED, x, y);
    idle();
  }

  public static void mouse(final int id, final int x, final int y) throws Exception {
    final RenvaZa vis = RenvaZa.getInstance();
    EventQueue.invokeAndWait(() -> vis.dispatchEvent(new MouseEvent(vis, id, System.currentTimeMillis(),
        id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1)));
  }

  /** A key press and release on the applet, through AWT's event queue. */
  public static void key(final int code, final char ch, final int modifiers) throws Exception {
    final RenvaZa vis = RenvaZa.getInstance();
    EventQueue.invokeAndWait(() -> {
      vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, code, ch));
      // Only a key with a character gets KEY_TYPED, as AWT does for real keys.
      if (ch != KeyEvent.CHAR_UNDEFINED)
        vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_TYPED, System.currentTimeMillis(), modifiers, KeyEvent.VK_UNDEFINED, ch));
      vis.dispatchEvent(new KeyEvent(vis, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, ch));
    });
    idle();
  }

  /** What the screen shows of the applet (X display under Xvfb). */
  public static BufferedImage screen() throws Exception {
    idle();
    RenvaZa vis = RenvaZa.getInstance();
    Point p = vis.getLocationOnScreen();
    // Robot captures the real screen, so this needs a display. The capture is the applet's area,
    // from its screen location and at its size.
    return new Robot().createScreenCapture(new Rectangle(p.x, p.y, vis.getWidth(), vis.getHeight()));
  }

  /** The colour of the applet's pixel at x,y on screen, as 0xRRGGBB. */
  public static int pixel(int x, int y) throws Exception {
    // The mask drops the alpha byte.
    return screen().getRGB(x, y) & 0xffffff;
  }

  /** Waits until the applet's pixel at x,y on screen shows that colour (0xRRGGBB). */
  public static void waitForPixel(final int x, final int y, final int rgb) throws Exception {
    waitUntil(Integer.toHexString(rgb) + " at " + x + "," + y, () -> pixel(x, y) == rgb, 5000);
  }

  /** Whether the text of the box from x 10 to 150 and y top to top + 30 shows as the one 40 below it. */
  public static boolean sameText(BufferedImage s, int top) {
    // Rows top + 1 to top + 29 and columns 11 to 149 are compared, leaving out the box's edge at
    // 10. For top = 10, the box at 10..40 is compared with the one at 50..80.
    for (int y = top + 1; y < top + 30; y++)
      for (int x = 11; x < 150; x++)
        if (s.getRGB(x, y) != s.getRGB(x, y + 40))
          return false;
    return true;
  }
}
