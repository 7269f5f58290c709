/*
 * Holds one binding's modifier mask, key code, action number and expression vector, each set after
 * construction; expr stays null until setExpr, and getParsed always returns the one CommandList
 * made in the constructor, which no setter replaces.
 */
package renvaza.util;

import java.util.Vector;

/**
 * This class models a key binding.
 */

public class KeyBinding {
  private int modifiers;
  private int key;
  private int action;
  private Vector expr;
  private CommandList parsed;
  
  public KeyBinding() {
    parsed = new CommandList();
  }
  
  public int getModifiers() {
    return modifiers;
  }
  
  public void setModifiers(int modifiers_) {
    modifiers = modifiers_;
  }
    
  public int getKey() {
    return key;
  }
  
  public void setKey(int key_) {
    key = key_;
  }
  
  public int getAction() {
    return action;
  }
  
  public void setAction(int action_) {
    action = action_;
  }
  
  public Vector getExpr() {
    return expr;
  }
  
  public void setExpr(Vector expr_) {
    expr = expr_;
  }
  
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("Modifiers:"+modifiers);
    buf.append(" Key:"+key);
    buf.append(" Action:"+action);
    buf.append(" Expr:"+expr);
    return buf.toString();
  }
  
  public CommandList getParsed() {
    return parsed;
  }
  
}
