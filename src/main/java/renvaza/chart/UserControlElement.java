/*
 * Embeds an AWT component, created by class name through Beans.instantiate, in the RenvaZa panel
 * and keeps its placement in line with the element's bounds. At most once per monitor timeout, a
 * draw reads a method string and a parameter string from variables named by attributes. If the
 * optional condition holds, it passes both strings by reflection to a public invokeBeanMethods
 * method on the component. A non-empty string result is queued as a write to the parameter
 * variable. Hiding the element removes the component from the panel, and a later visible draw adds
 * it back.
 */
package renvaza.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.Beans;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.VisuVariable;
import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;
import renvaza.util.StringUtil;
import renvaza.util.VisuAction;
import renvaza.util.XYConstraints;

public class UserControlElement extends BoundedWidget
{
  /**
   * className names the component class; methodName, paramName and condName are keys into
   * variables, not the values themselves.
   */
  private String       className,methodName,paramName,condName;
  private int          controlType;
  private boolean      active = true;
  private Component          control = null;

  private Rectangle          lastBounds = new Rectangle(0,0,0,0);

  /**
   * Time in milliseconds of the last invocation attempt, used to throttle calls.
   */
  private long  lastInvokeTime = 0;

public UserControlElement(DrawContext pContext)
{
  super(pContext);
}


@Override
public void          applyAttribute(String key, String value)
{
  if (key.trim().equals("usercontrol-id"))
  {
    className = value;
    try 
    {
    // Creation errors are swallowed and leave control null, so drawElement tries again. Here the
    // component is placed with the unscaled clip bounds.
    control = (Component) Beans.instantiate(RenvaZa.getInstance().getClass().getClassLoader(),
                                            className);
    if (control != null)
      RenvaZa.getInstance().addComponent(control,new XYConstraints(getClipBounds()));
    }
    catch (Exception e) {};
  }
  else if (key.trim().equals("usercontrol-type"))
  {
    controlType = (new Integer(value)).intValue();
  }
  else if (key.trim().equals("usercontrol-method-call"))
  {
    methodName = value;
  }
  else if (key.trim().equals("usercontrol-method-param"))
  {
    paramName = value;
  }
  else if (key.trim().equals("usercontrol-method-cond"))
  {
    condName = value;
  }
  else 
    super.applyAttribute(key, value);
}

@Override
public void          drawElement(Graphics g, VisuLoader loader, GroupElement offsets, Rectangle[] invalidRects)
{
  // check if the element is in update area
  if (!intersectsAny(invalidRects,getSelectionBounds()))
    return;

  if (offsets == null) updateAppearance(loader);
  if (visible)
  {
    if (offsets == null)
      computeBounds();
    else
      applyOffset(offsets);
    // Registration is checked by identity against the panel's current components, so a component
    // removed while hidden is found missing and added again below.
    boolean isRegistered = false;
    if (control != null)
    {
      // if already registered, dont do it again
      RenvaZa vua = RenvaZa.getInstance();
      for (int i=0;i<vua.getComponentCount();i++)
        if (vua.getComponent(i) == control)
        isRegistered = true;
    }
    long elapsed = System.currentTimeMillis() - lastInvokeTime;
    int  timeOut = RenvaZa.getInstance().getCore().getMonitorTimeout();

    // Example: with a timeout of 500 and a last call at 1000 ms, a draw at 1400 skips the call and
    // one at 1501 makes it.
    if (control != null && elapsed > timeOut)
    {
      String methodValue = "";
      String paramValue = "";
      String argValue = "";
      VisuVariable param = null;
      // Set before any call, so a failing call is still throttled.
      lastInvokeTime = System.currentTimeMillis();
      // obtain data from the input variables
      if (methodName != null)
      {
        // The first item of the bound variable list names a core variable; a leading dot is
        // stripped and the name lowercased before lookup.
        String method = VisuAction.firstItemName((Vector)variables.get(methodName));

        if (method.startsWith(".")) method = method.substring(1);
        // The variable's value is the method name passed on; an empty value or an unknown
        // variable means no call.
        VisuVariable methodVar = RenvaZa.getInstance().getCore().findVariable(method.toLowerCase());
        if (methodVar != null) methodValue = methodVar.getValue();

      }
      if (paramName != null)
      {
        String paramVarName = VisuAction.firstItemName((Vector)variables.get(paramName));

        if (paramVarName.startsWith(".")) paramVarName = paramVarName.substring(1);
        param = RenvaZa.getInstance().getCore().findVariable(paramVarName.toLowerCase());

        // Without a param attribute or a matching variable, an empty string is passed and no
        // result is written back.
        if (param != null) paramValue = param.getValue();
      }
      boolean passedCond = true;
      if (condName != null)
      {
        passedCond = getBooleanValue(condName);
      }

      // call the Applet interface, input and output variable value is passed in a string,
      // if Applet return a value, then the output variable is changed
      if (passedCond && methodValue.length()>0)
      {
        Class cl = control.getClass();
        cl.getName();
        Method[] mths = cl.getMethods();
        // Every public method with this name, inherited ones included, is invoked with the two
        // strings.
        for (int i=0;i<mths.length;i++)
        {
          if (mths[i].getName().equals("invokeBeanMethods"))
          {
            try 
            {
              Object[] args= {methodValue,paramValue};
              argValue = (String)mths[i].invoke(control,args);
              // Only a non-empty result with a known parameter variable is written; a null or
              // empty result leaves the variable alone.
              if (argValue != null && argValue.length()>0 && param != null)
              {
                 RenvaZa.getInstance().getCore().enqueueWrite(param.getName(),argValue,false,false);
              }
            }
            catch (IllegalAccessException iae)
            {
              System.out.println(iae);
            }
            catch (InvocationTargetException ite)
            {
              System.out.println(ite);
            }
          }
        }

      }
    }

    // register the component if needed and keep its bounds in sync
    Rectangle rect = getClipBounds().getBounds();
    if (isRegistered==false && className != null && className.length()>0)
    {
      try 
      {
        // control can still be null here when creation in applyAttribute failed; errors are again
        // swallowed.
        if (control == null)
        control = (Component) Beans.instantiate(RenvaZa.getInstance().getClass().getClassLoader(),
                                                className);
        if (control != null)
        {
          Rectangle r = scaleRect(rect.x,rect.y,rect.width,rect.height);
          RenvaZa.getInstance().addComponent(control,new XYConstraints(r));
        }
      }
      catch (Exception e) {};
    }
    // Any change from lastBounds removes and re-adds the component with constraints scaled to the
    // screen. This includes the first draw while lastBounds is still all zero.
    if(!StringUtil.rectsEqual(lastBounds, rect) && control != null)
    {
      RenvaZa.getInstance().remove(control);
      Rectangle r = scaleRect(rect.x,rect.y,rect.width,rect.height);
      RenvaZa.getInstance().addComponent(control,new XYConstraints(r));
      StringUtil.copyRect(lastBounds,rect);
    }
  }
  else // invisible, remove componenet from panel
  {
    RenvaZa.getInstance().remove(control);
  }
  onUpdate();
}

// forwards a key event to the control if it listens for keys: 0 = pressed, 1 = released, otherwise typed
public void dispatchKey(KeyEvent ke, int type)
{
  // Controls that don't implement KeyListener ignore the event.
  if (control instanceof KeyListener)
  {
    KeyListener il = (KeyListener) control;
    if (type == 0) il.keyPressed(ke);
    else if (type == 1) il.keyReleased(ke);
    else il.keyTyped(ke);
  }
}


@Override
public Object clone()
{
  // control is left null, so the clone creates its own component on its first draw, and the empty
  // lastBounds makes that draw place it.
  UserControlElement uce = new UserControlElement(null);

  uce.className = className;
  uce.controlType = controlType;
  uce.methodName = methodName;
  uce.paramName = paramName;
  uce.condName = condName;
  uce.control = null;

  uce.lastBounds = new Rectangle(0,0,0,0);

  copyTo(uce);
  copyTo((ColumnSpec)uce);
  return uce;
}

  @Override
  public boolean hitTest(int x,int y)
  {
    // Never reports a hit, whatever the position or visibility.
    return false;
  }

}
