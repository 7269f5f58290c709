package renvaza;

import static org.junit.Assert.assertEquals;
import static renvaza.PlcFixture.waitForPixel;

import java.awt.Button;
import java.awt.Container;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

import renvaza.util.MessageDialog;

/**
 * Job 15: an alarm configured in the server's alarms.xml comes when a polled value passes its
 * limit, shows its message and a row in the alarm table, is selected and acknowledged with the
 * status-line buttons (the ack variable reaches the PLC), goes, and comes back from the history.
 * A second table, wider than its frame, scrolls sideways also after its alarms went.
 */
public class AlarmTest {

  /**
   * Screen pixels as 0xRRGGBB; RED, BLUE and GREEN are the Error class's fills for come,
   * acknowledged and gone.
   */
  static final int FACE = 0xd4d0c8, RED = 0xff0000, BLUE = 0x0000ff, GREEN = 0x00ff00, SELECTED = 0xdcdc00,
      WHITE = 0xffffff, PRESSED = 0x404040, TRACK = 0xe6e6e6;

  @Test
  public void alarmComesIsAcknowledgedGoesAndIsInTheHistory() throws Exception {
    PlcFixture plc = new PlcFixture();
    plc.write("plc_visu.xml", "<visualisation><name>plc_visu</name><size>400,300</size>"
        + "<element type=\"alarm-table\"><rect>10,10,390,160</rect><alarm-group>Plant</alarm-group>"
        + "<has-first-row>true</has-first-row><row-size>20</row-size><priority-from>0</priority-from>"
        + "<priority-to>255</priority-to><sort-table-column>2</sort-table-column><has-status-line>true</has-status-line>"
        + "<alarm-column><column-text>Message</column-text><column-size>250</column-size><column-alarm-type>5</column-alarm-type></alarm-column>"
        + "<alarm-column><column-text>State</column-text><column-size>100</column-size><column-alarm-type>7</column-alarm-type></alarm-column>"
        + "</element><element type=\"alarm-table\"><rect>10,185,390,235</rect><alarm-group>Spare</alarm-group>"
        + "<has-first-row>true</has-first-row><row-size>20</row-size><priority-from>0</priority-from><priority-to>255</priority-to>"
        + "<alarm-column><column-text>Message</column-text><column-size>250</column-size><column-alarm-type>5</column-alarm-type></alarm-column>"
        + "<alarm-column><column-text>State</column-text><column-size>100</column-size><column-alarm-type>7</column-alarm-type></alarm-column>"
        + "<alarm-column><column-text>Priority</column-text><column-size>100</column-size><column-alarm-type>4</column-alarm-type></alarm-column>"
        + "</element></visualisation>");
    // <VALUE> in the message becomes the polled value, as in "Level high: 70.0".
    plc.write("alarms.xml", "<alarm-config use-templates=\"true\"><history/>"
        + "<variable name=\".level\" type=\"6\"/><variable name=\".ack\" type=\"0\"/>"
        + "<class name=\"Error\" id=\"1\"><state name=\"into\" fill-color=\"255,0,0\" text-color=\"0,0,0\"/>"
        + "<state name=\"ack\" fill-color=\"0,0,255\" text-color=\"0,0,0\"/><state name=\"outof\" fill-color=\"0,255,0\" text-color=\"0,0,0\"/>"
        + "<action type=\"message\" alarmaction-alarm-event-flag=\"1\" alarmaction-message=\"MESSAGE\"/>"
        + "<action type=\"save\" alarmaction-alarm-event-flag=\"15\"/></class>"
        + "<group name=\"Plant\"><alarm id=\"1\" type=\"HI\" class=\"Error\" priority=\"1\"><value>.level</value>"
        + "<limit>50</limit><deadband>10</deadband><ack-variable>.ack</ack-variable>"
        + "<message>Level high: &lt;VALUE&gt;</message></alarm></group>"
        + "<variable name=\".spare\" type=\"6\"/><variable name=\".quiet\" type=\"0\"/>"
        + "<class name=\"Info\" id=\"2\"><state name=\"into\" fill-color=\"255,255,255\" text-color=\"0,0,0\"/></class>"
        + "<group name=\"Spare\">" + spare(2) + spare(3) + "</group></alarm-config>");
    plc.write("variables.txt", "level=10\nack=0\nspare=10\nquiet=0\n");
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");
    // Before anything comes, the row under the header shows the face colour.
    assertEquals(FACE, PlcFixture.pixel(100, 40));
    assertEquals("the lower table's horizontal bar", TRACK, PlcFixture.pixel(300, 227));

    // The lower table, wider than its frame, has two rows and both scroll bars. Once its rows go,
    // its bars are laid out again on the next step; a second step right leaves it scrolled, the
    // thumb at the right.
    plc.set("spare", "70");
    // 70 is above 50, so both spare alarms come with the Info class's white fill.
    waitForPixel(150, 210, WHITE);
    // .quiet inhibits both alarms, so the rows go.
    plc.set("quiet", "1");
    waitForPixel(150, 210, FACE);
    // Two clicks on the right arrow; the second one must still scroll after the bars were laid out
    // again.
    PlcFixture.click(374, 227);
    PlcFixture.click(374, 227);
    waitForPixel(300, 227, FACE);

    // It comes: the message action shows its dialog, the user closes it, the row is red.
    plc.set("level", "70");
    MessageDialog dialog = Dialogs.await(MessageDialog.class);
    assertEquals("Level high: 70.0", Dialogs.all(dialog, Label.class).get(0).getText());
    press(button(dialog, "Ok"));
    Dialogs.awaitGone(MessageDialog.class);
    waitForPixel(100, 40, RED);

    // Selected and acknowledged with "acknowledge selection": the PLC gets the ack variable.
    PlcFixture.click(100, 40);
    waitForPixel(100, 40, SELECTED);
    // The status line's "acknowledge selection" button.
    PlcFixture.click(65, 142);
    plc.waitForValue("ack", "1");
    // A second click clears the selection so the acknowledged fill shows.
    PlcFixture.click(100, 40);
    waitForPixel(100, 40, BLUE);

    // It goes below the deadband (45) and leaves the table.
    plc.set("level", "44");
    waitForPixel(100, 40, FACE);

    // "Acknowledge selection" pressed, dragged off and released over "history" or the table
    // springs back, and neither button acts.
    for (int[] at : new int[][] { { 259, 142 }, { 100, 100 } }) {
      PlcFixture.mouse(MouseEvent.MOUSE_PRESSED, 65, 142);
      waitForPixel(24, 142, PRESSED);
      PlcFixture.mouse(MouseEvent.MOUSE_RELEASED, at[0], at[1]);
      waitForPixel(24, 142, WHITE);
      assertEquals(FACE, PlcFixture.pixel(100, 40));
    }

    // The history shows the saved records, newest first: gone, acknowledged, come.
    PlcFixture.click(259, 142);
    waitForPixel(100, 40, GREEN);
    assertEquals(BLUE, PlcFixture.pixel(100, 60));
    assertEquals(RED, PlcFixture.pixel(100, 80));
    // Three records only: the row under them is empty.
    assertEquals(FACE, PlcFixture.pixel(100, 100));
  }

  /** An alarm of the lower table's group, on while .spare is above 50 and .quiet is off. */
  static String spare(int id) {
    return "<alarm id=\"" + id + "\" type=\"HI\" class=\"Info\" priority=\"" + id + "\"><value>.spare</value><limit>50</limit>"
        + "<inhibit>.quiet</inhibit><message>Spare " + id + "</message></alarm>";
  }

  /** The showing button with that label in a dialog. */
  static Button button(Container in, String label) {
    for (Button b : Dialogs.all(in, Button.class))
      if (label.equals(b.getLabel()))
        return b;
    throw new AssertionError("no Button " + label);
  }

  /** A real mouse click on a dialog's button. */
  static void press(Button button) throws Exception {
    Point p;
    // Read the location until two readings agree, so the click does not land where the dialog was
    // before it moved.
    do { // the dialog is placed after it shows
      p = button.getLocationOnScreen();
      PlcFixture.idle();
    } while (!p.equals(button.getLocationOnScreen()));
    Robot robot = new Robot();
    // 100 ms between Robot events, so each one is seen.
    robot.setAutoDelay(100);
    // Middle of the button.
    robot.mouseMove(p.x + button.getWidth() / 2, p.y + button.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    PlcFixture.idle();
  }
}
