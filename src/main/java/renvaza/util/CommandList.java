/*
 * Holds an ordered list of VisuAction commands that callers add, fetch and remove by index, run in
 * sequence, or copy for another column. The count field is set to the vector's size after each add
 * or remove, and it bounds the index checks in getEntry and removeEntry. While running, execute
 * also watches internal commands. If an unnamed savewatch comes after a receipt definition and
 * before a receipt read, it switches the applet into receipt mode before that command runs.
 */
package renvaza.util;

import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.chart.ColumnSpec;

public class CommandList
{
   
// ---- variables -----------------------------------------------------------------------
   
   private Vector entries = new Vector();
   /**
    * Set to entries.size() by addEntry and removeEntry and copied by copy; the index checks use
    * it, not the vector.
    */
   private int count;

// ---- methods -------------------------------------------------------------------------
 
   public boolean containsInternLogin()
   {
      for(int i=0;i<entries.size();i++)
      {
         VisuAction command = (VisuAction) entries.elementAt(i);
         String name = command.getName();
         // This prefix test is case-sensitive, unlike execute, which lowercases names before
         // testing them.
         if(name.startsWith("INTERN LOGIN")) return true;
      }
      return false;
   }
   
   public Vector getSpecialEntries()
   {
      Vector v = new Vector();
      for(int i=0;i<entries.size();i++)
      {
         VisuAction command = (VisuAction) entries.elementAt(i);
         // Only ASSIGN actions are collected; the returned vector is new but holds references to
         // the same action objects as this list.
         if(command.getType() == VisuAction.ASSIGN)
         {
            v.addElement(command);
         }
      }
      return v;
   }
   
   public boolean hasEntries()
   {
      if(entries.size() > 0) return true;
      else return false;
   }
   
   public int addEntry(VisuAction action)
   {
      entries.addElement(action);
      count = entries.size();
      // Returns the new entry's index: with two entries already stored, the third gets index 2.
      return count-1;
   }
   
   public Object getEntry(int index)
   {
      // An out-of-range index yields null instead of throwing.
      if(index >= 0 && index < count)
      {
         return entries.elementAt(index);
      }
      else return null;
   }
     
   public boolean removeEntry(int index)
   {
      if(index >= 0 && index < count)
      {
         entries.removeElementAt(index);
         count = entries.size();
         return true;
      }
      else return false;
   }
   
   public boolean execute(RenvaZa applet, ColumnSpec column, boolean istouchscreen)
   {
      boolean success = true;
      boolean receiptDefined = false, receiptRead = false;
      VisuAction action;
      for(int i=0;i<entries.size();i++)
      {
         action = (VisuAction) entries.elementAt(i);
         // internal commands (type 4): a savewatch without a name after definereceipt and before readreceipt
         if(action.getType() == VisuAction.INTERN)
         {
            String s = action.getName().toLowerCase();
            if (s.startsWith("intern definereceipt"))
               receiptDefined = true;
            else if (s.startsWith("intern readreceipt"))
               receiptRead = true;
            else if (s.startsWith("intern savewatch"))
            {
               // "intern savewatch" is 16 characters, so this is the text after the command word;
               // when blank, no name was given and receipt mode is set before the action itself
               // executes.
               if (s.substring(16, s.length()).trim().length() <= 0 && receiptDefined && !receiptRead)
                  applet.setReceiptMode(1);
            }
         }      
         // The action is evaluated first so a failed earlier action never skips later ones; the
         // result is true only if every action returned true.
         success = action.execute(applet, column, istouchscreen) && success;
      }
      return success;
   }
   
   public Object copy(ColumnSpec column)
   {
      CommandList l = new CommandList();
      for(int i=0;i<entries.size();i++)
      {
         l.entries.addElement(((VisuAction) entries.elementAt(i)).copy(column));
      }
      // count is set directly because the loop fills entries without going through addEntry.
      l.count = this.count;
      return l;
   }

} // end class
