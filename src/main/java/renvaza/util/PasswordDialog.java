/*
 * Shows a fixed-size panel where the user picks one of eight user levels and types that level's
 * password. OK checks the typed text against the passwords entry at the chosen index, ignoring
 * case. On a match it sets the core's user level and closes the dialog, while Cancel closes it
 * with no change. A dark blue header bar carries the title.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import renvaza.RenvaZa;

public class PasswordDialog extends VisuPanel {
	protected Choice levelChoice;
	protected TextField passwordField;
	/**
	 * Index of the selected level; it picks both the Choice item and the entry in passwords, so
	 * passwords needs an entry for every level that can be chosen, or OK throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int level;
	protected String[] passwords;
	protected String title;
	Color headerColor = new Color(42, 70, 133);
	OkListener okListener = new OkListener();
	
	public PasswordDialog(Layout layout, RenvaZa renvaZa, int nid,
							String title, Integer currentLevel, String[] passwords) {
		super(layout, renvaZa, nid ,0);

		layout(new Rectangle(1, 1, 458, 148), new Rectangle(0, 0, 460, 150));
		// Unboxing currentLevel throws NullPointerException on null, and the value must lie
		// between 0 and 7 to match one of the Choice items.
		level = currentLevel;
		this.passwords = passwords;
		this.title = title;
		Label userLevelLabel = new Label("User Level :");
		Label passwordLabel = new Label("Password :");
		levelChoice = new Choice();
		levelChoice.addItem("Level 0");
		levelChoice.addItem("Level 1");
		levelChoice.addItem("Level 2");
		levelChoice.addItem("Level 3");
		levelChoice.addItem("Level 4");
		levelChoice.addItem("Level 5");
		levelChoice.addItem("Level 6");
		levelChoice.addItem("Level 7");
		levelChoice.select(level);
		passwordField = new TextField(40);
		passwordField.setEchoChar('*');
		passwordField.addMouseListener(new TooltipListener("Password",true));
		Button okButton = new Button("OK");
		Button cancelButton = new Button("Cancel");
		okButton.addActionListener(okListener);
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Cancel closes the dialog without touching the user level.
				PasswordDialog.this.renvaZa.closeDialog(elementId,false,null);
			}
		});
		add(userLevelLabel,createDefaultElement(10,40,100,20));
		add(levelChoice,createDefaultElement(10,65,100,20));
		add(passwordLabel,createDefaultElement(140,40,200,20));
		add(passwordField,createDefaultElement(140,65,200,20));
		add(okButton,createDefaultElement(360,40,70,22));
		add(cancelButton,createDefaultElement(360,70,70,22));    
		initCanvas();
		// Only when scaled down, the tree is validated under the AWT tree lock, which validateTree
		// requires, so components are laid out before their fonts are scaled.
		if (getScale()<1){
			synchronized (getTreeLock()) {
				validateTree();
			}
			ComponentRegistry.scaleFonts(this);
		}
	}

	
	class OkListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			level = levelChoice.getSelectedIndex();
			String typedPassword = passwordField.getText();
			String correctPassword = passwords[level];
			// Both sides are lowercased, so "Secret" matches "secret"; a wrong password leaves the
			// dialog open with the typed text still in place.
			if( typedPassword.toLowerCase().equals(correctPassword.toLowerCase())) {
				RenvaZa.getInstance().getCore().setUserLevel(level);
				renvaZa.closeDialog(elementId,false,null);	
			} else {
				renvaZa.showMessage("The password is not correct.");
			}
		}		
	}
	
	@Override
	protected void paintContent(Graphics g) {
		g.setColor(headerColor);
		Rectangle background = toScreenNoOffset(new Rectangle(3, 2, 6, 20));
		// The bar starts at the converted (3,2) point and spans the panel width less the converted
		// 6-unit width, at the converted 20-unit height.
		Rectangle title_ = new Rectangle(background.x, background.y, panelBounds.width
				- background.width, background.height);
		g.fillRect(title_.x, title_.y, title_.width, title_.height);

		Rectangle text = toScreenNoOffset(new Rectangle(4, 17, 0, 0));

		g.setColor(Color.white);
		g.drawString(this.title,text.x, text.y);
	}
	
	@Override
	protected Dimension getDefaultSize(){
		return new Dimension(460,150);
	}
	
}
