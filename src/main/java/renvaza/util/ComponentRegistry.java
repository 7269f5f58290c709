package renvaza.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.lang.reflect.Method;

/**
 * Font scaling for dialogs. Uses a simple fixed font when
 * Font.getStringBounds is not available.
 */
public final class ComponentRegistry {

	private static boolean simpleScaling = false;
	
	static {
		// The check runs once, when the class is loaded.
		checkFontSupport();
	}
	
	/**
	 * Sets an appropriate Font for the components contained in the
	 * Container aContainer.
	 */
	public static void scaleFonts(Container aContainer) {
		if (simpleScaling) {
			// Only direct children get the font; components inside nested containers keep theirs.
			Font standardFont = new Font("Arial", Font.PLAIN, 8);
			
			for (int i = 0; i < aContainer.getComponentCount(); i++) {
				Component c = aContainer.getComponent(i);
				c.setFont(standardFont);
			}
		} else {
			DefaultFontScaler.scaleFonts(aContainer);
		}
	}
	
	/**
	 * Sets an appropriate Font for the components contained in the
	 * Container aContainer, except for the components in aComponents.
	 */
	public static void scaleFontsExcept(Container aContainer, Component aComponents[]) {
		if (simpleScaling) {
			Font standardFont = new Font("Arial", Font.PLAIN, 8);
			for (int i = 0; i < aContainer.getComponentCount(); i++) {
				Component c = aContainer.getComponent(i);
				boolean isSame = false;
				for (int j = 0; j < aComponents.length; j++) {
					// Compared by identity, not by equals.
					if (c == aComponents[j]) {
						isSame = true;
						break;
					}
				}
				if (!isSame) {
					c.setFont(standardFont);
				}
			}
		} else {
			DefaultFontScaler.scaleFontsExcept(aContainer, aComponents);
		}
	}
	
	/**
	 * Simple scaling is chosen only when Font has no public method named getStringBounds; if
	 * reflection throws, simpleScaling stays false.
	 */
	private static void checkFontSupport() {
		try {
			Class c    = Class.forName("java.awt.Font");			
			Method[] m = c.getMethods();
			
			for (int i = 0; i < m.length; i++) {
				if (m[i].getName() == "getStringBounds") {
					simpleScaling = false;
					return;
				}
			}
			simpleScaling = true;
			System.out.println("ScalingUtils: Microsoft VM detected, using simple code for scaling dialogs");
		} catch (Exception e) {
		}		
	}
}
