/*
 * Checks where texts in the chosen language come from and which language the program keeps. The
 * program runs as an applet with STARTUPLANGUAGE and USECURRENTLANGUAGE set, on pages whose texts
 * come from a .vis file, a .tlt file and a dynamic-text file, and switches through an INTERN
 * command and the language dialog. Tests run in name order because they build on one another: b
 * switches to deutsch, c expects German texts, and d switches back. Each test starts and ends on
 * plc_visu. Texts are checked through getDisplayText, getFormattedText and the amount of dark
 * pixels drawn.
 */
package renvaza.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.page;
import static renvaza.PlcFixture.zoom;

import java.awt.EventQueue;
import java.awt.List;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import renvaza.Dialogs;
import renvaza.PlcFixture;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.LoginDialog;

/**
 * Job 9: texts in the chosen language from a .vis language file (by text-id), a .tlt file
 * (#key#) and a dynamic-text file (%<prefix>); STARTUPLANGUAGE, USECURRENTLANGUAGE, INTERN
 * LANGUAGE and the language dialog, the choice kept in the settings cookie. The program runs as
 * an applet in the host example, which keeps the cookies.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest {

  /**
   * Built once in start and shared by all tests in order.
   */
  static PlcFixture plc;

  /** A white rectangle with black 20 pt text. */
  static String text(String rect, String format, String more) {
    return "<element type=\"simple\"><simple-shape>rectangle</simple-shape><rect>" + rect + "</rect>"
        + "<has-inside-color>true</has-inside-color><fill-color>255,255,255</fill-color><font-height>20</font-height>"
        + "<font-color>0,0,0</font-color><text-align-horz>left</text-align-horz><text-align-vert>top</text-align-vert>"
        + "<text-format>" + format + "</text-format>" + more + "</element>";
  }

  /**
   * Reads from whatever page is shown now, so after goTo it returns that page's elements.
   */
  static ColumnSpec element(int i) {
    return VisuLoader.getCurrentVisu().getElement(i);
  }

  /** The dark pixels of the screen in a rectangle: how much text is drawn there. */
  static int ink(int x1, int y1, int x2, int y2) throws Exception {
    BufferedImage shot = PlcFixture.screen();
    int n = 0;
    // Counts pixels whose blue part is below 0x80; on the white fill only the black text passes.
    // The narrow English "i" stays under 60 while "WWWWWWWW" gives over 200.
    for (int x = x1; x < x2; x++)
      for (int y = y1; y < y2; y++)
        if ((shot.getRGB(x, y) & 0xff) < 0x80)
          n++;
    return n;
  }

  /**
   * Clicks a zoom button, then waits up to 5 seconds for the loader to report the page and for the
   * program to go idle, so element() reads the new page.
   */
  static void goTo(String visu, int x, int y) throws Exception {
    PlcFixture.click(x, y);
    PlcFixture.waitFor(visu, () -> visu.equals(RenvaZa.loader.getCurrentVisuName()), 5000);
    PlcFixture.idle();
  }

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // The language file is given as an absolute path in another folder than the one lang.vis is
    // written to, yet element 0 is expected to get its text from it.
    plc.write("plc_visu.xml", page("plc_visu", "400,300", "<language-file>C:\\proj\\lang.vis</language-file>"
        + text("10,10,210,40", "raw", "<text-id>1</text-id>")
        + text("10,50,210,80", "Mm", "")
        + text("220,10,390,40", "DE", "<execute>INTERN LANGUAGE deutsch</execute>")
        + text("220,50,390,80", "Lang", "<execute>INTERN LANGUAGEDIALOG</execute>")
        + text("10,250,60,290", "1", zoom("second")) + text("70,250,120,290", "2", zoom("tltpage"))
        + text("130,250,180,290", "3", zoom("dynpage"))));
    // This page names deutsch as its own language, which test a expects to be overridden by the
    // startup language.
    plc.write("second.xml", page("second", "400,300", "<language>deutsch</language><language-file>lang.vis</language-file>"
        + text("10,10,210,40", "raw", "<text-id>1</text-id>") + text("10,250,60,290", "1", zoom("plc_visu"))));
    // [Sprachen] lists the two languages and each language section maps page.text-id to a quoted
    // text. The English and German texts differ widely in width so that the ink count can tell
    // them apart.
    plc.write("lang.vis", "[Sprachen]\n1=english\n2=deutsch\n[english]\nplc_visu.1=''i''\nsecond.1=''i''\n"
        + "[deutsch]\nplc_visu.1=''WWWWWWWW''\nsecond.1=''WWWWWWWW''\n");
    plc.write("tltpage.xml", page("tltpage", "400,300", "<language-file>texts.tlt</language-file>"
        + text("10,10,210,40", "Go #Greet#", "") + text("10,50,210,80", "#Only#", "")
        + text("10,250,60,290", "1", zoom("plc_visu"))));
    // Greet has English and German texts; Only has English alone.
    plc.write("texts.tlt", "#VISUALTEXT_ITEM[1]Greet#english:Hello#deutsch:Hallo#END_VISUALTEXT_ITEM#\n"
        + "#VISUALTEXT_ITEM[2]Only#english:One#END_VISUALTEXT_ITEM#\n");
    plc.write("dynpage.xml", page("dynpage", "400,300", "<dynamic-text-file>texts.xml</dynamic-text-file>"
        + "<variablelist><variable name=\".fault\">4,0,2,1</variable></variablelist>"
        + text("10,10,210,40", "Msg: %&lt;Alarm&gt;", "<text-display><expr><var>.fault</var></expr></text-display>")
        + text("10,250,60,290", "1", zoom("plc_visu"))));
    // The text with prefix Alarm and id 2 is the one chosen, because fault is 2.
    plc.write("texts.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<texts><header><default-language>english"
        + "</default-language></header><text prefix=\"Alarm\" id=\"2\"><english>Valve fault</english>"
        + "<deutsch>Ventilfehler</deutsch></text></texts>");
    plc.write("variables.txt", "fault=2\n").startServer();
    plc.startApplet("WIDTH=400", "HEIGHT=300", "UPDATETIME=100", "STARTUPLANGUAGE=English", "USECURRENTLANGUAGE=TRUE");
  }

  @Test
  public void a_startupLanguageStaysOverThePagesLanguage() throws Exception {
    // English comes from STARTUPLANGUAGE.
    assertEquals("english", VisuLoader.getCurrentLanguage());
    assertEquals("i", element(0).getDisplayText());
    // an element without a text-id keeps its own text
    assertEquals("Mm", element(1).getDisplayText());
    // "i" draws little ink and "Mm" more, so the count tells which text is on screen.
    assertTrue(ink(10, 10, 210, 40) < 60);
    assertTrue(ink(10, 50, 210, 80) > 60);
    // The second page declares deutsch, yet the language stays English.
    goTo("second", 30, 270);
    assertEquals("english", VisuLoader.getCurrentLanguage());
    assertEquals("i", element(0).getDisplayText());
    goTo("plc_visu", 30, 270);
  }

  @Test
  public void b_internLanguageSwitchesAndIsKeptInTheCookie() throws Exception {
    // (300,25) lies on the DE rectangle, which runs INTERN LANGUAGE deutsch.
    PlcFixture.click(300, 25);
    assertEquals("deutsch", VisuLoader.getCurrentLanguage());
    PlcFixture.waitUntil("German text", () -> ink(10, 10, 210, 40) > 200, 5000);
    assertEquals("Mm", element(1).getDisplayText());
    PlcFixture.waitUntil("cookie", () -> plc.cookie("settings").contains("savelanguage=deutsch"), 5000);
  }

  @Test
  public void c_tltAndDynamicTexts() throws Exception {
    // German is current from test b, so #Greet# becomes Hallo and the text around it is kept.
    goTo("tltpage", 90, 270);
    assertEquals("Go Hallo", element(0).getDisplayText());
    // no German text: the key stays
    assertEquals("#Only#", element(1).getDisplayText());
    goTo("plc_visu", 30, 270);
    goTo("dynpage", 150, 270);
    BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    // %<Alarm> is replaced by the German text that fault's value 2 selects.
    assertEquals("Msg: Ventilfehler", element(0).getFormattedText(img.getGraphics()));
    goTo("plc_visu", 30, 270);
  }

  @Test
  public void d_languageDialogChoosesAndKeepsTheLanguage() throws Exception {
    // (300,65) lies on the rectangle that runs INTERN LANGUAGEDIALOG, which opens as a LoginDialog
    // with a list of the two languages from [Sprachen].
    PlcFixture.click(300, 65);
    LoginDialog dialog = Dialogs.await(LoginDialog.class);
    final List languages = Dialogs.all(dialog, List.class).get(0);
    assertEquals(2, languages.getItemCount());
    // The list is changed on the event thread, where AWT components are updated.
    EventQueue.invokeAndWait(() -> {
      for (int i = 0; i < languages.getItemCount(); i++)
        if (languages.getItem(i).equals("english"))
          languages.select(i);
    });
    Dialogs.press(dialog, "OK");
    PlcFixture.idle();
    assertEquals("english", VisuLoader.getCurrentLanguage());
    assertEquals("i", element(0).getDisplayText());
    PlcFixture.waitUntil("cookie", () -> plc.cookie("settings").contains("savelanguage=english"), 5000);
  }
}
