/*
 * Shows an open or save panel that lists the watchlist names from RenvaZa's message list, laid out
 * in 400 by 250 design coordinates. A font string from RenvaZa, parsed into static fields,
 * replaces the default fonts. Above size 15 it also moves and enlarges the top row and the list,
 * and paintContent applies the same shift. Cancel closes at once, while OK and Delete go through
 * DialogHandler, which may first open a confirmation dialog and finish the action in onValue.
 * pendingDelete tells onValue whether the answer belongs to a delete or an overwrite question.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.RenvaZa;

/** 
 * This class implements a dialog that lets the user select a file to open or save.
 */

public class FileChooserDialog extends VisuPanel {
  List fileList = new List();
  Choice typeChoice = new Choice();
  Label typeLabel = new Label();
  TextField nameField = new TextField();
  Label nameLabel = new Label();
  Button okButton = new Button();
  Button cancelButton = new Button();
  Button deleteButton = new Button();
  Label titleLabel = new Label();
  Label actionLabel = new Label();
  private Vector watchlistNames;
  /**
   * Being static, dialogFont and fontSize are set by the first dialog with a non-empty font
   * string, and later strings are not parsed.
   */
  private static Font dialogFont = null;
  private static int fontSize = 0;
  private boolean pendingDelete = false;
  DialogHandler handler = new DialogHandler();

  public FileChooserDialog(Layout parent, RenvaZa visu_, int mode_) {
    super(parent, visu_, mode_, 0);
    watchlistNames = visu_.getMessageList();
    pendingDelete = false;
    layout(new Rectangle(1, 1, 398, 248), new Rectangle(0, 0, 400, 250));
    
    String font = RenvaZa.getInstance().getFileOpenSaveDialogFont();
    // If the settings string is empty, dialogFont stays null and the default fonts and layout are
    // used.
    if (dialogFont == null && font.length() > 0) {
      parseFontSettings(font);
    }
    
    if (mode_ == 6) 
      actionLabel.setText("Save");
    else 
      actionLabel.setText("Open");
    typeLabel.setText("Type:");
    
    int detailTitleFontSize = 14;
    // Below full scale the 14-point title size shrinks with the scale, e.g. 0.5 gives (int)(7 +
    // 0.5) = 7. These two labels are excluded from the later font scaling.
    if (getScale() < 1)
      detailTitleFontSize = (int)(detailTitleFontSize*getScale()+0.5);
    titleLabel.setFont(new Font("Dialog", Font.BOLD, detailTitleFontSize));
    titleLabel.setText("WebServer base directory");
    
    actionLabel.setFont(new Font("Dialog", Font.BOLD, detailTitleFontSize));
    if (dialogFont != null) {
      actionLabel.setFont(dialogFont);
      fileList.setFont(dialogFont);
      okButton.setFont(dialogFont);
      cancelButton.setFont(dialogFont);
      deleteButton.setFont(dialogFont);
    }
    nameField.setText("");
    nameField.addMouseListener(new TooltipListener("Filename"));
    nameLabel.setText("Name:");
    okButton.setLabel("OK");
    okButton.addActionListener(handler);
    deleteButton.setLabel("Delete");
    deleteButton.addActionListener(handler);
    cancelButton.setLabel("Cancel");
    cancelButton.addActionListener(
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          renvaZa.closeDialog(elementId, false, nameField.getText());
        }
      }
    );
    for (int i = 0; i < watchlistNames.size(); i++) {
      fileList.add((String)watchlistNames.elementAt(i));    
    }
    fileList.addItemListener(
      new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          if (e.getStateChange() == ItemEvent.SELECTED)
            nameField.setText(fileList.getSelectedItem()); 
        }
      }
    );
    fileList.addKeyListener(handler);
	if ( (dialogFont != null) && (fontSize > 20) ) 
      typeChoice.addItem("(*.wtc)");
    else
      typeChoice.addItem("Watchlist(*.wtc)");
    if ( (dialogFont != null) && (fontSize > 15) ) {  // Font size is bigger than default --> resize components
      // E.g. fontSize 19 gives deltaFont 4: Cancel moves to x 341, OK to 288 and Delete to 239,
      // each 51 wide and 28 high. The list starts at y 67 with height 146, so its bottom edge
      // stays at 213.
      int deltaFont = fontSize - 15;
	  add(actionLabel, createDefaultElement(10, 8, 130, 20+deltaFont));
      add(cancelButton, createDefaultElement(347-deltaFont-2, 7, 47+deltaFont, 24+deltaFont));
      add(okButton, createDefaultElement(298-deltaFont*2-2, 7, 47+deltaFont, 24+deltaFont));
      add(deleteButton, createDefaultElement(249-deltaFont*2-2, 7, 47+deltaFont, 24+deltaFont));
      add(titleLabel, createDefaultElement(27, 38+deltaFont, 361, 20));
      add(fileList, createDefaultElement(5, 63+deltaFont, 388, 150-deltaFont));
    }
    else {
	  add(actionLabel, createDefaultElement(10, 6, 130, 20));
      add(cancelButton, createDefaultElement(347, 7, 45, 24));
      add(okButton, createDefaultElement(298, 7, 45, 24));
      add(deleteButton, createDefaultElement(249, 7, 45, 24));
      add(titleLabel, createDefaultElement(27, 38, 361, 20));
      add(fileList, createDefaultElement(5, 63, 388, 150));
    }
    add(typeChoice, createDefaultElement(242, 219, 150, 26));
    add(typeLabel, createDefaultElement(202, 219, 35, 25));
    add(nameField, createDefaultElement(55, 222, 130, 20));
    add(nameLabel, createDefaultElement(6, 222, 44, 20));
    initCanvas();
    
    if (getScale() < 1) {
      // validateTree must run under the AWT tree lock. The components are laid out before
      // ComponentRegistry rescales their fonts.
      synchronized (this.getTreeLock()) {
        validateTree();
      }
      ComponentRegistry.scaleFontsExcept(this, new Component[] {titleLabel, actionLabel});
    }
    addKeyListener(handler);
  }
  
  /**
   * Reads "|"-separated fields: family, size, weight, an ignored fourth field, then italic. E.g.
   * "Verdana|18|700|x|true" gives bold italic 18-point Verdana. Missing fields keep Arial, 11 and
   * plain, and a non-numeric size or weight throws NumberFormatException.
   */
  protected void parseFontSettings(String fontSettings) {
    String family = "Arial";  // default fallbacks
    fontSize = 11;
    int weight = 0;
    boolean italic = false;
    
    if (fontSettings.length() > 0) {
      StringTokenizer tokenizer = new StringTokenizer(fontSettings, "|", false);
      int counter = 0;
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        switch (counter) {
          case 0: family = token; break;
          case 1: fontSize = new Integer(token).intValue(); break;
          case 2: weight = new Integer(token).intValue(); break;
          case 4: italic = new Boolean(token).booleanValue(); break;
          default: break;
        }
        counter++;
      }
    }
    
    int fontStyle = Font.PLAIN;
    // Only a weight of exactly 700 gives bold; 600 or 800 stay plain.
    if (weight == 700)
      fontStyle |= Font.BOLD;
    if (italic) 
      fontStyle |= Font.ITALIC;    // ignore other styles
    // fallback size
    if (fontSize == 0)
	  fontSize = 11;
    dialogFont = new Font(family, fontStyle, fontSize);
  }

  @Override
  protected void paintContent(Graphics g) {
	if ( (dialogFont != null) && (fontSize > 15) ) {  // Font size is bigger than default --> resize components
      int deltaFont = fontSize - 15;
      // With the larger font the title bar grows by deltaFont, and the icon is drawn deltaFont
      // lower at coordinates passed straight to drawImage.
      Rectangle topR = toScreenNoOffset(new Rectangle(3, 3, 394, 30+deltaFont));  //title bar
      drawBorder(g, topR, BORDER_SUNKEN);
      Rectangle iconR = toScreenNoOffset(new Rectangle(5, 40, 15, 15)); 
      g.drawImage(icon, 5, 40+deltaFont, 15, 15, renvaZa); 
	}
	else {
      Rectangle topR = toScreenNoOffset(new Rectangle(3, 3, 394, 30));  //title bar
      drawBorder(g, topR, BORDER_SUNKEN);
      Rectangle iconR = toScreenNoOffset(new Rectangle(5, 40, 15, 15)); 
      g.drawImage(icon, iconR.x, iconR.y, iconR.width, iconR.height, renvaZa); 
	}
  }

  @Override
  protected Dimension getDefaultSize() {
    return new Dimension(400, 250);
  }

  /**
   * Serves OK, Delete, the Delete key and the confirmation answer, passing itself in the
   * showDialog parameters as the listener for that answer.
   */
  class DialogHandler implements ActionListener, Listener, KeyListener {
    Listener callback;
    
    public void actionPerformed(ActionEvent e) {
        // An AWT button's default action command is its label, so the Delete button takes this
        // branch and OK falls through. Both a selected entry and a non-empty name are needed.
        if (e.getActionCommand().startsWith("Delete")) {
          if (fileList.getSelectedItem() == null || nameField.getText().length() <= 0) {
            return;
          }
          //Setup and show message dialog for choice
          Vector params = new Vector();
          params.addElement(new String("Message"));
          Vector message = new Vector();
          message.addElement(new String("Do you really want to delete "));
          message.addElement(new String("the file '"+nameField.getText() +"'?"));
          message.addElement(new String(""));
          params.addElement(message);
          params.addElement(this);
          renvaZa.showDialog(8, params);
          pendingDelete = true;
          return;
        }
    	
        boolean proceed = true;
        // When elementId is 6, a name exactly equal to an existing entry (case-sensitive) triggers
        // the overwrite question and leaves the dialog open.
        if (elementId == 6) {
          //Check if File already exists before proceeding
          String name = nameField.getText();
          String[] names = fileList.getItems();
          boolean noOverwriteConflicts = true;
          for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i]))
              noOverwriteConflicts = false;
          }
          if (!noOverwriteConflicts) {
            //Setup and show message dialog for choice
            Vector params = new Vector();
            params.addElement(new String("Message"));
            Vector message = new Vector();
            message.addElement(new String("The file already exists."));
            message.addElement(new String("Do you want to overwrite it?"));
            message.addElement(new String(""));
            params.addElement(message);
            params.addElement(this);
            renvaZa.showDialog(8, params);
            proceed = false;
          }
        }
        
        String fileName = nameField.getText();
        if (proceed) {
          // With an empty name field, OK closes the dialog with false.
          renvaZa.closeDialog(elementId, fileName != null && fileName.length() > 0, fileName);
        }
    }

    public void onValue(int result) {   //code executed after the message dialog returns
      if (pendingDelete) {
        pendingDelete = false;
  	    // On a positive answer, the watchlist named in the field is deleted and the selected list
  	    // entry is removed; the field text and the selection are used separately.
  	    if (result > 0) {
          //Delete watchlist
          renvaZa.deleteWatchlist(nameField.getText());
          //Delete from the list
          fileList.remove( fileList.getSelectedItem() );
          nameField.setText("");
        }
        return;
      }  
  	
      // Any other positive answer confirms the overwrite, so the dialog closes with true and the
      // typed name.
      if (result > 0) {
        String fileName = nameField.getText();
        renvaZa.closeDialog(elementId, true, fileName);
      }
    }
    
    public void keyPressed(KeyEvent e) {
      // The Delete key, on the list or the panel, asks the same question as the Delete button.
      if (e.getKeyChar() == KeyEvent.VK_DELETE) {   //delete watchlist
        if (fileList.getSelectedItem() == null || nameField.getText().length() <= 0) {
          return;
        }
        //Setup and show message dialog for choice
        Vector params = new Vector();
        params.addElement(new String("Message"));
        Vector message = new Vector();
        message.addElement(new String("Do you really want to delete "));
        message.addElement(new String("the file '"+nameField.getText() +"'?"));
        message.addElement(new String(""));
        params.addElement(message);
        params.addElement(this);
        renvaZa.showDialog(8, params);
        pendingDelete = true;
      }
    }
    public void keyReleased(KeyEvent e) { 
    }
    public void keyTyped(KeyEvent e)  {
    }
  }
}
