package renvaza.chart;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.DecimalFormat;

import renvaza.RenvaZa;
import renvaza.util.StringUtil;

/**
 * Vertical value axis of a chart: maps a configured scale range onto pixel positions and draws
 * ticks and value labels on one side of the plot, on the right side when reversed is set.
 */
public class ScaleAxis extends AxisBase
{
	/*
	 * properties
	 */
	protected double scaleStart, scaleEnd;
	/**
	 * Highest count of fractional digits seen in scale-start or scale-end; labels may show up to
	 * two more than this.
	 */
	protected int decimals = 0;	
	protected double pixelStart, pixelEnd;
	protected double divisions, subdivisions;
	protected boolean reversed;
	/**
	 * Position of the last label drawn in the current drawLabels pass; the first label of a pass is
	 * always drawn.
	 */
	protected int lastLabelY = 0;
 
	/**
	 * Counts fractional digits by formatting with up to 17 decimals and stripping trailing zeros.
	 * It looks for the default locale's decimal separator, e.g. "2.50" or "2,50" becomes "2.5" or
	 * "2,5" and gives 1.
	 */
	public int decimalPlaces(double value) 
	{
		DecimalFormat df = new DecimalFormat("#################.#################");
		String formatted;
		try
		{
		 StringBuffer buf = new StringBuffer();
		 buf.append(df.format(value));
		 formatted = buf.toString();
		}
		catch (Exception ex)
		{
			// Fallback text uses Double's own formatting, which always has a dot, so it counts
			// only where the locale's separator is a dot.
			formatted = value + "";
		}
		
		// Remove any trailing zeros, if present
		while (formatted.endsWith("0")) 
		{
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		
		int dotIndex = formatted.indexOf(df.getDecimalFormatSymbols().getDecimalSeparator());
		if (dotIndex != -1) 
		{
			return formatted.length() - (dotIndex + 1);
		}
		
		return 0;
	}
	
	/**
     * measures the labels and stores the size of the widest one in the label dimension
     *
     * @param g the graphics object used for measuring
     */
    public void measureLabels(Graphics g) 
    {
    	// Only the widest label matters; the height comes from the font metrics, not from the
    	// labels.
    	int maxWidth = 0;
    	
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // The labelled range is the computed pixel range, so label values start at pixelStart
        // rather than at scaleStart.
        double range = this.pixelEnd - this.pixelStart;
        
        // Calculate the number of gaps between labels
        int gaps = (int)(range / this.labelDivisions);

        // Calculate the number of labels, including the start and end labels
        int numberOfLabels = gaps + 1;

        for (int i = 0; i < numberOfLabels; i++) 
        {
            // Must produce the same values as drawLabels so the measured width fits the drawn
            // labels.
            double rangedValue = this.pixelStart + this.labelDivisions * i;

            // Dynamically adjust decimal places for values
            int decimals = Math.min(decimalPlaces(rangedValue), this.decimals + 2);
            String format = "%1." + decimals + "f";
            String label = ColumnSpec.formatPrintf(format, rangedValue + "");

            int labelWidth = fm.stringWidth(label);
            maxWidth = Math.max(labelWidth, maxWidth);
        }
        
        // Height is one text line, which layout uses to take half a label off the top of the clip
        // area.
        this.dimension.setSize(maxWidth, fm.getMaxAscent() + fm.getMaxDescent());        
    }
 
    public double getPixelStart() 
    {
        return this.pixelStart;        
    }
 
    public double getPixelEnd() 
    {
        return this.pixelEnd;        
    }

	@Override
	public void setProperty(String name, String value)
	{
		if (name.equalsIgnoreCase("scale-start"))
		{
			/*
			 * value format "123.456"
			 */
			scaleStart = (new Double(value)).doubleValue();
			
			// Requires a digit before the dot; ".5" is skipped because pos would be 0.
			int pos = value.indexOf('.');
			if (pos > 0)
			{
				// Prefixes "0" to rebuild the fraction, e.g. "12.250" gives 0.25, which is then
				// counted as 2 decimals.
				double d = (new Double("0" + value.substring(pos))).doubleValue();
				// A fraction of about zero, such as "5.000", leaves the decimal count unchanged.
				if (d > 0.00001 || d < -0.00001)
				{
					int dec = decimalPlaces(d);
					
					// The count only grows, so setting a coarser value later keeps the finer
					// precision.
					decimals = Math.max(decimals, dec);
				}
			}
		}
		else if (name.equalsIgnoreCase("scale-end"))
		{
			/*
			 * value format "123.456"
			 */
			scaleEnd = (new Double(value)).doubleValue();

			int pos = value.indexOf('.');
			if (pos > 0)
			{
				double d = (new Double("0" + value.substring(pos))).doubleValue();
				if (d > 0.00001 || d < -0.00001)
				{
					int dec = decimalPlaces(d);
					
					decimals = Math.max(decimals, dec);
				}
			}
		}
		else if (name.equalsIgnoreCase("scale-divisions"))
		{
			divisions = (new Double(value)).doubleValue();
		}
		else if (name.equalsIgnoreCase("scale-subdivisions"))
		{
			subdivisions = (new Double(value)).doubleValue();
		}
		else if (name.equalsIgnoreCase("direction"))
		{
			// Any value other than the exact text "1" means the normal direction.
			reversed = value.equals("1");
		}
		else
		{
			super.setProperty(name, value);
		}
	}

	/*
	 * computes the displayed value range and measures the labels
	 */
	@Override
	public void updateFont(Graphics g, StepController step, GraphPanel panel) 
	{
		super.updateFont(g, step, panel);

	    double w0;
	    
		if (hasSymbolBar)
		{
		    // With a symbol bar the window width follows the step controller, with a floor of 10.
		    w0 = step.getMax();
		    if (w0 <= 10)
		    	w0 = 10;
		    		    				
			// Scale values are per mille of the window width, e.g. scaleStart 0, current 0, max
			// 500 gives 0; scaleEnd 1000 gives 500.
			pixelStart = (scaleStart + step.getCurrent()) / 1000.0 * w0;
			pixelEnd = (scaleEnd + step.getCurrent()) / 1000.0 * w0;
		}
		
		else
		{
			double offset = 0;
			// Without a zoom expression 1000 makes the per mille factor 1, so the pixel range
			// equals the scale range plus offset.
			double zoom = 1000;
			
			if (zoomExpression != null)
				zoom = zoomExpression.getNumber().doubleValue();
			
			if (offsetExpression != null)
				offset = offsetExpression.getNumber().doubleValue();
			
			pixelStart = (scaleStart + offset) / 1000.0 * zoom;
			pixelEnd = (scaleEnd + offset) / 1000.0 * zoom;
		}
		
	    // Labels are measured after the range is known because their text depends on it.
	    measureLabels(g);
	}
		
	/**
	* @return the thickness of the axis in pixels
	*/
	public int getThickness() 
	{
	    return 50;
	}
		
	/**
	* draws the symbol bar, if present.
	* @param g the graphics object to draw on
	*/
	public void drawSelf(Graphics g, GraphPanel panel) 
	{
		if (hasSymbolBar)
	        symbolBar.paint(g, panel);
	}

	/**
	* indicates if a click event is handled by the axis object
	* or by the symbol bar in it
	*/
	public boolean handleClick(RenvaZa visu, int eventType, int x, int y, GraphPanel panel)
	{
		if (hasSymbolBar)
			return symbolBar.handleEvent(visu, eventType, x, y, panel);
		
		return false;
	}
		
	@Override
	protected void layout(GraphPanel panel, Rectangle maxBounds) 
	{
	    Rectangle clipBounds = panel.getClipBounds(); 
	    
	    ZoomState zoomX = panel.getHorizontalAxis();
	    Dimension size = zoomX.getDimension();
	    
	    // size of the labels
	    Dimension dim = this.dimension;
	    
	    int height = panel.getTopMargin();
	    int width = panel.getLeftMargin();
	    
	    
	    // subtract the heights of the half labels at top and bottom
	    clipBounds.y += dim.height / 2;
	    clipBounds.height -= dim.height / 2;    
	    
	    StringUtil.copyRect(this.bounds, clipBounds);

	    // Only the axis bounds lose the top margin; the clip rectangle passed on to the plot keeps
	    // it.
	    bounds.height -= height;
	    
	    if (this.reversed == false)
	    {	    
		    // leave room for the labels or for half the size of the
		    // horizontal axis, whichever is larger
		    if (width > size.width / 2)
		    {
		    	clipBounds.x += width; 
		    	clipBounds.width -= width;
		    }
		    else
		    {
			    clipBounds.x += size.width / 2;
			    clipBounds.width -= size.width / 2;
		    }
		    
		    // remove space for the right border
		    clipBounds.width -= size.width / 2;	    
		    
		    StringUtil.copyRect(maxBounds, clipBounds);
	
		    // Labels sit just left of the plot area and are as wide as the panel label width.
		    bounds.x = clipBounds.x - width;
		    bounds.width = width;
	    }
	    
	    else
	    {	    
		    // leave room for the labels or for half the size of the
		    // horizontal axis, whichever is larger
		    if (width > size.width / 2)
		    	clipBounds.width -= width;
		    else
		    	clipBounds.width -= size.width / 2;
		    
		    // In reversed mode the plot starts half the horizontal axis width in, and the labels
		    // go right of it.
		    clipBounds.x += size.width / 2;

		    // remove space for the left border
		    clipBounds.width -= size.width / 2;	    
		    
		    StringUtil.copyRect(maxBounds, clipBounds);
	
		    bounds.x = clipBounds.x + clipBounds.width;
		    bounds.width = width;
	    }
	}
	
	/**
	* draws the border lines and the tick marks of the scale.
	* @param g the graphics object to draw on
	*/
	@Override
	public void draw(Graphics g, GraphPanel panel, Rectangle clip) 
	{
		LinearScale sc = panel.getScale();

	    ZoomState zoomX = panel.getHorizontalAxis();
	    g.setColor(this.fontColor);
	    
	    // The scale is configured with the displayed range from 0, so tick values below are
	    // offsets from pixelStart.
	    sc.configure(zoomX.getScaleLength(), 
        		0.0,
        		0.0,
        		this.pixelEnd - this.pixelStart,
        		this.bounds.width, this.bounds.height, 
        		this.bounds.x, this.bounds.y);	    

	    // draw only the border of the scale
	    
	    // vertical left line
		panel.drawScaledLine(g, clip.x, clip.y, clip.x, clip.y + clip.height);

		// vertical right line (for symmetry)
		panel.drawScaledLine(g, clip.x + clip.width, clip.y, clip.x + clip.width, clip.y + clip.height);		
	    
	    // draw the tick marks along the inner edge of the bounds
	    
	    if (this.subdivisions != 0)
	    {
		    // Number of ticks is the range divided by the step, plus one for the start tick; e.g.
		    // range 100, step 20 gives 6 ticks.
		    int gaps = (int)((this.pixelEnd - this.pixelStart) / this.subdivisions) + 1;
	
	    	int y;
	    	
			double txt = 0;
			
			if (this.reversed == false)
			{
		    	// minor tick marks
			    for (int i = 0; i < gaps; i++)
			    {
			    	txt = i * this.subdivisions;
				    y = sc.toPixelY(txt);				    
				    
				    panel.drawScaledLine(g, 
				    		this.bounds.x + this.bounds.width - 5, y,
				    		this.bounds.x + this.bounds.width, y);
			    }								
			}
			else
			{		    
		    	// minor tick marks
			    for (int i = 0; i < gaps; i++)
			    {
			    	txt = i * this.subdivisions;
			    	
				    y = sc.toPixelY(txt);				    
				    
				    panel.drawScaledLine(g, 
				    		this.bounds.x, y,
				    		this.bounds.x + 5, y);
			    }				
			}
	    }	    
	    
	    if (this.divisions != 0)
	    {
		    // Major ticks are 10 pixels long, twice the 5-pixel minor ticks, and use the same
		    // counting.
		    int gaps = (int)((this.pixelEnd - this.pixelStart) / this.divisions) + 1;
	    	int y = 0;
			double txt = 0;
		    
		    if (this.reversed == false)
		    {		        	
			    for (int i = 0; i < gaps; i++)
			    {
			    	txt = i * this.divisions;			    	
			    	y = sc.toPixelY(txt);				    
				    
				    panel.drawScaledLine(g, 
				    		this.bounds.x + this.bounds.width - 10, y,
				    		this.bounds.x + this.bounds.width, y);
			    }								
		    }
		    else
		    {		    
			    for (int i = 0; i < gaps; i++)
			    {
			    	txt = i * this.divisions;			    	
			    	
				    y = sc.toPixelY(txt);				    
				    
				    panel.drawScaledLine(g, 
				    		this.bounds.x, y,
				    		this.bounds.x + 10, y);
			    }				
		    }		    
	    }
	}    
 
	/**
	 * draws the value labels of the scale
	 * 
	 * @param g the graphics object to draw onto
	 */
	@Override
	public void drawLabels(Graphics g, GraphPanel panel) 
	{
		// uses label divisions to define the label gaps
		
		ZoomState zoomX = panel.getHorizontalAxis();
		LinearScale sc = panel.getScale();
	    // Configured again here because drawLabels can run without draw having run first.
	    sc.configure(zoomX.getScaleLength(), 
        		0.0,
        		0.0,
        		this.pixelEnd - this.pixelStart,
        		this.bounds.width, this.bounds.height, 
        		this.bounds.x, this.bounds.y);
				
		// With no label spacing nothing is drawn, but the scale is still configured for later
		// callers.
		if (this.labelDivisions == 0)
			return;
		
	    g.setColor(this.fontColor);
	    g.setFont(this.font);	    
	    Dimension dim = this.dimension;
	    int i;
	    double txt;
	    int y;
	    int height = panel.getTopMargin();
	    double minVerticalGap;
	    String format;
	    String vAlign = "center", hAlign;	    
	    
	    if (this.reversed == false)
	    	hAlign = "right";
	    else
	    	hAlign = "left";	    

        
        // Calculate the number of gaps between labels
        int gaps = (int)((this.pixelEnd - this.pixelStart) / this.labelDivisions);

        // Calculate the number of labels, including the start and end labels
        int numberOfLabels = gaps + 1;

        String label;
        
        for (i = 0; i < numberOfLabels; i++) 
        {
            double rangedValue = this.pixelStart + this.labelDivisions * i;

            // Dynamically adjust decimal places for values
            int decimals = Math.min(decimalPlaces(rangedValue), this.decimals + 2);
            format = "%1." + decimals + "f";            
            label = ColumnSpec.formatPrintf(format, rangedValue + "");
    	    
			// Position is an offset from the start, while the label text shows the absolute value.
			txt = i * this.labelDivisions;
						    
			FontMetrics fm = g.getFontMetrics();
			minVerticalGap = fm.getMaxAscent() + fm.getMaxDescent();

			 // Set a threshold for minimum gap (95% of text height)
			minVerticalGap *= 0.95;
            
            // Shifted up half a label so the text centres on its tick.
            y = sc.toPixelY(txt) - dim.height / 2;
		    
			// check if there is space for the label. This avoids overlap of the labels
            if (i == 0 || Math.abs(this.lastLabelY - y) >= minVerticalGap)
            {						
			    if (this.reversed == false)
			    {
			    	// Box ends 12 pixels short of the bounds, clear of the 10-pixel major ticks,
			    	// and the text is right-aligned inside it.
			    	Rectangle r = toScreenRect(panel, this.bounds.x - 10 - 2, y, this.bounds.width, (int)minVerticalGap);
					Point p = ColumnSpec.getTextPosition(g, r, label, hAlign, vAlign);					    
			    	
				    g.drawString(label, p.x, p.y);
			    }				
			    
			    else			    	
			    {
			    	Rectangle r = toScreenRect(panel, this.bounds.x + 10 + 2, y, height, (int)minVerticalGap);
					Point p = ColumnSpec.getTextPosition(g, r, label, hAlign, vAlign);					    
			    	
				    g.drawString(label, p.x, p.y);				    
			    }
			    
			    this.lastLabelY = y;
            }
        }	    
	}
 
	/**
	 * lets the grid lines draw themselves
	 * 
	 * @param g the graphics object to draw onto
	 */
	@Override
	public void drawGrid(Graphics g, GraphPanel panel) 
	{
		lineDivisions.draw(g, panel);
	}

	/**
	 * Copies scale settings into the panel's vertical axis; the computed pixel range is left out
	 * because updateFont derives it again.
	 */
	protected void copyTo(GraphPanel panel)
	{
		/*
		 * set the properties of this axis into a clone
		 */
		ScaleAxis scale = panel.getVerticalAxis();
		
		scale.scaleStart = this.scaleStart;
		scale.scaleEnd = this.scaleEnd;
		scale.decimals = this.decimals;
		scale.divisions = this.divisions;
		scale.subdivisions = this.subdivisions;
		scale.reversed = this.reversed;
		
		super.copyInto(scale);
	}
}
