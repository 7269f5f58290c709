package renvaza.util;

import java.awt.Font;

/**
 * A text paired with the font to draw it in; both are null until assigned.
 */
public class TextBuffer {
	public Font font = null;
	public String text = null;
}
