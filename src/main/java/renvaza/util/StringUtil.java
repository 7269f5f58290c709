/*
 * Collects static helpers: placeholder and whole-word text replacement, a $-based escape scheme
 * and its reverse, word wrapping by font metrics, parsing of "r,g,b" colours, small Rectangle and
 * Hashtable copies, and AWT drawing of dashed lines and triangular arrow heads. No method keeps
 * state between calls; the dash patterns are shared static arrays that drawStyledLine selects by
 * number. Both replacement loops resume searching from a position just past each handled match, so
 * text they insert is not searched again.
 */
package renvaza.util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.chart.ColumnSpec;

public class StringUtil {
	/**
	 * POS_TOP equals POS_LEFT and POS_BOTTOM equals POS_RIGHT, while the ALIGN codes continue at 2
	 * to 5 so they never equal a POS value.
	 */
	public static final int POS_TOP = 0;
	public static final int POS_BOTTOM = 1;
	public static final int POS_LEFT = 0;
	public static final int POS_RIGHT = 1;

	public static final int ALIGN_CENTER = 2;
	public static final int ALIGN_MIDDLE = ALIGN_CENTER + 1;
	public static final int ALIGN_START = ALIGN_MIDDLE + 1;
	public static final int ALIGN_END = ALIGN_START + 1;

	/**
	 * Each entry is one pixel step along a line, drawn when true; this pattern is 17 on and 7 off,
	 * 24 steps long.
	 */
	public static final boolean[] DASH_STYLE_1 = new boolean[] {
		true,true,true,true,true,true,true,true,true,
		true,true,true,true,true,true,true,true,
		false,false,false,false,false,false,false
	};

	/**
	 * Two on, four off, repeating every six pixels.
	 */
	public static final boolean[] DASH_STYLE_2 = new boolean[] {
		true,true,false,false,false,false
	};

	/**
	 * Eight on, seven off, two on, then seven off, 24 steps in all.
	 */
	public static final boolean[] DASH_STYLE_3 = new boolean[] {
		true,true,true,true,true,true,true,true,false,false,false,false,false,false,false,true,true,
		false,false,
		false,false,false,false,false
	};

	/**
	 * A dash of eight followed by two short dashes of two, each gap three, 21 steps per cycle.
	 */
	public static final boolean[] DASH_STYLE_4 = new boolean[] {
		true,true,true,true,true,true,true,true,
		false,false,false,
		true,true,
		false,false,false,
		true,true,
		false,false,false
	};

	/**
	 * All entries are true, so any index draws and the line comes out solid whatever its length.
	 */
	public static final boolean[] DASH_STYLE_SOLID = new boolean[] {
		true,true,true
	};

	// Test whether a string is enclosed in single quotes, e.g. 'This is a Quote'
	public static boolean isQuoted(String pString) {
		// A lone quote character counts as quoted, since "'" both starts and ends with a quote; an
		// empty string does not.
		if(pString.startsWith("'") && pString.endsWith("'")) {
			return true;
		}
		return false;
	}

	public static boolean rectsEqual(Rectangle pRectN, Rectangle pRectO) {
		if(pRectO.x == pRectN.x && pRectO.y == pRectN.y
				&& pRectO.width == pRectN.width && pRectO.height == pRectN.height) {
			return true;
		}
		return false;
	}

	/**
	 * Writes into the existing pRectTo object rather than creating one, so every holder of that
	 * reference sees the new values.
	 */
	public static void copyRect(Rectangle pRectTo, Rectangle pRectFrom) {
		pRectTo.x = pRectFrom.x;
		pRectTo.y = pRectFrom.y;
		pRectTo.width = pRectFrom.width;
		pRectTo.height = pRectFrom.height;
	}

	public static void putAllEntries(Hashtable pToTable, Hashtable pFromTable) {
		// Pairs the nth key with the nth element, which relies on keys() and elements() walking
		// pFromTable in the same order and on the table not changing during the copy; keys already
		// in pToTable are overwritten.
		Enumeration keys = pFromTable.keys();
		Enumeration elements = pFromTable.elements();
		while(keys.hasMoreElements() && elements.hasMoreElements()) {
			pToTable.put(keys.nextElement(), elements.nextElement());
		}
	}

	public static void putEntryRange(Hashtable pTable, Vector pKeys, Vector pValues, int iStart, int iEnd) {
		// iStart is inclusive and iEnd exclusive, and both vectors need elements at every index in
		// that range; Hashtable.put throws NullPointerException on a null key or value.
		for(int x = iStart; x < iEnd; x++) {
			pTable.put(pKeys.elementAt(x), pValues.elementAt(x));
		}
	}

	/**
	 * Only ASCII letters and digits count; an underscore or an accented letter returns false.
	 */
	public static boolean isAlphanumeric(char cTestMC) {
		if((cTestMC >= 'a' && cTestMC <= 'z')
				|| (cTestMC >= 'A' && cTestMC <= 'Z')
					|| (cTestMC >= '0' && cTestMC <= '9')) {
						return true;
		}
		return false;
	}

	/**
	 * With bWordsOnly, a match is replaced only when neither neighbour is an ASCII letter or
	 * digit. Example: replacing "cat" with "dog" in "a cat catalog" changes the first match, then
	 * keeps the second because 'a' follows it, giving "a dog catalog".
	 */
	public static String replaceWords(String pSource, String pPlaceholder, String pReplacement, boolean bWordsOnly) {
		String sResult = new String(pSource);
		int iWritePos = 0;
		int iStartPos = 0;
		String sHead = "";
		String sRest = "";
		boolean bReplace = false;

		while((iStartPos = sResult.indexOf(pPlaceholder, iWritePos)) != -1) {
			sHead = new String(sResult.substring(0, iStartPos));
			sRest = new String(sResult.substring(iStartPos + pPlaceholder.length()));
			bReplace = true;

			if(bWordsOnly) {
				if(sHead.length() > 0 && isAlphanumeric(sHead.charAt(sHead.length() - 1))) {
					bReplace = false;
				}
				if(sRest.length() > 0 && isAlphanumeric(sRest.charAt(0))) {
					bReplace = false;
				}
			}

			if(bReplace) {
				sResult = sHead + pReplacement;
			} else {
				sResult = sHead + pPlaceholder;
			}
			// The next search starts where the rest begins, measured from the end so it lands
			// right after the inserted text whatever the length change; a replacement that
			// contains the placeholder is therefore not matched again.
			sResult += sRest;
			// continue searching behind the inserted text
			iWritePos = sResult.length() - sRest.length();
		}

		return sResult;
	}

	public static String replaceAllText(String pSource, String pPlaceholder, String pReplacement) {
		return replaceTextOpts(false, pSource, pPlaceholder, pReplacement, false);
	}

	public static String replaceText(boolean pFirstOnly, String pSource, String pPlaceholder, String pReplacement) {
		return replaceTextOpts(pFirstOnly, pSource, pPlaceholder, pReplacement, false);
	}

	/**
	 * When pReplacement is empty and bFixLinesOnEmpty is set, the match is removed together with
	 * one newline directly before it. Example: "a\n$X$b" with placeholder "$X$" becomes "ab".
	 * pFirstOnly returns as soon as the first match is handled.
	 */
	public static String replaceTextOpts(boolean pFirstOnly, String pSource, String pPlaceholder, String pReplacement, boolean bFixLinesOnEmpty) {
		String sResult = new String(pSource);
		int iWritePos = 0;
		int iStartPos = 0;
		String sHead = "";
		String sRest = "";

		while((iStartPos = sResult.indexOf(pPlaceholder, iWritePos)) != -1) {
			sHead = new String(sResult.substring(0, iStartPos));
			sRest = new String(sResult.substring(iStartPos + pPlaceholder.length()));

			if(pReplacement.length() == 0 && bFixLinesOnEmpty) {
				if(sHead.length() > 0 && sHead.lastIndexOf('\n') == sHead.length() - 1) {
					sHead = sHead.substring(0, sHead.length() - 1);
				}
			} else {
				sHead += pReplacement;
			}

			sResult = sHead + sRest;
			// Searching resumes right after the inserted text, so the replacement is never
			// rescanned.
			iWritePos = sHead.length();

			if(pFirstOnly) {
				return sResult;
			}
		}

		return sResult;
	}

	/**
	 * Splits on spaces but keeps them as tokens, so words keep their spacing and a new line may
	 * begin with a space. A token that does not fit starts the next line whole and is never
	 * broken, even when it alone is wider than iMaxWidth; if the very first token is too wide, an
	 * empty string is stored before it.
	 */
	public static void wrapText(Vector pVector, String pSource, FontMetrics pMetrics, int iMaxWidth) {
		StringTokenizer tok = new StringTokenizer(pSource, " ", true);
		String sLineMS = new String("");
		String sToken = null;
		int iLineCountMI = 1;

		while(tok.hasMoreTokens()) {
			sToken = tok.nextToken();
			if((pMetrics.stringWidth(sLineMS + sToken)) > iMaxWidth) {
				pVector.addElement(sLineMS); //Zeile speichern
				sLineMS = sToken;
			} else {
				sLineMS += sToken;
			}
		}

		// iLineCountMI is 1, so this adds the last line only when it is non-empty; an empty source
		// adds nothing.
		if(sLineMS.length() > iLineCountMI - 1) {
			pVector.addElement(sLineMS);
		}
  	}

	/* Conversion
	CR = $R , 0Dh
	LF = $N , 0Ah
	FF = $P , 0Ch
	TAB = $T , 9h
	"$" = $$ , 24h
	"'" = $' , 27h
	other control characters = $00 followed by the hex code
	*/

	public static String escapeText(String pString) {
		// Control characters without a named escape become $00 plus unpadded lowercase hex:
		// character 1 gives "$001" and character 27 gives "$001b". Characters from the space
		// upward, non-ASCII ones included, are copied unchanged.
		StringBuffer sbResult = new StringBuffer();
		int iLength = pString.length();

		for(int iLoop = 0; iLoop < iLength; iLoop++) {
			switch (pString.charAt(iLoop)) {
				case '\t':
					sbResult.append("$T");
					break;

				case '\r':
					sbResult.append("$R");
					break;

				case '\n':
					sbResult.append("$N");
					break;

				case '\f':
					sbResult.append("$P");
					break;

				case '\'':
					sbResult.append("$'"); // "$'" for single quote
					break;

				case '$':
					sbResult.append("$$");			// "$$" for "$"
					break;

				default:
					if (pString.charAt(iLoop) < ' ' && pString.charAt(iLoop) >= 0) { // check for invalid characters
						sbResult.append("$00" + Integer.toHexString(new Integer(pString.charAt(iLoop)).intValue()));
					} else {
						sbResult.append(pString.charAt(iLoop));
					}
			}
		}

		return sbResult.toString();
	}

	/**
	 * iCount is 1 exactly when the previous character was a '$' not yet consumed, and is only ever
	 * 0 or 1. "$$" yields '$', "$N" or "$n" a newline, and "$'" and "$&" the bare character; these
	 * letters without a preceding '$' are copied as they are. A '$' before any other character is
	 * dropped, so "$X" gives "X", and a trailing '$' disappears.
	 */
	public static String unescapeText(String pString) {
		StringBuffer result = new StringBuffer();
		int iLength = pString.length();
		int iCount = 0;

		for (int i = 0; i < iLength; i++) {
			switch (pString.charAt(i)) {
				case '$':
					if (iCount == 1) {
						result.append('$');
						iCount = 0;
					} else {
						iCount++;
					}
					break;

				case '&':
					if (iCount == 1) {
						result.append('&');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case '\'':
					if (iCount == 1) {
						result.append('\'');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case 'R':
				case 'r':
					if (iCount == 1) {
						result.append('\r');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case 'N':
				case 'n':
					if (iCount == 1) {
						result.append('\n');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case 'T':
				case 't':
					if (iCount == 1) {
						result.append('\t');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case 'P':
				case 'p':
					if (iCount == 1) {
						result.append('\f');
						iCount = 0;
					} else {
						result.append(pString.charAt(i));
					}
					break;

				case '0':
					// After "$0", a following D or A in either case is consumed as CR or LF, and
					// the continue skips the break and moves the outer loop past that letter. Any
					// other follower, or none, leaves just '0' with the '$' dropped, so "$0x"
					// gives "0x".
					if (iCount == 1) {
						if (i < iLength - 1) {
							switch (pString.charAt(i + 1)) {
								case 'D':
								case 'd':
									result.append('\r');
									iCount = 0;
									i++;
									continue; // Continue outer for loop

								case 'A':
								case 'a':
									result.append('\n');
									iCount = 0;
									i++;
									continue;
							}
						}
						result.append('0');
						iCount = 0;
					}
					else {
						result.append(pString.charAt(i));
					}
					break;

				default:
					result.append(pString.charAt(i));
					iCount = 0;
			}
		}

		return result.toString();
	}

	// takes a Vector of Integer objects and tests whether pInt is included
	public static boolean containsInt(Vector pVector, int pInt) {
		// Every element must be an Integer; any other type throws ClassCastException.
		Enumeration elements = pVector.elements();
		while (elements.hasMoreElements()) {
			if (((Integer)elements.nextElement()).intValue() == pInt) {
				return true;
			}
		}
		return false;
	}

	// takes a String in the form "r,g,b" (e.g. "128,240,17") and parses it into a Color object
	public static Color parseColor(String pColor) {
		int iRed, iGreen, iBlue;

		// Fewer than three tokens throw NoSuchElementException, a token with spaces or non-digits
		// throws NumberFormatException, and a component outside 0 to 255 makes the Color
		// constructor throw IllegalArgumentException; tokens after the third are ignored.
		StringTokenizer tokColor = new StringTokenizer(pColor, ",");
		iRed = new Integer(tokColor.nextToken()).intValue();
		iGreen = new Integer(tokColor.nextToken()).intValue();
		iBlue = new Integer(tokColor.nextToken()).intValue();
		return new Color(iRed, iGreen, iBlue);
	}

	// draws a line from (x1,y1) to (x2,y2) using the dash pattern selected by iStyle
	public static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int iStyle) {
		boolean[] bStyle;

		// Styles 1 to 4 pick a dash pattern; any other number, including 0, draws solid.
		switch (iStyle) {
			case 1:
				bStyle = DASH_STYLE_1;
				break;
			case 2:
				bStyle = DASH_STYLE_2;
				break;
			case 3:
				bStyle = DASH_STYLE_3;
				break;
			case 4:
				bStyle = DASH_STYLE_4;
				break;
			default:
				bStyle = DASH_STYLE_SOLID;
		}
		int a;
		int e;
		boolean bTransposedMC = false;
		boolean bDescendingMC = false;
		final boolean bVerticalMC = (x1 == x2);
		final boolean bHorizontalMC = (y1 == y2);
		// Axis-parallel lines are drawn as one-pixel segments from the smaller coordinate up to
		// the larger, so direction does not matter. The pattern index is the absolute coordinate,
		// not the distance from the start, so two lines over the same range get the same dashes;
		// coordinates must be non-negative, as a negative remainder would index outside the array.
		if (bVerticalMC) {
			if (y2 < y1) {
				a = y2;
				e = y1;
			} else {
				a = y1;
				e = y2;
			}
			for (int i = a; i < e; i++) {
				if (bStyle[ i % bStyle.length ]) {
					g.drawLine(x1, i, x1, i + 1);
				}
			}
		} else if (bHorizontalMC) {

			if (x2 < x1) {
				a = x2;
				e = x1;
			} else {
				a = x1;
				e = x2;
			}
			for (int i = a; i < e; i++) {
				if (bStyle[ i % bStyle.length ]) {
					g.drawLine(i, y1, i + 1, y1);
				}
			}
		} else {
			// Multiplying by 1.0 forces floating-point division; x1 differs from x2 here, so there
			// is no division by zero.
			double slopeMD = (y2 - y1) / ((x2 - x1) * 1.0);

			a = x1; // 'a' is always running variable
			e = x2;
			int b = y1;
			int bEnd = y2;

			// For steep lines the roles swap, so the loop still steps one pixel in the longer
			// dimension; drawing swaps the coordinates back.
			if (Math.abs(slopeMD) > 1) { //change roles
				bTransposedMC = true;
				a = y1;
				e = y2; //a,e is the dimension where we go 1 by 1
				b = x1;
				bEnd = x2;
			}

			// Swapping the endpoints makes the loop run upward; the slope's sign is unchanged by
			// the swap, so it still tells which way b moves.
			if (e < a) { //swap starting- & end-point
				int x = a;
				a = e;
				e = x;
				int y = b;
				b = bEnd;
				bEnd = y;
			}

			// An exact 45-degree line needs no error term, as b moves one pixel for each step of
			// a. Such a line is never transposed, since its slope is not above 1.
			if (Math.abs(slopeMD) == 1.0) {
				for (int i = a; i < e; i++) {
					if (bStyle[ i % bStyle.length ]) {
						if (slopeMD > 0) {
							g.drawLine(i, b, i + 1, b + 1);
						} else {
							g.drawLine(i, b, i + 1, b - 1);
						}
					}
					if (slopeMD > 0) {
						b++;
					} else {
						b--;
					}
				}
			} else { //draw line using increments
				if (slopeMD < 0) bDescendingMC = true;
				// A Bresenham-style error term: it grows by twice the change in b per step and,
				// once it reaches dx, b moves one pixel and it drops by twice dx. Example: (0,0)
				// to (4,2) gives dx 4 and d2y 4, and draws segments ending at (0,0), (1,0), (2,1),
				// (3,1) and (4,2); the first pass draws a single point because old and current
				// positions start equal.
				int DD = 0; //Error-Control Variable
				int dx = e - a;
				int d2x = dx + dx;
				int d2y = 2 * (bEnd - b);

				int oldA = a;
				int oldB = b;

				while (a <= e) { //loop 'a' coordinate: go 1 by 1 in the "long" dimension...
					if (bStyle[ a % bStyle.length ]) {
						if (bTransposedMC) {
							g.drawLine(oldB, oldA, b, a);
						} else {
							g.drawLine(oldA, oldB, a, b);
						}
					}

					oldA = a;
					oldB = b;

					a++;

					if (DD >= dx)
					{
						if (bDescendingMC) {
							b--;
						} else {
							b++;
						}
						DD -= d2x;
					}

					// For descending lines d2y is negative, so subtracting it still makes the
					// error grow.
					if (bDescendingMC) {
						DD -= d2y;
					} else
					{
						DD += d2y;
					}
				}
			}
		}
	}

	/**
	 * Point index 2 is the tip, and points 0 and 1 are the base corners. iDirectionMI == 1 points left
	 * or up; any other value points right or down.
	 */
	public static void drawArrowHead(ColumnSpec mColumn, Graphics pGraphics, Rectangle pRect, boolean bHorizontalMC, boolean bShadowMC, int iDirectionMI) {
		// Whatever ColumnSpec.drawButton paints comes first, so the triangle is filled over it.
		ColumnSpec.drawButton(pGraphics, pRect, bShadowMC);

		final int MAX_POINTS_MI = 3;
		int[] x_points = new int[MAX_POINTS_MI];
		int[] y_points = new int[MAX_POINTS_MI];
		int sXMI;

		// The tip sits about a third or two thirds along the pointing axis and centred on the
		// other; a shadow moves it one pixel right and down, and the base corners follow since
		// they are derived from it.
		if (bHorizontalMC) {
			if (iDirectionMI == 1) { // pointing left
				x_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.x + pRect.width * 0.33);
				y_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.y + pRect.height * 0.5);
				if (bShadowMC) {
					x_points[MAX_POINTS_MI - 1]++;
					y_points[MAX_POINTS_MI - 1]++;
				}

				// The base half-width and the tip's offset from the base are both round(height *
				// 0.33), one less above height 15. Example: a rectangle at x 0, width 30, height
				// 20 pointing left puts the tip at (10,10) and the base at (16,16) and (16,4).
				sXMI = (int) Math.round(pRect.height * 0.33);
				if (pRect.height > 15) {
					sXMI--;
				}

				x_points[0] = x_points[MAX_POINTS_MI - 1] + sXMI;
				y_points[0] = y_points[MAX_POINTS_MI - 1] + sXMI;
				x_points[1] = x_points[0];
				y_points[1] = y_points[MAX_POINTS_MI - 1] - sXMI;
			} else { // pointing right
				x_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.x + pRect.width * 0.66);
				y_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.y + pRect.height * 0.5);
				if (bShadowMC) {
					x_points[MAX_POINTS_MI - 1]++;
					y_points[MAX_POINTS_MI - 1]++;
				}

				sXMI = (int) Math.round(pRect.height * 0.33);
				if (pRect.height > 15) {
					sXMI--;
				}

				x_points[0] = x_points[MAX_POINTS_MI - 1] - sXMI;
				y_points[0] = y_points[MAX_POINTS_MI - 1] + sXMI;
				x_points[1] = x_points[0];
				y_points[1] = y_points[MAX_POINTS_MI - 1] - sXMI;
			}
		} else {//VERTICAL
			if (iDirectionMI == 1) { // pointing up
				x_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.x + pRect.width * 0.5);
				y_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.y + pRect.height * 0.33);
				if (bShadowMC) {
					x_points[MAX_POINTS_MI - 1]++;
					y_points[MAX_POINTS_MI - 1]++;
				}

				// Vertical arrows also take their size from the height, not the width.
				sXMI = (int) Math.round(pRect.height * 0.33);
				if (pRect.height > 15) {
					sXMI--;
				}

				x_points[0] = x_points[MAX_POINTS_MI - 1] - sXMI;
				y_points[0] = y_points[MAX_POINTS_MI - 1] + sXMI;
				x_points[1] = x_points[MAX_POINTS_MI - 1] + sXMI;
				y_points[1] = y_points[0];
			} else { // pointing down
				x_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.x + pRect.width * 0.5);
				y_points[MAX_POINTS_MI - 1] = (int) Math.round(pRect.y + pRect.height * 0.66);
				if (bShadowMC) {
					x_points[MAX_POINTS_MI - 1]++;
					y_points[MAX_POINTS_MI - 1]++;
				}

				sXMI = (int) Math.round(pRect.height * 0.33);
				if (pRect.height > 15) {
					sXMI--;
				}

				x_points[0] = x_points[MAX_POINTS_MI - 1] - sXMI;
				y_points[0] = y_points[MAX_POINTS_MI - 1] - sXMI;
				x_points[1] = x_points[MAX_POINTS_MI - 1] + sXMI;
				y_points[1] = y_points[0];
			}
		}

		// The colour is left at black on return, so later drawing on pGraphics must set its own
		// colour.
		pGraphics.setColor(Color.black);
		mColumn.fillPolygonInts(pGraphics, x_points, y_points, MAX_POINTS_MI);
	}
}
