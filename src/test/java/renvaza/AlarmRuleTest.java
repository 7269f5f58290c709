package renvaza;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import renvaza.alarm.AlarmGroup;
import renvaza.alarm.ItemList;
import renvaza.alarm.VirtualAlarm;

/**
 * Job 15, the rules under the alarm table: each alarm type's come and go with its deadband, the
 * inhibit, the group trigger and the PLC's state, acknowledge and reset (with the ack and reset
 * variables, and the related LO/HI alarm), acknowledge and reset through the table's
 * expressions, the table's filter, and a record saved by the save action that parses back. The
 * alarms are evaluated by the program's own refresher from the values it polls from the PLC.
 */
public class AlarmRuleTest {

  /**
   * State codes as getStateCode reports them; NONE stands for an alarm that is not in its group's
   * active list at all.
   */
  static final int NONE = 0, INTO = 1, ACK = 2, OUTOF = 4;
  static PlcFixture plc;

  @BeforeClass
  public static void start() throws Exception {
    plc = new PlcFixture();
    plc.write("plc_visu.xml", "<visualisation><name>plc_visu</name><size>400,300</size>"
        + "<element type=\"alarm-table\"><rect>10,10,390,160</rect><alarm-group>E</alarm-group>"
        + "<has-first-row>true</has-first-row><row-size>20</row-size><priority-from>0</priority-from><priority-to>255</priority-to>"
        + "<has-status-line>false</has-status-line><expr-commit-all><expr><var>.ackall</var></expr></expr-commit-all>"
        + "<expr-reset-all><expr><var>.rstall</var></expr></expr-reset-all>"
        + "<alarm-column><column-text>State</column-text><column-size>100</column-size><column-alarm-type>7</column-alarm-type></alarm-column>"
        + "</element></visualisation>");
    StringBuilder vars = new StringBuilder(), values = new StringBuilder();
    // Parallel to initial: names[i] starts at initial[i]. Every start value keeps its alarm off,
    // e.g. hi 10 under its limit of 50, dig 1 for a DIG=0 alarm, devn at its target of -100.
    String[] names = { "hi", "lo", "devp", "devm", "roc", "dig", "inh", "st", "t", "trig", "a", "b", "ack", "rst", "e", "ackall", "rstall", "neg", "devn" };
    String[] initial = { "10", "30", "100", "100", "0", "1", "0", "0", "0", "0", "10", "0", "0", "0", "0", "0", "0", "0", "-100" };
    for (int i = 0; i < names.length; i++) {
      // Only the first five names get type 6, so hi, lo, devp, devm and roc must stay at the
      // front.
      vars.append("<variable name=\".").append(names[i]).append("\" type=\"").append(i < 5 ? "6" : "1").append("\"/>");
      values.append(names[i]).append('=').append(initial[i]).append('\n');
    }
    // These replaces match the exact attribute text built above; if that format changes, .ack and
    // .rst silently keep type 1.
    plc.write("alarms.xml", "<alarm-config><history/>" + vars.toString().replace("\".ack\" type=\"1\"", "\".ack\" type=\"0\"")
        .replace("\".rst\" type=\"1\"", "\".rst\" type=\"0\"")
        + "<class name=\"C\" id=\"7\"><action type=\"save\" alarmaction-alarm-event-flag=\"15\"/></class>"
        + "<group name=\"R\">"
        + alarm(1, "HI", "<value>.hi</value><limit>50</limit><deadband>10</deadband>")
        + alarm(2, "LO", "<value>.lo</value><limit>20</limit><deadband>10</deadband>")
        + alarm(3, "DEV+", "<value>.devp</value><limit>0</limit><target>100</target><deadband>10</deadband>")
        + alarm(4, "DEV-", "<value>.devm</value><limit>0</limit><target>100</target><deadband>10</deadband>")
        + alarm(5, "ROC", "<value>.roc</value><limit>1000</limit><deadband>0</deadband>")
        + alarm(6, "DIG=0", "<value>.dig</value><inhibit>.inh</inhibit>")
        + alarm(7, "HI", "<value>.st</value><plc-state>.st</plc-state>")
        + alarm(8, "LO", "<value>.neg</value><limit>-20</limit><deadband>10</deadband>")
        + alarm(9, "DEV-", "<value>.devn</value><limit>5</limit><target>-100</target><deadband>10</deadband>")
        + "</group><group name=\"T\"><trigger>.trig</trigger>" + alarm(1, "DIG=1", "<value>.t</value>")
        + "</group><group name=\"A\">"
        + alarm(1, "HI", "<value>.a</value><limit>50</limit><ack-variable>.ack</ack-variable><reset-variable>.rst</reset-variable>"
            + "<message>a high</message>").replace("priority=\"1\"", "priority=\"3\"")
        + alarm(2, "HIHI", "<value>.a</value><limit>80</limit>") + alarm(3, "DIG=1", "<value>.b</value>")
        + "</group><group name=\"E\">" + alarm(1, "DIG=1", "<value>.e</value>") + "</group></alarm-config>");
    plc.write("variables.txt", values.toString());
    plc.startServer();
    plc.start("PLC_VISU", "400,300", "100");
  }

  /**
   * Every alarm is of class C, priority 1; the replace on group A's alarm 1 depends on this exact
   * text.
   */
  static String alarm(int id, String type, String slots) {
    return "<alarm id=\"" + id + "\" type=\"" + type + "\" class=\"C\" priority=\"1\">" + slots + "</alarm>";
  }

  /**
   * Reads the running program's groups, so it only works after start() has run.
   */
  static AlarmGroup group(String name) {
    return RenvaZa.getInstance().getDataManager().getGroups().findGroup(name);
  }

  /** The state of the alarm with this id: 0 unless it is in the group's active list. */
  static int state(String group, int id) {
    ItemList active = group(group).getActiveItems();
    for (int i = 0; i < active.size(); i++)
      if (active.getAlarm(i).getLimitId() == id)
        return active.getAlarm(i).getStateCode();
    return NONE;
  }

  static void expect(final String group, final int id, final int state) throws Exception {
    // Polls for up to 4 s; the state may pass through others on the way.
    PlcFixture.waitFor(group + id + " in state " + state, () -> state(group, id) == state, 4000);
  }

  /** Sets a PLC value, waits until the program polled it and checks the alarm's state then. */
  static void settle(final String name, final String value, String group, int id, int state) throws Exception {
    plc.set(name, value);
    // Compared as numbers, so a polled "1.0" matches a set "1".
    PlcFixture.waitFor(name + " polled", () -> Double.parseDouble(RenvaZa.loader.findVariable(name).getValue()) == Double.parseDouble(value), 4000);
    // The state must hold on every one of the 12 checks, 50 ms apart, not just once.
    for (int i = 0; i < 12; i++, Thread.sleep(50)) // over three evaluations
      assertEquals(group + id + " after " + name + " = " + value, state, state(group, id));
  }

  @Test
  public void limitAndDeviationAlarmsComeAndGoWithTheirDeadband() throws Exception {
    // Each row uses its own variable, so the rows do not disturb each other. HI with limit 50,
    // deadband 10: comes at 60, still in at 46, gone at 45.
    String[][] steps = { // variable, id, come at, still in at, gone at
        { "hi", "1", "60", "46", "45" }, { "lo", "2", "19", "21", "22" },
        { "devp", "3", "101", "91", "90" }, { "devm", "4", "99", "109", "110" },
        // below zero the deadband and the hysteresis (5 % of the value) still lie inside the range
        { "neg", "8", "-21", "-19", "-18" }, { "devn", "9", "-106", "-96", "-94" } };
    for (String[] s : steps) {
      int id = Integer.parseInt(s[1]);
      plc.set(s[0], s[2]);
      expect("R", id, INTO);
      settle(s[0], s[3], "R", id, INTO); // inside the deadband
      plc.set(s[0], s[4]);
      // OUTOF, not NONE: an unacknowledged alarm that goes stays in the active list.
      expect("R", id, OUTOF);
    }
  }

  @Test
  public void rateOfChangeComesOnAFastChangeOnly() throws Exception {
    plc.set("roc", "500"); // 500 within a poll is more than 1000 a second
    expect("R", 5, INTO);
    // No further change is needed for it to go.
    expect("R", 5, OUTOF); // once half a second has passed since the last quiet value
    settle("roc", "600", "R", 5, OUTOF); // 100 within a poll or two is less
  }

  @Test
  public void flagInhibitGroupTriggerAndPlcState() throws Exception {
    plc.set("dig", "0");
    expect("R", 6, INTO);
    plc.set("inh", "1");
    // An inhibited alarm leaves the list entirely instead of going to OUTOF.
    expect("R", 6, NONE);
    settle("dig", "0", "R", 6, NONE); // held off while inhibited
    plc.set("inh", "0");
    expect("R", 6, INTO);
    plc.set("dig", "1");
    expect("R", 6, OUTOF);

    // While trig is 1 the group is not evaluated, so t = 1 must not bring alarm 1.
    settle("trig", "1", "T", 1, NONE);
    settle("t", "1", "T", 1, NONE); // held off while the group is triggered
    plc.set("trig", "0");
    expect("T", 1, INTO);

    // The state is taken from the PLC: 2 shows as ACK, 0 removes the alarm.
    plc.set("st", "2");
    expect("R", 7, ACK);
    plc.set("st", "0");
    expect("R", 7, NONE);
  }

  @Test
  public void acknowledgeAndResetAndTheSavedRecord() throws Exception {
    // Lower bound for the saved record's time stamp.
    long before = System.currentTimeMillis();
    plc.set("a", "60");
    expect("A", 1, INTO);
    // A LOLO/HIHI alarm moves its LO/HI alarm of the same value from come to acknowledged.
    plc.set("a", "90");
    expect("A", 2, INTO);
    // Alarm 1 is acknowledged by the HIHI alarm's coming, not by the user.
    assertEquals(ACK, state("A", 1));
    group("A").setFlag(2, false); // acknowledge the selected alarm 2
    expect("A", 2, ACK);
    // Alarm 2 has no ack variable, so acknowledging it leaves .ack at 0; alarm 1's acknowledge
    // below sets it.
    assertEquals("0", plc.value("ack"));
    plc.set("a", "10"); // acknowledged alarms that go are done
    expect("A", 1, NONE);
    expect("A", 2, NONE);

    plc.set("a", "60");
    expect("A", 1, INTO);
    group("A").setFlag(1, false);
    expect("A", 1, ACK);
    plc.waitForValue("ack", "1");
    plc.set("b", "1");
    expect("A", 3, INTO);
    plc.set("b", "0");
    expect("A", 3, OUTOF);
    group("A").setFlag(0, true); // acknowledge all: an alarm that has gone is done
    expect("A", 3, NONE);
    // Alarm 1 still holds at 60, so acknowledge all keeps it, acknowledged.
    assertEquals(ACK, state("A", 1));
    group("A").resetFlag(1, false); // reset: the PLC is told, the alarm that still holds comes again
    plc.waitForValue("rst", "1");
    expect("A", 1, INTO);

    // The table's filter: alarm class ids (none for all) and the priority range.
    Vector classes = new Vector();
    // Only alarm 1 (priority 3) is active here; the priority bounds include both ends, and an
    // empty class list lets every class through.
    assertEquals(1, group("A").getActiveItems().filter(classes, 3, 3).size());
    assertEquals(0, group("A").getActiveItems().filter(classes, 0, 2).size());
    // Class C has id 7, so 8 alone filters everything out.
    classes.addElement(Integer.valueOf(8));
    assertEquals(0, group("A").getActiveItems().filter(classes, 0, 255).size());
    classes.addElement(Integer.valueOf(7));
    assertEquals(1, group("A").getActiveItems().filter(classes, 0, 255).size());

    // The save action stored each change; the first one of alarm 1 parses back.
    Vector records = group("A").getAlarmSource().query(System.currentTimeMillis(), 1000, false);
    VirtualAlarm saved = null;
    // The last matching record wins; the checks below expect the INTO one with value 60 and limit
    // 50.
    for (int i = 0; i < records.size(); i++) {
      VirtualAlarm v = new VirtualAlarm(group("A"));
      v.parseRecord((String) records.elementAt(i));
      if ("a high".equals(v.getRawText()))
        saved = v;
    }
    assertEquals("INTO", saved.getStateName());
    assertEquals("HI", saved.getTypeName());
    assertEquals(1, saved.getLimitId());
    assertEquals(3, saved.getPriority());
    assertEquals("C", saved.getAlarmClass().getName());
    // Value 0 is the polled value, value 1 the limit.
    assertEquals(60.0, saved.getValue(0), 0);
    assertEquals(50.0, saved.getValue(1), 0);
    assertEquals("a high", saved.getText());
    assertEquals(true, saved.getTimeMillis() >= before);
  }

  @Test
  public void tableExpressionsAcknowledgeAndResetAll() throws Exception {
    plc.set("e", "1");
    expect("E", 1, INTO);
    plc.set("ackall", "1");
    // The table's ackall expression acknowledges; an acknowledged alarm that goes is then removed.
    expect("E", 1, ACK);
    plc.set("e", "0");
    expect("E", 1, NONE);
    plc.set("e", "1");
    expect("E", 1, INTO);
    plc.set("e", "0");
    expect("E", 1, OUTOF);
    // rstall removes an alarm that has gone without being acknowledged.
    plc.set("rstall", "1");
    expect("E", 1, NONE);
  }
}
