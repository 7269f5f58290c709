/*
 * Draws and handles the five-button bar of an AlarmTable: three buttons with text labels, then two
 * narrow ones showing a filled square (index 3) and a triangle (index 4). The layout is kept
 * twice, in logical coordinates for hit testing and in screen coordinates for painting. paint
 * rescales and relays out the screen copy every time, while the logical copy is fixed at
 * construction. handleMouse turns press and release pairs into pressed states and calls the
 * owner's runExprCommand with the button index and its new state.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ButtonBar {
	/**
	 * Each label's position matches its button index; only the first three buttons carry text.
	 */
	private static final String BUTTON_LABELS[] = { "Auswahl best" + (char)228 + "tigen", "Alles best" + (char)228 + "tigen", "Geschichte" };
	public static final int BUTTON_SELECTION = 0;
	public static final int BUTTON_CONFIRM_ALL = 1;
	public static final int BUTTON_HISTORY = 2;
	public static final int BUTTON_STOP = 3;
	public static final int BUTTON_START = 4;
	public static final int BUTTON_NONE = 5;
	private AlarmTable owner;
	private Rectangle m_rectScreen;
	private Rectangle m_rect;
	private Rectangle m_rectScreenButtons[];
	private Rectangle m_rectLogicalButtons[];
	/**
	 * Drawn pressed state per button; m_nPressed is the index where the current press began, or
	 * BUTTON_NONE.
	 */
	private boolean m_abPressed[];
	private int m_nPressed = BUTTON_NONE;

	public ButtonBar(AlarmTable owner, Rectangle rect) {
		m_rectScreen = rect;
		m_rect = rect;
		this.owner = owner;
		m_rectScreenButtons = new Rectangle[5];
		m_rectLogicalButtons = new Rectangle[5];
		m_abPressed = new boolean[5];
		// The logical layout must exist before the first mouse event, since findButtonAt reads it;
		// the screen pass here uses the unscaled rect until paint replaces it.
		layoutButtons(true);
		layoutButtons(false);
	}

	public void paint(Graphics g) {
		m_rectScreen = scaleRect(m_rect, false);
		layoutButtons(false);
		g.setClip(m_rectScreen);
		drawFrame(g);
		for (int i = 0; i < 5; i++) {
			Rectangle rect = m_rectScreenButtons[i];
			g.setColor(ScrollableTable.FACE_COLOR);
			// A pressed button shifts its text and symbol one pixel down and right.
			ColumnSpec.drawButtonAbsolute(g, rect.x, rect.y, rect.width, rect.height, m_abPressed[i]);
			if (i < 3) {
				g.setColor(Color.black);
				int offset = m_abPressed[i] ? 1 : 0;
				int textWidth = g.getFontMetrics().stringWidth(BUTTON_LABELS[i]);
				int fontHeight = g.getFontMetrics().getHeight();
				int x = rect.x + (rect.width - textWidth) / 2;
				// Centers the text block vertically, then moves from its top to the baseline,
				// since drawString takes a baseline y.
				int y = rect.y + (rect.height - fontHeight) / 2 + fontHeight - g.getFontMetrics().getDescent();
				g.drawString(BUTTON_LABELS[i], x + offset, y + offset);
			}
		}
		// Both symbols are inset 7 pixels horizontally and 3 vertically; the triangle on button 4
		// has its tip at the middle of the right side.
		int indicatorOffsetX = 7;
		int indicatorOffsetY = 3;
		int indicatorWidth = m_rectScreenButtons[3].width - 2 * indicatorOffsetX;
		int indicatorHeight = m_rectScreenButtons[3].height - 2 * indicatorOffsetY;
		g.setColor(Color.black);
		g.fillRect(m_rectScreenButtons[3].x + indicatorOffsetX + (m_abPressed[3] ? 1 : 0), m_rectScreenButtons[3].y + indicatorOffsetY + (m_abPressed[3] ? 1 : 0), indicatorWidth, indicatorHeight);
		int nArrowXs[] = new int[3];
		int nArrowYs[] = new int[3];
		nArrowXs[0] = nArrowXs[1] = m_rectScreenButtons[4].x + indicatorOffsetX + (m_abPressed[4] ? 1 : 0);
		nArrowXs[2] = m_rectScreenButtons[4].x + m_rectScreenButtons[4].width - indicatorOffsetX + (m_abPressed[4] ? 1 : 0);
		nArrowYs[0] = m_rectScreenButtons[4].y + indicatorOffsetY + (m_abPressed[4] ? 1 : 0);
		nArrowYs[1] = m_rectScreenButtons[4].y + m_rectScreenButtons[4].height - indicatorOffsetY + (m_abPressed[4] ? 1 : 0);
		nArrowYs[2] = (nArrowYs[0] + nArrowYs[1]) / 2;
		g.fillPolygon(nArrowXs, nArrowYs, 3);
	}

	private void drawFrame(Graphics g) {
		// Three polylines form a sunken bevel: gray and then darker lines on the top and left,
		// white on the bottom and right.
		int coords_x[] = new int[3];
		int coords_y[] = new int[3];
		coords_x[0] = m_rectScreen.x + 3;
		coords_y[0] = m_rectScreen.y + m_rectScreen.height - 1;
		coords_x[1] = m_rectScreen.x + 3;
		coords_y[1] = m_rectScreen.y;
		coords_x[2] = m_rectScreen.x + m_rectScreen.width - 2;
		coords_y[2] = m_rectScreen.y;
		g.setColor(ColumnSpec.defaultGrayColor);
		g.drawPolyline(coords_x, coords_y, 3);
		coords_x[0] = m_rectScreen.x + 4;
		coords_y[0] = m_rectScreen.y + m_rectScreen.height - 2;
		coords_x[1] = m_rectScreen.x + 4;
		coords_y[1] = m_rectScreen.y + 1;
		coords_x[2] = m_rectScreen.x + m_rectScreen.width - 4;
		coords_y[2] = m_rectScreen.y + 1;
		g.setColor(ColumnSpec.defaultDarkColor);
		g.drawPolyline(coords_x, coords_y, 3);
		coords_x[0] = m_rectScreen.x + 3;
		coords_y[0] = m_rectScreen.y + m_rectScreen.height - 2;
		coords_x[1] = m_rectScreen.x + m_rectScreen.width - 3;
		coords_y[1] = m_rectScreen.y + m_rectScreen.height - 2;
		coords_x[2] = m_rectScreen.x + m_rectScreen.width - 3;
		coords_y[2] = m_rectScreen.y;
		g.setColor(Color.white);
		g.drawPolyline(coords_x, coords_y, 3);
	}

	private static Rectangle scaleRect(Rectangle rect, boolean zoom) {
		// zoom picks the scaled factors instead of the plain ones; sizes are truncated to int.
		return new Rectangle(ColumnSpec.toScreen(rect.getLocation(), zoom).x, ColumnSpec.toScreen(rect.getLocation(), zoom).y, (int)(rect.width * (zoom ? ColumnSpec.scaledScaleX : ColumnSpec.scaleX)), (int)(rect.height * (zoom ? ColumnSpec.scaledScaleY : ColumnSpec.scaleY)));
	}

	public boolean contains(int x, int y) {
		// Logical coordinates, the same space findButtonAt uses.
		return m_rect.contains(x, y);
	}

	// id 0 is a press, id 1 a release
	public boolean handleMouse(int id, int x, int y) {
		boolean rc = false;
		int index = findButtonAt(x, y);
		// A release away from the pressed button fires nothing; a pressed momentary button springs
		// back.
		if (id == 1 && index != m_nPressed) {
			// Only buttons 0 and 1 stay down while held, so only they need releasing and only then
			// is true returned. A release on a button with no earlier press also lands here,
			// because m_nPressed is BUTTON_NONE.
			rc = m_nPressed < 2;
			if (rc)
				m_abPressed[m_nPressed] = false;
			m_nPressed = BUTTON_NONE;
			return rc;
		}
		if (index == BUTTON_NONE)
			return false;
		switch (id) {
			// A press only marks the button; no command runs until a release on the same button.
			case 0:
				if (index < 2)
					m_abPressed[index] = true;
				m_nPressed = index;
				rc = true;
				break;
			case 1:
				// Buttons 0 and 1 spring back while 2, 3 and 4 toggle. The command sees the new
				// state, and afterwards 3 and 4 are kept opposite: toggling 2 on leaves 3 pressed
				// and 4 released, toggling it off the reverse.
				m_nPressed = BUTTON_NONE;
				if (index < 2)
					m_abPressed[index] = false;
				else
					m_abPressed[index] = !m_abPressed[index];
				owner.runExprCommand(index, m_abPressed[index]);
				if (index == 4)
					m_abPressed[3] = !m_abPressed[4];
				else if (index == 3)
					m_abPressed[4] = !m_abPressed[3];
				else if (index == 2)
					if (m_abPressed[2]) {
						m_abPressed[4] = false;
						m_abPressed[3] = true;
					} else {
						m_abPressed[4] = true;
						m_abPressed[3] = false;
					}
				rc = true;
				break;
			default:
				rc = false;
				break;
		}
		return rc;
	}

	private void layoutButtons(boolean logical) {
		Rectangle rect = logical ? m_rect : m_rectScreen;
		Rectangle button_rects[] = logical ? m_rectLogicalButtons : m_rectScreenButtons;
		// Sizes come from the bar width: with width 520 and fixed_width 30, h_space is 20 and each
		// text button is (520 - 120 - 60) / 3 = 113 wide, filling 519 pixels. Buttons take three
		// quarters of the height, starting one eighth down.
		int h_space = rect.width / 26;
		int fixed_width = ColumnSpec.scaleWidth(30, false);
		fixed_width = Math.min(fixed_width, rect.width / 16);
		int width = (rect.width - 6 * h_space - 2 * fixed_width) / 3;
		int height = (int)((3 * rect.height) / 4D - 1.0D);
		int top = (int)(rect.y + rect.height / 8D + 1.0D);
		int x = rect.x + h_space;
		for (int i = 0; i < 3; i++) {
			button_rects[i] = new Rectangle(x, top, width, height);
			x += h_space + width;
		}

		for (int i = 3; i < 5; i++) {
			button_rects[i] = new Rectangle(x, top, fixed_width, height);
			x += h_space + fixed_width;
		}

	}

	private int findButtonAt(int x, int y) {
		int rc = BUTTON_NONE;
		// Overlapping rectangles resolve to the highest index; no hit gives BUTTON_NONE.
		for (int i = 0; i < 5; i++)
			if (m_rectLogicalButtons[i].contains(x, y))
				rc = i;

		return rc;
	}

	public int getButtonCount() {
		return 5;
	}

	public Rectangle getButtonRect(int which) {
		// Returns the stored logical rectangle, not a copy; indices outside 0 to 4 give null.
		if (which < 0 || which >= 5)
			return null;
		else
			return m_rectLogicalButtons[which];
	}
}
