/*
 * Edits one variable's value. The VisuVariable validates the text, convert reshapes it by type,
 * RenvaZa closes all editors, and the value is queued as a write to the core. Key presses and
 * releases both lead into handleKey, and the busy flag keeps a commit from being re-entered while
 * one runs. initialPending stays true until the first key press reaches the area.
 */
package renvaza.util;

import java.awt.TextArea;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import renvaza.VisuVariable;
import renvaza.RenvaZa;

/**
 * A text area that commits its contents when Enter (without Ctrl) or Escape is pressed.
 */

public class CommitTextArea extends TextArea implements KeyListener {
  private int initialLength;
  private boolean initialPending;  
  private String initialText;
  private ValueScaling filter;
  private String format;
  private String unit;
  private VisuVariable processor;
  private RenvaZa visu;
  private String varName;
  private boolean busy;
  
  public CommitTextArea(String text, int numLines, boolean allowEdit, RenvaZa visu_, String varName_, String format_, String unit_, VisuVariable processor_, ValueScaling filter_) {
    super(text);
    initialLength = 0;
    initialPending = false;
    initialText = text;
    initialLength = text.length();
    initialPending = true;
    visu = visu_;
    varName = varName_;
    format = format_;
    unit = unit_;
    processor = processor_;
    filter = filter_;
    busy = false;

    addKeyListener(this);
  }
  
  public synchronized void setText(String text) { 
    super.setText(text);
  }
  
  public void  keyPressed(KeyEvent e) {
    if (initialPending)
      initialPending = false;

    if (!busy) { 
      busy = true;
      handleKey(e);
      busy = false;
    }
  } 
  
  public void  keyReleased(KeyEvent e) {
    // No press has reached this area yet, so the initial text is put back and fully selected; the
    // next typed character replaces it.
    if (initialPending) {
      super.setText(initialText);
      setCaretPosition(initialText.length());
      selectAll();
      return;
    }

    if (initialPending && getText().length() > initialLength) {
      setText(getText().substring(0, initialLength));
      setCaretPosition(initialLength);
      initialPending = false;
    }

    char c = e.getKeyChar();
    // Enter and Escape are also handled on release, with the same busy check as keyPressed.
    if ((c == '\n' || c == '\u001B') && !busy) {  //handle ESC as newline
      busy = true;
      handleKey(e);
      busy = false;
    }
  } 

  public void  keyTyped(KeyEvent e)  {
  }
  
  private void handleKey(KeyEvent e) {

    char c = e.getKeyChar();
    // ctrl is true only when Ctrl is the sole modifier, so Ctrl+Enter is passed on to the text
    // area while Ctrl+Shift+Enter still commits.
    boolean ctrl = (e.getModifiers() == KeyEvent.CTRL_MASK);
    if (c == '\n' && !ctrl || c == '\u001B') {  //handle ESC as newline
      String txt = getText(); 

      // Invalid text is not sent; the key goes on to the text area and editing continues.
      if (!processor.validate(txt, format, unit, null, RenvaZa.isUseCustomFormats())) { 
        super.processKeyEvent(e);
        return;
      }
      
      txt = convert(txt);
      visu.closeEditors();
      // A null from convert still closes the editors but sends nothing.
      if (txt != null) {
        sendValue(txt);
      }
    }
    else {
      super.processKeyEvent(e);
    }
  } 
  
  /**
   * Sends the text as handleKey does on Enter; an invalid entry is only kept.
   */
  public void commit() {  
    String txt = getText();
    
    if (!processor.validate(txt, format, unit, null, RenvaZa.isUseCustomFormats()))  
      return;
    
    txt = convert(txt);
    
    visu.closeEditors();
    
    if (txt != null) {
      sendValue(txt);
    }
  }

  /**
   * Converts the entered text into the form sent: an enumeration's key, date, time and duration
   * text (first from its custom format when custom formats are on) as the variable parses it,
   * and booleans as 1 or 0.
   */
  private String convert(String txt) {
    if (processor.getType() == 10) {
      txt = processor.findEnumKey(txt);
    } 
    else if (processor.getType() == 18) {
      if (RenvaZa.isUseCustomFormats()) 
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getDateFormat(), processor.getType());
      txt = processor.parseDate(txt);
    }
    else if (processor.getType() == 19) {
      if (RenvaZa.isUseCustomFormats()) 
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getTimeFormat(), processor.getType());
      txt = processor.parseTimeOfDay(txt);
    }
    else if (processor.getType() == 20) {
      if (RenvaZa.isUseCustomFormats()) 
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getDateTimeFormat(), processor.getType());
      txt = processor.parseDateTime(txt);
    }
    else if (processor.getType() == 7) {
      if (RenvaZa.isUseCustomFormats()) 
        txt = TextProcessor.parseWithPattern(txt, RenvaZa.getTimeFormat(), processor.getType());
      txt = processor.parseDuration(txt);
    }
    //special treatment for booleans: send 1 or 0 instead of string
    else if (processor.getType() == 0) {
      // Only the exact text "true" gives 1; "TRUE", "yes" or anything else gives 0.
      if (txt.equals("true"))
        txt = "1";
      else
        txt = "0";
    }
    return txt;
  }

  private void sendValue(String value) {
    // Type 8 values are written as they are. Other numeric types first lose their scaling through
    // filter.toRaw, but only when a filter with scaling is set.
    if (processor.getType() == 8) {
      visu.getCore().enqueueWrite(varName, value, false, true);
    }
    else {
      if (filter != null && value != null && filter.hasScaling() && filter.isNumericType(processor.getType())) {
        value = filter.toRaw(value);  //undo scaling on value
      }
      visu.getCore().enqueueWrite(varName, value, false, true);
    }
  }
}
