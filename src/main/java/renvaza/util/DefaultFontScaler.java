package renvaza.util;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Label;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * Font scaling for dialogs on VMs with Font.getStringBounds: each direct child of the container
 * gets the largest font, not larger than its current one, whose text fits the child's bounds.
 * The container must have been laid out (validateTree) first.
 */
public final class DefaultFontScaler {

	private static final int MIN_SIZE = 6;

	/**
	 * Identity transform, without antialiasing and without fractional metrics, so sizes are
	 * measured in whole device pixels.
	 */
	private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);

	public static void scaleFonts(Container aContainer) {
		scaleFontsExcept(aContainer, new Component[0]);
	}

	public static void scaleFontsExcept(Container aContainer, Component aComponents[]) {
		for (int i = 0; i < aContainer.getComponentCount(); i++) {
			Component c = aContainer.getComponent(i);
			boolean isSame = false;
			// Exclusions are matched by identity, not by equals.
			for (int j = 0; j < aComponents.length; j++) {
				if (c == aComponents[j]) {
					isSame = true;
					break;
				}
			}
			if (!isSame)
				scaleFont(c);
		}
	}

	private static void scaleFont(Component c) {
		Font font = c.getFont();
		if (font == null)
			font = new Font("Dialog", Font.PLAIN, 12);
		// Room for the component's own border and margins
		int width = c.getWidth() - 8;
		int height = c.getHeight() - 4;
		// A component no larger than its margins keeps its font.
		if (width <= 0 || height <= 0)
			return;
		// Only the height counts for components whose text may scroll or has no one line
		String text = getText(c);
		boolean fitWidth = text != null && text.length() > 0;
		if (!fitWidth)
			text = "Mg";
		int size = font.getSize();
		Font fitted = font;
		// The search never goes above the current size. It stops at MIN_SIZE even when the text
		// still does not fit.
		while (size > MIN_SIZE) {
			Rectangle2D bounds = fitted.getStringBounds(text, CONTEXT);
			if ((!fitWidth || bounds.getWidth() <= width) && bounds.getHeight() <= height)
				break;
			size--;
			// Deriving from the original font each time keeps its family and style.
			fitted = font.deriveFont((float) size);
		}
		c.setFont(fitted);
	}

	private static String getText(Component c) {
		String text = null;
		if (c instanceof Button)
			text = ((Button) c).getLabel();
		else if (c instanceof Label)
			text = ((Label) c).getText();
		else if (c instanceof Checkbox)
			text = ((Checkbox) c).getLabel();
		else if (c instanceof Choice)
			text = ((Choice) c).getSelectedItem();
		return text;
	}
}
