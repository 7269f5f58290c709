/*
 * Builds a fixed 300 by 200 dialog with a list of languages, an OK button and a Cancel button, and
 * preselects the entry that matches the loader's current language. OK, or a double click in the
 * list, passes the chosen language in lower case to VisuLoader and closes the dialog. Cancel
 * closes it without a change. paintContent draws a coloured header strip with a white caption.
 */
package renvaza.util;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import renvaza.RenvaZa;
import renvaza.loader.VisuLoader;

/**
 * Dialog 11 ("INTERN LANGUAGEDIALOG"): lists the languages of the visualisation's text table
 * and switches to the one chosen, as "INTERN LANGUAGE x" does.
 */
public class LoginDialog extends VisuPanel {
	protected List languageList;
	Color headerColor = new Color(42, 70, 133);

	public LoginDialog(Layout layout, RenvaZa renvaZa, int nid, Vector languages) {
		super(layout, renvaZa, nid, 0);

		layout(new Rectangle(1, 1, 298, 198), new Rectangle(0, 0, 300, 200));
		Label languageLabel = new Label("Language :");
		languageList = new List(6, false);
		String current = VisuLoader.getCurrentLanguage();
		for (int i = 0; i < languages.size(); i++) {
			// String.valueOf turns a null element into the text "null" instead of failing.
			String language = String.valueOf(languages.elementAt(i));
			languageList.add(language);
			// The match ignores case and surrounding spaces; the list allows one selection, so
			// when several entries match, the last one stays selected.
			if (current != null && language.trim().equalsIgnoreCase(current.trim()))
				languageList.select(i);
		}
		Button okButton = new Button("OK");
		Button cancelButton = new Button("Cancel");
		ActionListener okListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String language = languageList.getSelectedItem();
				// With nothing selected the language stays as it is, but the dialog still closes.
				if (language != null)
					VisuLoader.setCurrentLanguage(language.toLowerCase(), true);
				LoginDialog.this.renvaZa.closeDialog(elementId, false, null);
			}
		};
		okButton.addActionListener(okListener);
		// A double click on a language chooses it, as OK does
		languageList.addActionListener(okListener);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				LoginDialog.this.renvaZa.closeDialog(elementId, false, null);
			}
		});
		add(languageLabel, createDefaultElement(10, 30, 180, 20));
		add(languageList, createDefaultElement(10, 55, 180, 135));
		add(okButton, createDefaultElement(210, 55, 80, 22));
		add(cancelButton, createDefaultElement(210, 85, 80, 22));
		initCanvas();
		// The tree is laid out under the tree lock before the fonts are scaled down to match the
		// smaller dialog.
		if (getScale() < 1) {
			synchronized (getTreeLock()) {
				validateTree();
			}
			ComponentRegistry.scaleFonts(this);
		}
	}

	@Override
	protected void paintContent(Graphics g) {
		g.setColor(headerColor);
		Rectangle background = toScreenNoOffset(new Rectangle(3, 2, 6, 20));
		// The strip starts at the converted left offset and is shortened by the converted width of
		// 6, which serves as its right margin.
		g.fillRect(background.x, background.y, panelBounds.width - background.width, background.height);
		// Only the position of this zero-size rectangle is used, as the caption's baseline.
		Rectangle text = toScreenNoOffset(new Rectangle(4, 17, 0, 0));
		g.setColor(Color.white);
		g.drawString("Language", text.x, text.y);
	}

	@Override
	protected Dimension getDefaultSize() {
		return new Dimension(300, 200);
	}
}
