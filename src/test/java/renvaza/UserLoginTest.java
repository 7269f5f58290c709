/*
 * Starts one PLC with a login file, a second page and a main page. The main page holds a setpoint
 * field, a red rectangle limited by access level and four INTERN buttons. The tests run in name
 * order and build on each other. a_ sets level 2, which d_ still expects after a refused login; b_
 * changes the level 2 password that a_ used. The first c_ test adds user bob and the second
 * removes him. e_ checks on its own that XML attribute values survive writing and parsing.
 */
package renvaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renvaza.PlcFixture.intern;
import static renvaza.PlcFixture.rect;

import java.awt.Choice;
import java.awt.EventQueue;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.xml.sax.InputSource;

import renvaza.loader.VisuLoader;
import renvaza.util.KeyboardPanel;
import renvaza.util.KeypadPanel;
import renvaza.util.LoginConfigPanel;
import renvaza.util.MessageDialog;
import renvaza.util.PasswordChangeDialog;
import renvaza.util.PasswordDialog;
import renvaza.xml.XmlElement;

/**
 * Job 10: the user level dialog sets the level only with its password (typed here through the
 * keyboard for dialog fields, KEYPADINDIALOGS), the element access levels follow the level, the
 * password change checks old password and confirmation, the login configuration editor sends the
 * edited login file to the server, and INTERN LOGIN sets the level the server grants.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UserLoginTest {

  static PlcFixture plc;

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    // currentpasswords[2] holds the password for level 2; the user starts at level 0.
    plc.write("variables.txt", "setpoint=10\ncurrentuserlevel=0\ncurrentpasswords[2]=two\n");
    // admin with password secret is granted user id 1, level 7 and start page SECOND.
    plc.write("webserver_login.xml", "<login-config><user><username>admin</username><password>secret</password>"
        + "<startvisu>SECOND</startvisu><userid>1</userid><userlevel>7</userlevel></user></login-config>");
    plc.write("second.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>second</name><size>600,400</size>"
        + rect("10,10,100,100", "0,0,255", "") + "</visualisation>");
    plc.write("plc_visu.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<visualisation><name>plc_visu</name>"
        + "<size>600,400</size><variablelist><variable name=\".setpoint\">4,0,2,1</variable></variablelist>"
        + rect("10,10,150,50", "255,255,200", "<access-levels>r,r,rw,rw,rw,rw,rw,rw</access-levels><text-format>%d</text-format>"
            + "<text-display><expr><var>.setpoint</var></expr></text-display><enable-text-input>true</enable-text-input>"
            + "<text-input-type>1</text-input-type>")
        + rect("160,10,300,50", "255,0,0", "<access-levels>-,-,r,r,r,r,r,r</access-levels>")
        + intern("10,60,150,100", "LOGIN") + intern("160,60,300,100", "CHANGEUSERLEVEL")
        + intern("310,60,450,100", "CHANGEPASSWORD") + intern("460,60,590,100", "LOGINCONFIG")
        + "</visualisation>");
    plc.startServer();
    plc.start("PLC_VISU", "600,400", "100", "false", "false", "false", "false", "true");
  }

  @Test
  public void a_levelDialogNeedsThePasswordAndTheLevelGrantsAccess() throws Exception {
    PlcFixture.click(50, 30);
    // At level 0 no keypad opens for the setpoint, and the hidden red rectangle leaves the white
    // background at 200,30.
    assertNull("read only at level 0", Dialogs.shown(KeypadPanel.class));
    assertEquals("hidden at level 0", 0xffffff, PlcFixture.pixel(200, 30));

    PlcFixture.click(200, 80);
    final PasswordDialog dialog = Dialogs.await(PasswordDialog.class);
    // Selects index 2 in the level Choice on the event thread, where AWT components are meant to
    // be changed.
    EventQueue.invokeAndWait(() -> Dialogs.all(dialog, Choice.class).get(0).select(2));
    Dialogs.click(Dialogs.text(dialog, 0));
    KeyboardPanel board = Dialogs.await(KeyboardPanel.class);
    // Typed through the on-screen keyboard, "twx" is a wrong password.
    Dialogs.keys(board, "t", "w", "x", "Ok");
    Dialogs.awaitGone(KeyboardPanel.class);
    assertEquals("twx", Dialogs.text(dialog, 0).getText());
    Dialogs.press(dialog, "OK");
    MessageDialog message = Dialogs.await(MessageDialog.class);
    assertTrue(Dialogs.labels(message).contains("The password is not correct."));
    Dialogs.press(message, "Ok");
    Dialogs.awaitGone(MessageDialog.class);
    // A refused password leaves the level at 0.
    assertEquals("0", plc.value("currentuserlevel"));

    // The stored password is "two", and the test expects "TWO" to be accepted.
    Dialogs.setText(Dialogs.text(dialog, 0), "TWO");
    Dialogs.press(dialog, "OK");
    Dialogs.awaitGone(PasswordDialog.class);
    plc.waitForValue("currentuserlevel", "2");
    PlcFixture.waitFor("level 2", () -> VisuLoader.getUserLevel() == 2, 5000);
    assertEquals("shown at level 2", 0xff0000, PlcFixture.pixel(200, 30));
    PlcFixture.click(50, 30);
    // At level 2 the setpoint is writable, so a keypad opens; ESC closes it.
    Dialogs.press(Dialogs.await(KeypadPanel.class), "ESC");
  }

  @Test
  public void b_passwordChangeChecksOldPasswordAndConfirmation() throws Exception {
    PlcFixture.click(350, 80);
    PasswordChangeDialog dialog = Dialogs.await(PasswordChangeDialog.class);
    // Field 0 is the old password, 1 the new one and 2 its confirmation.
    Dialogs.setText(Dialogs.text(dialog, 0), "bad");
    Dialogs.press(dialog, "OK");
    MessageDialog message = Dialogs.await(MessageDialog.class);
    assertTrue(Dialogs.labels(message).contains("Old password is not correct."));
    Dialogs.press(message, "Ok");
    Dialogs.setText(Dialogs.text(dialog, 0), "two");
    Dialogs.setText(Dialogs.text(dialog, 1), "new");
    // "New" differs from "new" only in case, and the confirmation check must still reject it.
    Dialogs.setText(Dialogs.text(dialog, 2), "New");
    Dialogs.press(dialog, "OK");
    message = Dialogs.await(MessageDialog.class);
    assertTrue(Dialogs.labels(message).contains("confirmation are not equal."));
    Dialogs.press(message, "Ok");
    Dialogs.setText(Dialogs.text(dialog, 2), "new");
    Dialogs.press(dialog, "OK");
    Dialogs.awaitGone(PasswordChangeDialog.class);
    // The server is expected to store the typed "new" as "NEW".
    plc.waitForValue("currentpasswords[2]", "NEW");
  }

  @Test
  public void c_loginConfigurationIsSentToTheServer() throws Exception {
    PlcFixture.click(500, 80);
    LoginConfigPanel panel = Dialogs.await(LoginConfigPanel.class);
    // Field 0 shows the first user of the login file.
    assertEquals("admin", Dialogs.text(panel, 0).getText());
    Dialogs.press(panel, "Add");
    // markup characters and a character beyond 16 bits are written so that both readers read them
    String[] fields = { "bob", "", "p&<w", "px", "PLC_VISU\uD83D\uDE00", "2", "3" };
    for (int i = 0; i < fields.length; i++)
      Dialogs.setText(Dialogs.text(panel, i), fields[i]);
    Dialogs.press(panel, "Save");
    // Saving with a mismatched confirmation is refused with a message, and Close then refuses to
    // drop the unsaved changes.
    assertTrue(Dialogs.labels(panel).contains("does not match"));
    Dialogs.press(panel, "Close");
    assertTrue("unsaved", Dialogs.labels(panel).contains("Please save or reset changes."));
    Dialogs.setText(Dialogs.text(panel, 3), "p&<w");
    Dialogs.press(panel, "Save");
    Dialogs.press(panel, "Close");
    Dialogs.awaitGone(LoginConfigPanel.class);
    PlcFixture.waitUntil("login file written", () -> plc.read("webserver_login.xml").contains("bob"), 5000);
    // The server answers a |5|user|password| request with true, id, level and start page, and must
    // match bob's password with & and < as typed.
    assertTrue(plc.plc("|5|bob|p&<w|").startsWith("true|2|3|PLC_VISU"));
    // loadLoginConfig reads the saved file back, and the start page must keep its extra character.
    assertEquals("[bob, p&<w, PLC_VISU\uD83D\uDE00, 2, 3]", RenvaZa.loader.loadLoginConfig().elementAt(0).toString());
    // admin's entry must come out of the save unchanged.
    assertEquals("true|1|7|SECOND|", plc.plc("|5|admin|secret|"));
  }

  @Test
  public void c_removeThenSaveKeepsOneEntryPerUser() throws Exception {
    PlcFixture.click(500, 80);
    LoginConfigPanel panel = Dialogs.await(LoginConfigPanel.class);
    // After the previous test, field 0 shows bob.
    assertEquals("bob", Dialogs.text(panel, 0).getText());
    Dialogs.press(panel, "Add");
    // After Add and Remove, field 0 shows admin, and the saved file must drop bob and keep admin
    // only once.
    Dialogs.press(panel, "Remove");
    assertEquals("admin", Dialogs.text(panel, 0).getText());
    Dialogs.press(panel, "Save");
    Dialogs.press(panel, "Close");
    Dialogs.awaitGone(LoginConfigPanel.class);
    PlcFixture.waitUntil("login file written", () -> !plc.read("webserver_login.xml").contains("bob"), 5000);
    String file = plc.read("webserver_login.xml");
    // Equal first and last positions mean "admin" does not appear twice; the file text is the
    // failure message.
    assertEquals(file, file.indexOf("admin"), file.lastIndexOf("admin"));
  }

  @Test
  public void d_loginSetsTheGrantedLevelAndLoadsTheUsersVisu() throws Exception {
    // The test expects INTERN LOGIN to take the name and password from these variables; the first
    // try uses a wrong password.
    plc.set("currentusername", "admin");
    plc.set("currentpassword", "wrong");
    PlcFixture.idle();
    PlcFixture.click(50, 80);
    // A refused login keeps level 2 from the first test and stays on plc_visu.
    assertEquals("refused", 2, VisuLoader.getUserLevel());
    assertEquals("plc_visu", RenvaZa.loader.getCurrentVisuName().toLowerCase());

    plc.set("currentpassword", "secret");
    PlcFixture.idle();
    PlcFixture.click(50, 80);
    // An accepted login loads admin's start page SECOND and sets level 7 and user id 1.
    PlcFixture.waitFor("second visu", () -> "second".equalsIgnoreCase(RenvaZa.loader.getCurrentVisuName()), 5000);
    assertEquals(7, VisuLoader.getUserLevel());
    assertEquals("1", VisuLoader.getVariable("currentuserid").getValue());
    // The cookie joins name, id, level and start page with @.
    assertEquals("admin@1@7@SECOND", RenvaZa.getInstance().getCookieValue());
  }

  @Test
  public void e_attributeValuesAreWrittenAsTheyRead() throws Exception {
    // A value with a quote, an ampersand and a less-than sign must come back unchanged after
    // XmlElement.write and a standard DOM parse.
    XmlElement user = new XmlElement("user");
    user.addAttribute("name", "a\"b&<c");
    StringBuffer xml = new StringBuffer();
    user.write(xml, 0);
    assertEquals("a\"b&<c", DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement().getAttribute("name"));
  }
}
