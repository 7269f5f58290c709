package renvaza.alarm;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.expr.Expression;
import renvaza.expr.VariableRef;
import renvaza.loader.VisuLoader;
import renvaza.util.TextProcessor;
import renvaza.util.VisuAction;

/**
 * Handling eines alarmitems
 */
public class AlarmItem extends Alarm {

  private VisuVariable secondsVariable;
  private VisuVariable millisVariable;

  // alarm definition
  private Vector[] parameters = new Vector[SLOT_COUNT];
  private ValueRule rule;
  private AlarmGroupRef groupRef = new AlarmGroupRef(this);
  private int parameterHash;
  private String groupName;

  // current level
  private int level;
  private boolean firstRun;
  private double lastValue;

  public AlarmItem() {
    // evaluator for the condition
    this.rule = null;
    this.groupName = "";
    firstRun = true;
  }

  public boolean updateState() {

    boolean changed = false;

    // In this branch the pending state is returned and then cleared; otherwise the state comes
    // from the rule, or from slot 6 when the PLC gives it.
    if (isInhibited() || groupRef.getGroup().isTriggered()) {
      int currentState = getStateCode();
      setStateCode(STATE_NONE);
      changed = currentState != STATE_NONE;
    }
    else if (parameters[6] == null && rule != null) {
      // The rule gives the next state, 0 for no change. An alarm rises (1) only when it is not
      // active and goes (4) only when it is; an acknowledged alarm that goes is done.
      int currentState = getStateCode();
      int next = rule.evaluate(this);
      boolean active = currentState != STATE_NONE && currentState != FLAG_OUTOF;
      if ((next == FLAG_INTO && !active) || (next == FLAG_OUTOF && active)) {
        changed = setState(next);
        if (currentState == FLAG_ACK && next == FLAG_OUTOF)
          setStateCode(STATE_NONE);
      }
      else
        changed = setState(currentState);
    }
    else {
      changed = setState(((int)getValue(6)));
    }

    return changed;
  }

  public boolean isInhibited() {
    if (parameters[4] != null) {
      Expression expr = VisuAction.evaluate(parameters[4]);
      if(expr != null) {
        return expr.isTrue();
      }
    }
    return false;
  }

  public void writeAckVariable() {
    if (parameters[5] == null) {
      return;
    }

    if (parameters[5].size() == 1 && parameters[5].elementAt(0) instanceof VariableRef) {
      VariableRef varRef = (VariableRef)parameters[5].elementAt(0);
      VisuVariable var = RenvaZa.getInstance().getCore().findVariable(varRef.getName());
      // Writes "1" only to variables of type 0.
      if (var != null && var.getType() == 0)
        RenvaZa.getInstance().getCore().enqueueWrite(varRef.getName(), "1", false, true);
    }
  }

  public void writeResetVariable() {
    if (parameters[9] == null) {
      return;
    }

    if (parameters[9].size() == 1 && parameters[9].elementAt(0) instanceof VariableRef) {
      VariableRef varRef = (VariableRef)parameters[9].elementAt(0);
      VisuVariable var = RenvaZa.getInstance().getCore().findVariable(varRef.getName());
      if (var != null && var.getType() == 0)
        RenvaZa.getInstance().getCore().enqueueWrite(varRef.getName(), "1", false, true);
    }
  }

  public int getLevel() {
    return level;
  }

  // starts watching the time variables that are idle
  public boolean watchTimeVariables() {
    boolean activeChanged = false;
    VisuLoader loader = RenvaZa.getInstance().getCore();

    if (secondsVariable != null && secondsVariable.getState() == VisuVariable.STATE_UNMODIFIED) {
      secondsVariable.setState(VisuVariable.STATE_MODIFIED);
      loader.addWatchedVariable(secondsVariable.getName(), secondsVariable);
      activeChanged = true;
    }
    if (millisVariable != null && millisVariable.getState() == VisuVariable.STATE_UNMODIFIED) {
      millisVariable.setState(VisuVariable.STATE_MODIFIED);
      loader.addWatchedVariable(millisVariable.getName(), millisVariable);
      activeChanged = true;
    }

    return activeChanged;
  }

  public boolean unwatchTimeVariables() {
    boolean activeChanged = false;
    VisuLoader loader = RenvaZa.getInstance().getCore();

    if (secondsVariable != null && secondsVariable.getState() == VisuVariable.STATE_SENT) {
      loader.removeWatchedVariable(secondsVariable.getName(), secondsVariable);
      secondsVariable.setState(VisuVariable.STATE_UNMODIFIED);
      activeChanged = true;
    }
    if (millisVariable != null && millisVariable.getState() == VisuVariable.STATE_SENT) {
      loader.removeWatchedVariable(millisVariable.getName(), millisVariable);
      millisVariable.setState(VisuVariable.STATE_UNMODIFIED);
      activeChanged = true;
    }

    return activeChanged;
  }

  public Date getTimestamp() {

    // Time variables are resolved on the first call only and marked as type 5.
    if (firstRun) {
      secondsVariable = resolveVariable(7);
      if (secondsVariable != null) secondsVariable.setType(5);

      millisVariable = resolveVariable(8);
      if (millisVariable != null) millisVariable.setType(5);

      firstRun = false;
    }

    // Without a PLC time the alarm takes the current time.
    if (parameters[7] == null)
      return new Date();

    // Slots 7 and 8 hold the seconds and milliseconds that combineDateTime joins into one time.
    long seconds = (long)getDoubleValue(7);
    long millis = (long)getDoubleValue(8);

    return new Date(TextProcessor.combineDateTime(seconds, millis));
  }

  /**
   * A change of state records the level, timestamp and value and registers the alarm; the return
   * is false. An unchanged state returns true only when a watched time variable was released.
   */
  public synchronized boolean setState(int state) {
    int oldState = getStateCode();
    // store updated state and register the alarm
    if (oldState != state) {
      this.level = state;
      setStateCode(state);
      setTime(getTimestamp());
      watchTimeVariables();
      // the value of the change goes with the alarm to its actions
      lastValue = getDoubleValue(0);
      getGroup().register(this);
      return false;
    }
    else {
      if(unwatchTimeVariables()) {
        setTime(getTimestamp());
        return true;
      }
    }

    return false;
  }

  private void removeFromGroup() {
    groupRef.getGroup().removeItem(this);
  }

  public void setParameterSlot(Vector parameter, int slot) {
    parameters[slot] = parameter;
    // Only slot 0 feeds the hash that isSameAs compares.
    if (slot == 0) {
      // hash of the value term
      String valueTerm = "";
      Enumeration enumeration = parameter.elements();
      while (enumeration.hasMoreElements())
        valueTerm += ((Expression)enumeration.nextElement()).toString();
      parameterHash = valueTerm.hashCode();
    }
  }

  // compares the hash of the value term with that of 'otherAlarm'
  public boolean isSameGroup(Alarm otherAlarm) {
    // Equal hashes of the value term count as the same alarm, so hash collisions are also taken as
    // a match.
    if (otherAlarm instanceof AlarmItem)
      return parameterHash == ((AlarmItem)otherAlarm).parameterHash;

    return false;
  }

  public void setAlarmType(int index) {
    super.setType(index);
    // Each group index replaces the rule with a new one.
    this.rule = RuleFactory.create(index);
  }

  public void setGroupName(String name) {
    groupName = name;
  }

  public double getValue(int slot) {
    // Slot 0 returns the value captured at the last state change, not a fresh evaluation.
    if (slot == 0)
      return lastValue;
    return getDoubleValue(slot);
  }

  public double getDoubleValue(int slot) {
    if (parameters[slot] == null)
      return 0;

    Expression expr = VisuAction.evaluate(parameters[slot]);
    if (expr == null)
      return 0;

    Object expressionObj = expr.getObject();
    if (expressionObj != null)
    {
      // Booleans are mapped to 1 and 0; any other object is cast to Number.
      if (expressionObj instanceof Boolean)
        return (((Boolean)expressionObj).booleanValue()) ? 1 : 0;

      return ((Number)expr.getObject()).doubleValue();
    }
    return 0;
  }

  /**
   * resolves the given parameter slot to a local variable
   */
  public VisuVariable resolveVariable(int slot) {
    if (parameters[slot] == null)
      return null;

    Expression expr = VisuAction.evaluate(parameters[slot]);
    if (expr == null)
      return null;

    if (expr instanceof VariableRef) {
      VariableRef varRef = (VariableRef)expr;
      return RenvaZa.getInstance().getCore().findVariable(varRef.getName());
    }
    else
      return null;
  }

  public AlarmGroup getAlarmGroup() {
    AlarmGroup group = RenvaZa.getInstance().getDataManager().getGroups().findGroup(this.groupName);
    if(group == null) {
     group = new AlarmGroup();
     if (RenvaZa.debug)
      System.out.println("AlarmGroup " + this.groupName + " nicht vorhanden. Neue Erstellt!" );
    }
    return group;
  }

  public AlarmGroup getGroup() {
    return groupRef.getGroup();
  }

  public double getNumber(int slot) {
    return getDoubleValue(slot);
  }

  /**
   * An alarm that has come is acknowledged; one that has gone already is then done. The slot 5
   * variable reports the acknowledgement to the PLC.
   */
  public void acknowledge() {
    int currentState = getStateCode();
    if (currentState == FLAG_INTO || currentState == FLAG_OUTOF) {
      setState(FLAG_ACK);
      if (currentState == FLAG_OUTOF)
        setStateCode(STATE_NONE);
      writeAckVariable();
    }
  }

  /**
   * The alarm starts over: if its condition still holds, the next evaluation raises it again. The
   * slot 9 variable reports the reset to the PLC.
   */
  public void reset() {
    if (getStateCode() != STATE_NONE) {
      setState(FLAG_RESET);
      setStateCode(STATE_NONE);
      writeResetVariable();
    }
  }

  public String serialize() {
    String s= super.serialize();
    // Appends the values of slots 0 to 4, each followed by ";".
    for (int i=0; i<5; i++) {
      s += getValue(i)+";";
    }
    return s;
  }

  /**
   * captures the values of any value/limit/dband variables
   * @param map              the current variable values, by name
   * @param variableNames    the names of all processed variables get appended here
   * @param variableValues   the values of all processed variables get appended here
   */
  public void collectValues(Hashtable map, Vector variableNames, Vector variableValues) {
    collectParameter(6, map, variableNames, variableValues);
    // verweist dband auf variable?
    if (hasTextFlag("<DEADBAND"))
      collectParameter(3, map, variableNames, variableValues);
    // verweist limit auf variable?
    if (hasTextFlag("<LIMIT"))
      collectParameter(1, map, variableNames, variableValues);
  }

  private boolean hasTextFlag(String flag) {
    String text = getText();
    if (text != null && text.length() > 0) {
      return text.indexOf(flag) >= 0;
    }
    return false;
  }

  private void collectParameter(int index, Hashtable map, Vector variableNames, Vector variableValues) {
    Vector parameter = parameters[index];
    if (parameter != null) {
      // Only a parameter whose first element is a variable reference is recorded, and only when
      // the map has a value for it.
      Object expr = parameter.elementAt(0);
      if (expr instanceof VariableRef) {
        VariableRef varRef = (VariableRef)expr;
        Object value = map.get(varRef.getName());
        if (value != null) {
          variableValues.addElement(value);
          variableNames.addElement(varRef.getName());
        }
      }
    }
  }
}
