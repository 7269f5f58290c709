/*
 * Holds the drawing options of one chart series, set one attribute at a time through
 * parseProperty, and draws its point markers. While the upper-tolerance or lower-tolerance toggle
 * is on, each following attribute goes to that tolerance's ToleranceParser instead of this
 * object's fields, until the same name flips the toggle off.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;

import renvaza.RenvaZa;

public class SeriesStyle {

	public static final int LINE_STYLE_NONE = 0;
	public static final int LINE_STYLE_DASHED = 1;
	public static final int LINE_STYLE_DOTTED = 2;
	public static final int LINE_STYLE_SOLID = 3;
	
	
	public static final int MARKER_NONE = 0;
	public static final int MARKER_CIRCLE = 1;
	public static final int MARKER_SQUARE = 2;
	public static final int MARKER_CROSS = 3;


	private int curveType, toleranceType;

	private boolean showBars, showPoints;
	
	private String bitmapName = null;
	
	protected Image bitmapImage = null;
	
	private RenvaZa owner = null;

	
	
	
	private boolean lowerTolerance = false, upperTolerance = false;
	
	private ToleranceParser upperTolerances, lowerTolerances;
	
	public SeriesStyle()
	{
		upperTolerances = new ToleranceParser();
		lowerTolerances = new ToleranceParser();
		
	}

	
	public boolean isShowBars() {
		return showBars;
	}
	
	

	public boolean isShowPoints() {
		return showPoints;
	}
	
	

	public int getCurveType() {
		return curveType;
	}
	
	public int getToleranceType()
	{
		return toleranceType;
	}
	
	public ToleranceParser getUpperTolerances()
	{
		return upperTolerances;
	}
	
	public ToleranceParser getLowerTolerances()
	{
		return lowerTolerances;
	}
	
	
	/**
	 * Flips the same tolerance modes as parseProperty without passing an attribute on.
	 */
	public void toggleTolerance(String name)
	{
		if (name.equalsIgnoreCase("upper-tolerance"))
		{
			upperTolerance = !upperTolerance;
		}
		else if (name.equalsIgnoreCase("lower-tolerance"))
		{
			lowerTolerance = !lowerTolerance;
		}
		
			
	}
	
	/**
	 * The toggle names flip the mode rather than set it, so they come in pairs; while the upper
	 * mode is on it wins over the lower one, and even names such as curve-type go to the parser.
	 */
	public void parseProperty(String name, String value) {
		if (name.equalsIgnoreCase("upper-tolerance"))
		{
			upperTolerance = !upperTolerance;
		}
		else if (name.equalsIgnoreCase("lower-tolerance"))
		{
			lowerTolerance = !lowerTolerance;
		}
		else if (upperTolerance){
				upperTolerances.setAttribute(name, value);
		}
		else if (lowerTolerance){
			lowerTolerances.setAttribute(name, value);
		}
		else if (name.equalsIgnoreCase("curve-type")) {
			// new Integer throws NumberFormatException on text that is not a whole number, while
			// new Boolean gives true only for "true" in any letter case.
			curveType = new Integer(value).intValue();
		} else if (name.equalsIgnoreCase("bars")) {
			showBars = new Boolean(value).booleanValue();
		} else if (name.equalsIgnoreCase("points")) {
			showPoints = new Boolean(value).booleanValue();
		} else if (name.equalsIgnoreCase("tolerance-type")) {
			toleranceType = new Integer(value).intValue();
		} else if (name.equalsIgnoreCase("bitmap")) {
			bitmapName = value;
		}
	}

	
	String getBitmapName()
	{
		return bitmapName;
	}


	
	/**
	 * Draws the first n points; the bitmap is loaded through the core on the first call that finds
	 * a name and no image, and black 4-pixel squares stand in whenever no image is available.
	 */
	public void drawMarkers(Graphics g, Point[] p, int n)
	{
		if (owner == null) 
			owner = RenvaZa.getInstance();

		if (bitmapName != null && bitmapImage == null){
			bitmapImage = owner.getCore()
					.loadImage(bitmapName.trim());
		}
		if (bitmapImage != null) {
			for (int i = 0; i < n; i++){				
				// Both bitmap and fallback squares offset by 2 pixels so a 4-pixel marker is
				// centred on the point; the points are scaled to the screen as the curve is.
				Point s = ColumnSpec.toScreen(p[i], false);
				g.drawImage(bitmapImage, s.x - 2, s.y - 2, bitmapImage.getWidth(owner),
						bitmapImage.getHeight(owner), owner);
			}
		}else {
	
			g.setColor(Color.black);
		
			for(int i=0; i< n; i++) {
			Point s = ColumnSpec.toScreen(p[i], false);
			g.fillRect(s.x-2, s.y-2, 4, 4);
			}
		}
	}

}
