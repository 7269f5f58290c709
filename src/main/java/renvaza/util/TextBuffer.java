package renvaza.util;

import java.awt.Font;

/**
 * A font paired with its name; both are null until assigned.
 */
public class TextBuffer {
	public Font font = null;
	public String fontName = null;
}
