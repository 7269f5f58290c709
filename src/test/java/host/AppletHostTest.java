/*
 * Writes a start visu, a main visu of clickable rectangles, a login configuration and variable
 * values into one PLC fixture, starts its server and writes a cookie file. It then runs an
 * AppletHost with applet parameters on a daemon thread and records every document the host is
 * asked to show. The tests share the host, the fixture and that record, and they run in name
 * order, so each one starts from the state the previous one left. The class setup returns only
 * once MAIN is the current visu.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.PlcFixture;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

/**
 * Jobs 2, 3, 19 and 20: the real RenvaZa hosted by the applet host with its parameters, the page
 * script's login and settings cookies, the write access lock and the documents it asks the
 * applet context to show.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppletHostTest {

  static PlcFixture plc;
  static File cookies;
  /**
   * Filled on the host's thread and read by the tests; Vector's methods are synchronized.
   */
  static final Vector shown = new Vector();

  /**
   * r holds left,top,right,bottom, and the tests click each rectangle at its centre, for example
   * 60,35 for 10,10,110,60.
   */
  static String rect(String r, String fill, String extra) {
    return "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>" + r + "</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>" + fill + "</fill-color>"
        + "<fill-color-alarm>255,0,0</fill-color-alarm>" + extra + "</element>";
  }

  /**
   * Both variables are declared here, and their starting values come from variables.txt.
   */
  static String visu(String name, String elements) {
    return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>" + name + "</name><size>400,300</size>"
        + "<variablelist><variable name=\".lamp\">4,2,1,0</variable><variable name=\".count\">4,4,2,1</variable></variablelist>" + elements + "</visualisation>";
  }

  @BeforeClass
  public static void startHost() throws Exception {
    plc = new PlcFixture();
    // The start visu is grey, so a blue pixel at 60,35 shows that the login cookie led to MAIN.
    plc.write("start.xml", visu("start", rect("10,10,110,60", "128,128,128", "<execute>INTERN LOGIN</execute>")));
    // Three rows of rectangles: login, link and expression link are clicked at y 35, the three
    // write-access commands at y 105, and the .lamp toggle and the language switch at y 175.
    plc.write("main.xml", visu("main", rect("10,10,110,60", "0,0,255", "<execute>INTERN LOGIN</execute>")
        + rect("120,10,220,60", "0,255,0", "<execute>INTERN LINK http://example.com/a.htm</execute>")
        + rect("230,10,330,60", "0,255,255", "<expr-link><expr><const>http://example.com/b.htm new</const></expr></expr-link>")
        + rect("10,80,110,130", "255,255,0", "<execute>INTERN REQUESTWRITEACCESS</execute>")
        + rect("120,80,220,130", "255,0,255", "<execute>INTERN RELEASEWRITEACCESS</execute>")
        + rect("230,80,330,130", "128,128,0", "<execute>INTERN GLOBALRELEASEWRITEACCESS</execute>")
        + rect("10,150,110,200", "0,128,0", "<expr-toggle-color><expr><var>.lamp</var></expr></expr-toggle-color>"
            + "<expr-toggle-var><expr><var>.lamp</var></expr></expr-toggle-var>")
        + rect("120,150,220,200", "0,0,128", "<execute>INTERN LANGUAGE english</execute>")));
    // Level 5 and user id 9 differ from the cookie's 3 and 7, so test b can tell a fresh login
    // from the stored one.
    plc.write("webserver_login.xml", "<login-config><user><username>op</username><password>secret</password>"
        + "<startvisu>MAIN</startvisu><userid>9</userid><userlevel>5</userlevel></user></login-config>");
    plc.write("variables.txt", "lamp=0\ncount=1\nalive=1\nusealt=0\n");
    plc.startServer();
    cookies = new File(plc.folder, "cookies.properties");
    try (FileWriter out = new FileWriter(cookies)) {
      // The login cookie reads user@id@level@start visu, and the settings value escapes its inner
      // equals signs for the properties format.
      out.write("login=op@7@3@MAIN\nsettings=RenvaZaSettings\\=\"savelanguage\\=deutsch,\"\n");
    }
    // The write access lock makes test c's first toggle fail; the two redundant-system variables,
    // alive and usealt, drive test d.
    final AppletHost host = new AppletHost(new String[] { "ADDR=" + plc.url(), "STARTVISU=START", "UPDATETIME=100",
        "SELECTION=3|255|0|0", "KEYPADINDIALOGS=true", "WRITEACCESSLOCK=true", "WRITEACCESSLOCKTIMEOUT=60000",
        "REDUNDANTSYSTEMSSYSTEMA=http://a.example/", "REDUNDANTSYSTEMSSYSTEMB=http://b.example/",
        "REDUNDANTSYSTEMSVARIABLENAMES=x:alive|y:usealt", "USERNAME=op", "COOKIEFILE=" + cookies, "WIDTH=400", "HEIGHT=300" }) {
      // Each request is stored as the URL and target joined by a space, the form test d looks for.
      public void showDocument(URL url, String target) {
        shown.addElement(url + " " + target);
      }
    };
    Thread page = new Thread(() -> {
      try {
        host.run();
      } catch (InterruptedException e) {
      }
    });
    // A daemon thread does not keep the JVM running after the tests end.
    page.setDaemon(true);
    page.start();
    PlcFixture.waitFor("MAIN from the login cookie", () -> RenvaZa.loader != null
        && "MAIN".equals(RenvaZa.loader.getCurrentVisuName()), 15000);
    PlcFixture.idle();
  }

  @Test
  public void a_startsWithItsParametersAndTheStoredCookies() throws Exception {
    RenvaZa applet = RenvaZa.getInstance();
    assertEquals(100, RenvaZa.loader.getMonitorTimeout());
    assertEquals(3, applet.getSelectionIndex());
    // The mask drops the alpha byte, so only the 255|0|0 colour of SELECTION is compared.
    assertEquals(0xff0000, applet.getSelectionColor().getRGB() & 0xffffff);
    assertTrue(applet.isKeypadInDialogs());
    // the page's user name and login cookie went in: its level and start visu came out
    assertEquals("op", VisuLoader.getVariable("currentusername").getValue());
    assertEquals(3, VisuLoader.getUserLevel());
    assertEquals(0x0000ff, PlcFixture.pixel(60, 35));
    assertEquals("deutsch", VisuLoader.getCurrentLanguage());
    // the page stops the applet (no polling) and starts it again
    assertEquals("1", VisuLoader.getVariable("count").getValue());
    // While the applet is stopped, the change to 5 must not arrive within 600 ms, six times the
    // 100 ms UPDATETIME.
    applet.stop();
    plc.set("count", "5");
    Thread.sleep(600);
    assertEquals("1", VisuLoader.getVariable("count").getValue());
    applet.start();
    PlcFixture.waitFor("polling again", () -> "5".equals(VisuLoader.getVariable("count").getValue()), 3000);
  }

  @Test
  public void b_loginAndLanguageGoBackToThePage() throws Exception {
    // The password must be set before the INTERN LOGIN rectangle is clicked.
    VisuLoader.setVariableValue("currentpassword", "secret");
    PlcFixture.click(60, 35);
    assertEquals(5, VisuLoader.getUserLevel());
    PlcFixture.waitUntil("login cookie stored", () -> "op@9@5@MAIN".equals(plc.cookie("login")), 5000);
    PlcFixture.click(170, 175);
    assertEquals("english", VisuLoader.getCurrentLanguage());
    PlcFixture.waitUntil("language cookie stored", () -> plc.cookie("settings").contains("savelanguage=english"), 5000);
  }

  @Test
  public void c_writesOnlyWithWriteAccess() throws Exception {
    PlcFixture.click(60, 175);
    PlcFixture.idle();
    // Before write access is requested, the toggle's write does not reach the PLC.
    assertEquals("0", plc.value("lamp"));
    PlcFixture.click(60, 105);
    // A query sent as another client returns 0| while the applet holds the lock, and 1| once it is
    // released.
    PlcFixture.waitUntil("lock held by the applet", () -> plc.plc("|r|0|other|1000|").equals("0|"), 5000);
    PlcFixture.idle();
    PlcFixture.click(60, 175);
    plc.waitForValue("lamp", "1");
    PlcFixture.click(170, 105);
    PlcFixture.waitUntil("lock released", () -> plc.plc("|r|0|other|60000|").equals("1|"), 5000);
    PlcFixture.click(280, 105);
    PlcFixture.waitUntil("lock released for all", () -> plc.plc("|r|0|third|1000|").equals("1|"), 5000);
    PlcFixture.click(60, 175);
    PlcFixture.idle();
    // After the global release the toggle writes nothing, so lamp keeps the 1 written while the
    // lock was held.
    assertEquals("1", plc.value("lamp"));
  }

  @Test
  public void d_linksAndRedundantSystemsShowTheirPages() throws Exception {
    PlcFixture.click(170, 35);
    PlcFixture.click(280, 35);
    // INTERN LINK targets _self, and the expression link's "new" becomes _blank.
    assertTrue(String.valueOf(shown), shown.contains("http://example.com/a.htm _self"));
    assertTrue(String.valueOf(shown), shown.contains("http://example.com/b.htm _blank"));
    // the PLC's trigger drops: system B is shown, as its selector is set
    plc.set("usealt", "1");
    plc.set("alive", "0");
    PlcFixture.waitFor("system B shown", () -> shown.contains("http://b.example/ _self"), 8000);
    plc.set("alive", "1");
  }
}
