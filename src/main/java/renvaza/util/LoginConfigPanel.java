/*
 * A dialog panel for editing a list of login users, each held as a Vector of five strings:
 * username, password, start visualization, user ID and user level. Prev and Next move currentIndex
 * through the shared entries vector and offer a blank unsaved entry (newEntry) beyond either end.
 * Save validates the fields and either inserts that blank entry at currentIndex or overwrites the
 * current entry in place. Navigation and Close are refused while hasUnsavedChanges reports edits,
 * judged from the changed flag set by any typed key and a comparison of the fields with the stored
 * entry. Close turns all entries into XML, queues them for sending (scrambled when the core
 * supports encryption) and closes the dialog.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.lang.ScrambleCipher;

public class LoginConfigPanel extends VisuPanel
{

// ---- inner class ---------------------------------------------------------------------

   class KeyChangeListener implements KeyListener
   {
      public void keyPressed(KeyEvent keyevent)  {}

      public void keyReleased(KeyEvent keyevent) {}

      /**
       * Any typed key marks the form dirty, even one that leaves the text as it was; button
       * handlers clear the flag after loading, clearing, resetting or saving.
       */
      public void keyTyped(KeyEvent keyevent)
      {
         changed = true;
      }
   }

// ---- variables -----------------------------------------------------------------------

   Color headerColor = new Color(42,70,133);

   private Layout layoutHelper = new Layout();

   private  Button prevButton    = new Button();
   private  Button nextButton    = new Button();
   private  Button addButton     = new Button();
   private  Button removeButton  = new Button();
   private  Button saveButton    = new Button();
   private  Button resetButton   = new Button();
   private  Button closeButton   = new Button();

   private Label  usernameLabel     = new Label();
   private Label  oldPasswordLabel  = new Label();
   private Label  newPasswordLabel  = new Label();
   private Label  acknowledgeLabel  = new Label();
   private Label  startVisuLabel    = new Label();
   private Label  userIdLabel       = new Label();
   private Label  userLevelLabel    = new Label();

   private TextField userNameField;
   private TextField passwordField;
   private TextField newPasswordField;
   private TextField acknowledgeField;
   private TextField startVisuField;
   private TextField userIdField;
   private TextField userLevelField;

   /**
    * Drawn into the header bar by paintContent.
    */
   private String title;

   /**
    * Index into entries of the entry shown; while newEntry is set, it is instead the position
    * where Save will insert.
    */
   private int currentIndex;

   /**
    * entries is the caller's vector and is edited in place; currentEntry is the stored entry last
    * loaded or compared; newEntry is non-null while the form shows an entry not yet stored in
    * entries.
    */
   private Vector entries, currentEntry, newEntry;
   /**
    * Set by keyTyped; cleared after the form is loaded, cleared, reset or successfully saved.
    */
   private boolean changed = false;

   private Label messageLabel = new Label();

   /**
    * validateEntry returns 1 on success and one of these negative codes otherwise.
    */
   private final static int PASSWORD_MISMATCH_CODE = -1;
   private final static int INVALID_ENTRY_CODE = -2;
   private final static int UNUSED_ERROR_CODE  = -3;

   private final static String PASSWORD_MISMATCH_MESSAGE = "The new password and the acknowledge password does not match!";
   private final static String INVALID_ENTRY_MESSAGE = "Each entry must have a correct value.";
   private final static String UNSAVED_CHANGES_MESSAGE = "Some entry settings have changed. Please save or reset changes.";

   boolean ready = true;

   KeyChangeListener keyListener = new KeyChangeListener();

// ---- constructor ---------------------------------------------------------------------

   public LoginConfigPanel(Layout layout, RenvaZa visu, int id, Vector entries)
   {
      super(layout, visu, id, 0);

      layout(new Rectangle(1, 1, 398, 281),
          new Rectangle(0, 0, 400, 283));

      title = "Login configuration";
      messageLabel.setText("");

      ready = true;

      currentIndex = 0;
      this.entries = entries;

      usernameLabel.setText("Username:");
      oldPasswordLabel.setText("Old password:");
      newPasswordLabel.setText("New password:");
      acknowledgeLabel.setText("Acknowledge password:");
      startVisuLabel.setText("Start visualization:");
      userIdLabel.setText("User ID:");
      userLevelLabel.setText("User level:");

      userNameField = new TextField(40);
      userNameField.addKeyListener(keyListener);
      userNameField.addMouseListener(new TooltipListener("Username"));

      passwordField = new TextField(40);
      passwordField.addKeyListener(keyListener);
      passwordField.setEchoChar('*');
      passwordField.addMouseListener(new TooltipListener("Password", true));

      newPasswordField = new TextField(40);
      newPasswordField.addKeyListener(keyListener);
      newPasswordField.setEchoChar('*');
      newPasswordField.addMouseListener(new TooltipListener("New password", true));

      acknowledgeField = new TextField(40);
      acknowledgeField.addKeyListener(keyListener);
      acknowledgeField.setEchoChar('*');
      acknowledgeField.addMouseListener(new TooltipListener("Acknowledge password", true));

      startVisuField = new TextField(40);
      startVisuField.addKeyListener(keyListener);
      startVisuField.addMouseListener(new TooltipListener("Start visualization"));

      userIdField = new TextField(40);
      userIdField.addKeyListener(keyListener);
      userIdField.addMouseListener(new TooltipListener("User ID"));

      userLevelField = new TextField(40);
      userLevelField.addKeyListener(keyListener);
      userLevelField.addMouseListener(new TooltipListener("User level"));

      // With no stored users the form opens on a blank new entry; otherwise it shows entry 0.
      if(this.entries.size() == 0)
      {
         newEntry = new Vector();
         clearFields();
      }
      else loadEntry();

      prevButton.setLabel("Prev");

      prevButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            // Unsaved edits block navigation; the handler only shows a message.
            if(hasUnsavedChanges()) messageLabel.setText(UNSAVED_CHANGES_MESSAGE);
            else
            {
               // Stepping back from index 0 offers a blank entry and keeps currentIndex at 0, so
               // Save would insert the new user at the front.
               if(currentIndex > 0)
               {
                  currentIndex--;
                  loadEntry();
                  newEntry = null;
               }
               else
               {
                  newEntry = new Vector();
                  clearFields();
               }
               changed = false;
            }
         }
      });

      nextButton.setLabel("Next");
      nextButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            if(hasUnsavedChanges()) messageLabel.setText(UNSAVED_CHANGES_MESSAGE);
            else
            {
               // At the last entry Next offers a blank entry with currentIndex unchanged. Save
               // then inserts it at that index: with three users at index 2, the new user lands at
               // 2 and the former third moves to 3.
               if(currentIndex < entries.size()-1)
               {
                  currentIndex++;
                  loadEntry();
                  newEntry = null;
               }
               else
               {
                  newEntry = new Vector();
                  clearFields();
               }
               changed = false;
            }
         }
      });

      addButton.setLabel("Add");
      addButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            // Add skips the unsaved-changes check, discarding any pending edits, and starts a
            // blank entry.
            newEntry = new Vector();
            clearFields();
            changed = false;
         }
      });

      removeButton.setLabel("Remove");
      removeButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            // Removes the stored entry at currentIndex and then shows its predecessor, the entry
            // that moved into index 0, or a blank entry when none remain.
            entries.removeElementAt(currentIndex);
            newEntry = null;

            if(currentIndex > 0)
            {
               currentIndex--;
               loadEntry();
            }
            else
            {
               if(entries.size() == 0)
               {
                  newEntry = new Vector();
                  clearFields();
               }
               else loadEntry();
            }
            changed = false;
         }
      });

      saveButton.setLabel("Save");
      saveButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            // Only a positive result means the fields passed validation.
            int i = validateEntry();
            if(i > 0)
            {
               if(newEntry != null)
               {
                  newEntry.addElement(new String(userNameField.getText()));
                  // An empty new-password field keeps the old-password field's text, so the stored
                  // password changes only when a new one is typed.
                  if(newPasswordField.getText().length() == 0) newEntry.addElement(new String(passwordField.getText()));
                  else newEntry.addElement(new String(newPasswordField.getText()));
                  newEntry.addElement(new String(startVisuField.getText()));
                  newEntry.addElement(new String(userIdField.getText()));
                  newEntry.addElement(new String(userLevelField.getText()));
                  // Inserting at currentIndex shifts the entry previously there up by one and
                  // leaves currentIndex pointing at the saved user.
                  entries.insertElementAt(newEntry, currentIndex);
                  newEntry = null;
               }
               else
               {
                  // The existing inner vector is cleared and refilled in the same five-slot order
                  // that loadEntry, hasUnsavedChanges and writeConfig read by position.
                  currentEntry = (Vector) entries.elementAt(currentIndex);
                  currentEntry.removeAllElements();
                  currentEntry.addElement(new String(userNameField.getText()));
                  if(newPasswordField.getText().length() == 0) currentEntry.addElement(new String(passwordField.getText()));
                  else currentEntry.addElement(new String(newPasswordField.getText()));
                  currentEntry.addElement(new String(startVisuField.getText()));
                  currentEntry.addElement(new String(userIdField.getText()));
                  currentEntry.addElement(new String(userLevelField.getText()));
               }
               messageLabel.setText("");
               changed = false;
            }
            else if(i == PASSWORD_MISMATCH_CODE) messageLabel.setText(PASSWORD_MISMATCH_MESSAGE);
            else messageLabel.setText(INVALID_ENTRY_MESSAGE);
         }
      });

      resetButton.setLabel("Reset");
      resetButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            // Reset restores the stored values, or blanks the form when a new entry is being
            // edited.
            resetEntry();
            changed = false;
         }
      });

      closeButton.setLabel("Close");
      closeButton.addActionListener(new ActionListener()
      {
         public void actionPerformed(ActionEvent actionevent)
         {
            if(hasUnsavedChanges()) messageLabel.setText(UNSAVED_CHANGES_MESSAGE);
            else
            {
               // The config is written on every Close without pending edits, even if nothing was
               // changed.
               writeConfig();
               renvaZa.closeDialog(LoginConfigPanel.this.elementId, false, null);
            }
         }
      });

      // Buttons form a column at x 320, spaced 30 units apart; each label at x 10 and its field at
      // x 180 share one row y.
      add(prevButton, createDefaultElement(320, 35, 60, 20));
      add(nextButton, createDefaultElement(320, 65, 60, 20));
      add(addButton, createDefaultElement(320, 95, 60, 20));
      add(removeButton, createDefaultElement(320, 125, 60, 20));
      add(saveButton, createDefaultElement(320, 155, 60, 20));
      add(resetButton, createDefaultElement(320, 185, 60, 20));
      add(closeButton, createDefaultElement(320, 215, 60, 20));
      add(usernameLabel, createDefaultElement(10, 35, 170, 20));
      add(oldPasswordLabel, createDefaultElement(10, 65, 170, 20));
      add(newPasswordLabel, createDefaultElement(10, 95, 170, 20));
      add(acknowledgeLabel, createDefaultElement(10, 125, 170, 20));
      add(startVisuLabel, createDefaultElement(10, 155, 170, 20));
      add(userIdLabel, createDefaultElement(10, 185, 170, 20));
      add(userLevelLabel, createDefaultElement(10, 215, 170, 20));
      add(userNameField, createDefaultElement(180, 35, 120, 20));
      add(passwordField, createDefaultElement(180, 65, 120, 20));
      add(newPasswordField, createDefaultElement(180, 95, 120, 20));
      add(acknowledgeField, createDefaultElement(180, 125, 120, 20));
      add(startVisuField, createDefaultElement(180, 155, 120, 20));
      add(userIdField, createDefaultElement(180, 185, 120, 20));
      add(userLevelField, createDefaultElement(180, 215, 120, 20));
      add(messageLabel, createDefaultElement(10, 245, 380, 20));

      initCanvas();

      // scaled down: lay out now and adapt the components to the scale
      if (getScale() < 1.0)
      {
         // validateTree must run while holding the tree lock; laying out here gives the components
         // their sizes before their fonts are scaled down.
         synchronized (getTreeLock())
         {
            validateTree();
         }
         ComponentRegistry.scaleFonts(this);
      }

   }


// ---- private methods -----------------------------------------------------------------

   private void resetEntry()
   {
      if(newEntry != null) clearFields();
      else loadEntry();
   }

   private void clearFields()
   {
      userNameField.setText("");
      passwordField.setText("");
      newPasswordField.setText("");
      acknowledgeField.setText("");
      startVisuField.setText("");
      userIdField.setText("");
      userLevelField.setText("");
      messageLabel.setText("");
   }

   private void loadEntry()
   {
      // Fills the fields from the stored strings by position; the new-password and acknowledge
      // fields always start empty.
      currentEntry = (Vector) entries.elementAt(currentIndex);
      userNameField.setText((String) currentEntry.elementAt(0));
      passwordField.setText((String) currentEntry.elementAt(1));
      newPasswordField.setText("");
      acknowledgeField.setText("");
      startVisuField.setText((String) currentEntry.elementAt(2));
      userIdField.setText((String) currentEntry.elementAt(3));
      userLevelField.setText((String) currentEntry.elementAt(4));
      messageLabel.setText("");
   }

   private int validateEntry()
   {
      // Two empty new-password fields count as matching, so an entry without a new password
      // passes; the old-password field is never checked.
      if(newPasswordField.getText().equals(acknowledgeField.getText())
           && userNameField.getText().length() > 0
           && startVisuField.getText().length() > 0
           && userIdField.getText().length() > 0
           && userLevelField.getText().length() > 0) return 1;
      else
      {
         // A password mismatch is reported ahead of empty fields, so a form with both problems
         // shows the mismatch message.
         if(!newPasswordField.getText().equals(acknowledgeField.getText()))
            return PASSWORD_MISMATCH_CODE;
         else
            return INVALID_ENTRY_CODE;
      }
   }

   private boolean hasUnsavedChanges()
   {
      // Any key typed since the last load, reset or save counts as a change, even if the text was
      // typed back to its stored value.
      if(changed)
         return true;
      if(newEntry != null)
      {
         // A blank new entry counts as changed once any field except the old password holds text.
         if(userNameField.getText().length() > 0
            || newPasswordField.getText().length() > 0
            || acknowledgeField.getText().length() > 0
            || startVisuField.getText().length() > 0
            || userIdField.getText().length() > 0
            || userLevelField.getText().length() > 0) return true;
         else return false;
      }
      else
      {
         // The password slot is not compared here; typing in a password field is caught only
         // through changed.
         currentEntry = (Vector) entries.elementAt(currentIndex);
         if(!userNameField.getText().equals(currentEntry.elementAt(0))
             || !startVisuField.getText().equals(currentEntry.elementAt(2))
             || !userIdField.getText().equals(currentEntry.elementAt(3))
             || !userLevelField.getText().equals(currentEntry.elementAt(4)))
         {
            return true;
         }
         return false;
      }
   }

   public void writeConfig()
   {
      StringBuffer outstream = new StringBuffer();
      // configFormat is written into the header and passed as the request format; the encryption
      // fallback below resets it to 3.
      int configFormat = renvaZa.getCore().supportsEncryption() ? 11 : 3;
      String configName = (renvaza.loader.VisuLoader.loginFallbackUsed ?
                 "weblogin.xml" : "webserver_login.xml");

      // The header has the form |format|file name|, for example |3|weblogin.xml| for plain XML
      // after the fallback login was used.
      outstream.append("|"+configFormat+"|"+configName+"|");

      renvaza.xml.XmlElement root = new renvaza.xml.XmlElement("root");
      renvaza.xml.XmlElement loginConfig = new renvaza.xml.XmlElement("login-config");

      for(int i=0;i<entries.size();i++)
      {
         // Each entry becomes a user element whose five children follow the slot order of the
         // inner vector.
         currentEntry = (Vector) entries.elementAt(i);

         renvaza.xml.XmlElement userConfig = new renvaza.xml.XmlElement("user");

         renvaza.xml.XmlElement usernameConfig = new renvaza.xml.XmlElement("username");
         usernameConfig.addChild(new renvaza.xml.TextNode((String) currentEntry.elementAt(0)));

         renvaza.xml.XmlElement passwordConfig = new renvaza.xml.XmlElement("password");
         passwordConfig.addChild(new renvaza.xml.TextNode((String) currentEntry.elementAt(1)));

         renvaza.xml.XmlElement startvisuConfig = new renvaza.xml.XmlElement("startvisu");
         startvisuConfig.addChild(new renvaza.xml.TextNode((String) currentEntry.elementAt(2)));

         renvaza.xml.XmlElement useridConfig = new renvaza.xml.XmlElement("userid");
         useridConfig.addChild(new renvaza.xml.TextNode((String) currentEntry.elementAt(3)));

         renvaza.xml.XmlElement userlevelConfig = new renvaza.xml.XmlElement("userlevel");
         userlevelConfig.addChild(new renvaza.xml.TextNode((String) currentEntry.elementAt(4)));

         userConfig.addChild(usernameConfig);
         userConfig.addChild(passwordConfig);
         userConfig.addChild(startvisuConfig);
         userConfig.addChild(useridConfig);
         userConfig.addChild(userlevelConfig);

         loginConfig.addChild(userConfig);
      }

      // scrambled upload when the connection supports it, plain XML otherwise
      if(renvaZa.getCore().supportsEncryption())
      {
         try
         {
            StringBuffer buf = new StringBuffer();
            loginConfig.write(buf,0);
            // The seed falls in 0 to 255: random values in [0,1) are scaled to [0.5, 255.5) and
            // truncated by the cast.
            short seed = (short) (Math.random()*255 + 0.5);
            ScrambleCipher cipher = new ScrambleCipher(seed);
            byte b[], b2[];
            String string = buf.toString();
            // ISO-8859-1 encodes the XML text as one byte per character before it passes through
            // the cipher.
            b = string.getBytes("ISO-8859-1");
            b2 = cipher.decrypt(b);
            // After the header the scrambled payload is written as byte count, then '|', the
            // encoded bytes, '|', and the seed.
            outstream.append(b2.length);
            outstream.append('|');
            outstream.append(ByteEncoder.encode(b2,8));
            outstream.append('|');
            outstream.append(seed);
         }
         catch (Exception x)
         {
            // Any failure drops the partial output and sends plain XML under format 3, so header,
            // body and request format stay consistent.
            outstream = new StringBuffer();
            configFormat = 3;
            outstream.append("|3|"+configName+"|");

            loginConfig.write(outstream,0);
         }
      }
      else
      {
         loginConfig.write(outstream,0);
      }
      renvaZa.getCore().enqueueSendRequest(null,outstream,configFormat);
   }

// ---- paint ---------------------------------------------------------------------------

   @Override
   protected void paintContent(Graphics g)
   {
      // The header bar starts at the scaled offset of (3,2) and spans the panel width minus the
      // scaled left margin.
      g.setColor(headerColor);
      Rectangle r = toScreenNoOffset(new Rectangle(3, 2, 6, 20));
      Rectangle x = new Rectangle(r.x, r.y, panelBounds.width - r.width,
                                r.height);
      g.fillRect(x.x, x.y, x.width, x.height);

      Rectangle o = toScreenNoOffset(new Rectangle(8, 17, 0, 0));

      g.setColor(Color.white);
      g.drawString(title, o.x, o.y);
      // The sunken frame at (5,242) encloses the message label placed at (10,245).
      drawBorder(g, toScreenNoOffset(new Rectangle(5, 242, 387, 27)), BORDER_SUNKEN);

   }

// ---- size ----------------------------------------------------------------------------

   @Override
   protected Dimension getDefaultSize()
   {
      // Matches the 400 by 283 bounds passed to layout in the constructor.
      return new Dimension(400, 283);
   }


}
